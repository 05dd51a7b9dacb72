/*
 * Default SMS and MMS sender, active when mall.sms.provider is mock or unset. Both send methods
 * log a masked phone number with the full body (plus the media URL for MMS) and return a SENT map
 * built by result.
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
@ConditionalOnProperty(name = "mall.sms.provider", havingValue = "mock", matchIfMissing = true)
public class MockSmsSender implements SmsSender {

    @Override
    public Map<String, Object> sendSms(String toPhone, String body) {
        log.info("[MOCK-SMS] to={} body={}", mask(toPhone), body);
        return result("SMS");
    }

    @Override
    public Map<String, Object> sendMms(String toPhone, String body, String mediaUrl) {
        log.info("[MOCK-MMS] to={} media={} body={}", mask(toPhone), mediaUrl, body);
        return result("MMS");
    }

    private Map<String, Object> result(String type) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("provider", "mock");
        // The type tag makes ids read MOCK-SMS- or MOCK-MMS- followed by ten UUID characters.
        out.put("messageId", "MOCK-" + type + "-" + UUID.randomUUID().toString().substring(0, 10));
        out.put("status", "SENT");
        return out;
    }

    private String mask(String p) {
        // Null or fewer than four characters gives "****". Otherwise only the last four remain, so
        // "5551234567" becomes "***4567", and a four-character input shows in full after the
        // stars.
        if (p == null || p.length() < 4) return "****";
        return "***" + p.substring(p.length() - 4);
    }

    @Override public String provider() { return "mock"; }
}
