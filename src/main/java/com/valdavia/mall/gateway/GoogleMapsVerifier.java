/*
 * Address verifier that Spring creates only when mall.address.provider is google. verify and route
 * both pass through requireKey and then throw UnsupportedOperationException, so neither returns a
 * map.
 */
package com.valdavia.mall.gateway;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "mall.address.provider", havingValue = "google")
public class GoogleMapsVerifier implements AddressVerifier {

    @Value("${GOOGLE_MAPS_API_KEY:}")
    private String apiKey;

    /**
     * Shared guard: a blank or unset API key raises IllegalStateException, so callers see a
     * configuration error before the unsupported-operation one.
     */
    private void requireKey() {
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalStateException("ERR-ADDR-CONFIG: GOOGLE_MAPS_API_KEY 미설정");
        }
    }

    @Override public Map<String, Object> verify(String address, String zip) {
        requireKey();
        throw new UnsupportedOperationException("ERR-ADDR-IMPL: Google Maps 실연동은 운영 배포 시 구현");
    }

    @Override public Map<String, Object> route(List<String> addresses, String origin) {
        requireKey();
        throw new UnsupportedOperationException("ERR-ADDR-IMPL: Google Maps 라우팅은 운영 배포 시 구현");
    }

    @Override public String provider() { return "google"; }
}
