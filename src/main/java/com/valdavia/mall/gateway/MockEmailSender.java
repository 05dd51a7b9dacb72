/*
 * Default email sender, active when mall.email.provider is mock or unset. It only logs the
 * recipient and subject, then reports SENT with a random message id.
 */
package com.valdavia.mall.gateway;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(name = "mall.email.provider", havingValue = "mock", matchIfMissing = true)
public class MockEmailSender implements EmailSender {

    @Override
    public Map<String, Object> send(String toEmail, String subject, String htmlBody) {
        log.info("[MOCK-EMAIL] to={} subject={}", toEmail, subject);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("provider", "mock");
        // UUID text is laid out 8-4-4-4-12, so the first ten characters include one hyphen, as in
        // MOCK-EMAIL-1a2b3c4d-5e.
        out.put("messageId", "MOCK-EMAIL-" + UUID.randomUUID().toString().substring(0, 10));
        out.put("status", "SENT");
        return out;
    }

    @Override public String provider() { return "mock"; }
}
