/*
 * Recursively copies nested maps and lists, dropping any map entry whose key looks like a
 * credential. Other values are returned as they are, by reference.
 */
package com.valdavia.mall.integration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 외부 연동 응답 정제 — 중첩 Map/List 를 복사하면서 자격증명 이름의 키(password, secret, token, apiKey 등)를 제거.
 */
public final class ItsmSecuritySanitizer {

    /**
     * Lowercase letters only, to match the normalised key in isCredential.
     */
    private static final List<String> CREDENTIAL_WORDS = List.of(
            "password", "passwd", "secret", "token", "apikey", "credential", "privatekey", "authorization");

    private ItsmSecuritySanitizer() {}

    public static Object clean(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = String.valueOf(e.getKey());
                if (!isCredential(key)) out.put(key, clean(e.getValue()));
            }
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(clean(o));
            return out;
        }
        return value;
    }

    private static boolean isCredential(String key) {
        // Case and non-letters are stripped before a substring match. So api_key becomes apikey
        // and X-Auth-Token becomes xauthtoken, and both are dropped, as is tokenCount.
        String k = key.toLowerCase().replaceAll("[^a-z]", "");
        return CREDENTIAL_WORDS.stream().anyMatch(k::contains);
    }
}
