package com.valdavia.mall.integration;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ItsmSecuritySanitizerTest {

    @Test
    void dropsCredentialKeysAtEveryDepth() {
        Object cleaned = ItsmSecuritySanitizer.clean(Map.of(
                "id", "SR-1", "password", "p", "api_key", "k",
                "owner", Map.of("name", "kim", "accessToken", "t"),
                "history", List.of(Map.of("step", 1, "clientSecret", "s"))));
        assertThat(cleaned).isEqualTo(Map.of("id", "SR-1", "owner", Map.of("name", "kim"),
                "history", List.of(Map.of("step", 1))));
    }
}
