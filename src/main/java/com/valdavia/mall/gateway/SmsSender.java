package com.valdavia.mall.gateway;

import java.util.Map;

/**
 * The active sender is chosen by mall.sms.provider.
 */
public interface SmsSender {
    /** 일반 SMS 발송 → { messageId, status } */
    Map<String, Object> sendSms(String toPhone, String body);
    /** MMS(이미지 포함) 발송 */
    Map<String, Object> sendMms(String toPhone, String body, String mediaUrl);
    String provider();
}
