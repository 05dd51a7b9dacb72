/*
 * Drives the auth and gateway endpoints over MockMvc. It checks the error codes for bad
 * registration and login, that a token unlocks member calls, and that admin-only gateway calls
 * reject a plain user with 403.
 */
package com.valdavia.mall;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

class AuthGatewayTest extends MallTestBase {

    @Test
    void registerLoginAndMe() throws Exception {
        register("auth-user");
        // Registering the same username again is a conflict, and an empty password is rejected
        // before any account is created.
        assertThat(fail(POST, "/api/mall/auth/register", null, Map.of("username", "auth-user", "password", "x")))
                .startsWith("ERR-AUTH-409");
        assertThat(fail(POST, "/api/mall/auth/register", null, Map.of("username", "auth-empty", "password", "")))
                .startsWith("ERR-AUTH-400");
        assertThat(fail(POST, "/api/mall/auth/login", null, Map.of("username", "auth-user", "password", "wrong")))
                .startsWith("ERR-AUTH-002");
        // Logging in with pw-auth-user must succeed and return a token for the calls that follow.
        String token = ok(POST, "/api/mall/auth/login", null,
                Map.of("username", "auth-user", "password", "pw-auth-user")).get("token").asText();
        // The me payload carries the username and the default USER role.
        assertThat(ok(GET, "/api/mall/auth/me", token, null).toString())
                .contains("\"username\":\"auth-user\"", "\"role\":\"USER\"");
        // the token opens member endpoints, its absence does not
        ok(POST, "/api/mall/gateway/address/verify", token, Map.of("zip", "10001"));
        call(POST, "/api/mall/gateway/address/verify", null, Map.of("zip", "10001"), 403);
    }

    @Test
    void adminOnlyCallNeedsAdminRole() throws Exception {
        String user = register("auth-plain");
        // A USER token gets 403 with an ERR-MALL-403 message, while an admin token gets the
        // provider map.
        assertThat(call(GET, "/api/mall/gateway/providers", user, null, 403).get("message").asText())
                .startsWith("ERR-MALL-403");
        assertThat(ok(GET, "/api/mall/gateway/providers", admin(), null).get("payment").asText()).isEqualTo("mock");
    }

    @Test
    void gatewayCalls() throws Exception {
        String user = register("auth-gw");
        // A 100.00 amount in NY must come back with a tax of exactly 8.88.
        assertThat(ok(POST, "/api/mall/gateway/tax/quote", user, Map.of("amount", "100.00", "state", "NY"))
                .get("taxAmount").decimalValue()).isEqualByComparingTo("8.88");
        assertThat(ok(POST, "/api/mall/gateway/address/verify", user, Map.of("address", "1 Main St", "zip", "10001"))
                .get("valid").asBoolean()).isTrue();
        // Route ordering is admin-only; for two addresses the admin gets both back in ordered.
        call(POST, "/api/mall/gateway/address/route", user, Map.of("addresses", List.of("a")), 403);
        assertThat(ok(POST, "/api/mall/gateway/address/route", admin(), Map.of("addresses", List.of("a", "b")))
                .get("ordered")).hasSize(2);
    }

    @Test
    void adminPageServesIndex() throws Exception {
        // /admin must forward to the single-page index.
        mvc.perform(MockMvcRequestBuilders.get("/admin"))
                .andExpect(MockMvcResultMatchers.forwardedUrl("/index.html"));
    }
}
