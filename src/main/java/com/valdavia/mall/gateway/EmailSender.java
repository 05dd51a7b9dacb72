/*
 * Outbound email contract: send returns a result map, and provider names the implementation.
 */
package com.valdavia.mall.gateway;

import java.util.Map;

public interface EmailSender {
    Map<String, Object> send(String toEmail, String subject, String htmlBody);
    String provider();
}
