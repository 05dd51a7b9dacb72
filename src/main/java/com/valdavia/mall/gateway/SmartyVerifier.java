/*
 * Address verifier that Spring creates only when mall.address.provider is smarty. Both operations
 * check the credentials first and then throw UnsupportedOperationException, so neither returns a
 * map.
 */
package com.valdavia.mall.gateway;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "mall.address.provider", havingValue = "smarty")
public class SmartyVerifier implements AddressVerifier {

    @Value("${SMARTY_AUTH_ID:}")
    private String authId;
    @Value("${SMARTY_AUTH_TOKEN:}")
    private String authToken;

    /**
     * Both the auth id and the auth token must be non-blank, and a missing one raises
     * IllegalStateException.
     */
    private void requireKey() {
        if (authId == null || authId.isBlank() || authToken == null || authToken.isBlank()) {
            throw new IllegalStateException("ERR-ADDR-CONFIG: SMARTY 인증정보 미설정");
        }
    }

    @Override public Map<String, Object> verify(String address, String zip) {
        requireKey();
        throw new UnsupportedOperationException("ERR-ADDR-IMPL: Smarty 실연동은 운영 배포 시 구현");
    }

    @Override public Map<String, Object> route(List<String> addresses, String origin) {
        requireKey();
        // Routing is refused after the credential check whatever the addresses or origin, so this
        // provider never yields a route.
        throw new UnsupportedOperationException("ERR-ADDR-IMPL: Smarty는 라우팅 미지원 — Google 사용");
    }

    @Override public String provider() { return "smarty"; }
}
