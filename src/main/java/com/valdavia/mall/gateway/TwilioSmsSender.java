/*
 * SMS sender that Spring creates only when mall.sms.provider is twilio. sendSms and sendMms each
 * run requireKey and then throw UnsupportedOperationException, so neither returns a result map.
 */
package com.valdavia.mall.gateway;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "mall.sms.provider", havingValue = "twilio")
public class TwilioSmsSender implements SmsSender {

    /**
     * All three settings default to empty when their variables are unset.
     */
    @Value("${TWILIO_ACCOUNT_SID:}")
    private String accountSid;
    @Value("${TWILIO_AUTH_TOKEN:}")
    private String authToken;
    @Value("${TWILIO_FROM:}")
    private String fromNumber;

    /**
     * Only the account SID and auth token are checked, and a blank in either raises
     * IllegalStateException before any send is attempted.
     */
    private void requireKey() {
        if (accountSid == null || accountSid.isBlank() || authToken == null || authToken.isBlank()) {
            throw new IllegalStateException("ERR-SMS-CONFIG: Twilio 인증정보 미설정");
        }
    }

    @Override public Map<String, Object> sendSms(String toPhone, String body) {
        requireKey();
        throw new UnsupportedOperationException("ERR-SMS-IMPL: Twilio SMS 실연동은 운영 배포 시 구현");
    }

    @Override public Map<String, Object> sendMms(String toPhone, String body, String mediaUrl) {
        requireKey();
        throw new UnsupportedOperationException("ERR-SMS-IMPL: Twilio MMS 실연동은 운영 배포 시 구현");
    }

    @Override public String provider() { return "twilio"; }
}
