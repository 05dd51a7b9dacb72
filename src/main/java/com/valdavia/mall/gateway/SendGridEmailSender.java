/*
 * Email sender that Spring creates only when mall.email.provider is sendgrid. send rejects a blank
 * API key with IllegalStateException and otherwise throws UnsupportedOperationException, so no
 * result map is returned.
 */
package com.valdavia.mall.gateway;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "mall.email.provider", havingValue = "sendgrid")
public class SendGridEmailSender implements EmailSender {

    /**
     * Read from SENDGRID_API_KEY and left empty when that is unset.
     */
    @Value("${SENDGRID_API_KEY:}")
    private String apiKey;

    @Override public Map<String, Object> send(String toEmail, String subject, String htmlBody) {
        if (apiKey == null || apiKey.isBlank()) throw new IllegalStateException("ERR-EMAIL-CONFIG: SENDGRID_API_KEY 미설정");
        throw new UnsupportedOperationException("ERR-EMAIL-IMPL: SendGrid 실연동은 운영 배포 시 구현");
    }

    @Override public String provider() { return "sendgrid"; }
}
