/*
 * Starts the whole application and gives tests helpers that send JSON through MockMvc with an
 * optional bearer token. Every helper goes through call. ok and fail check the status and pick the
 * data or message field of the reply envelope. The account, product and order helpers chain ok
 * calls to build state. atOnce releases several identical requests together to probe races.
 */
package com.valdavia.mall;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** Whole application over MockMvc; outside servers point at a closed port unless a test says otherwise. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "guardia.itsm-url=http://localhost:1", "guardia.erp-url=http://localhost:1",
        "guardia.crm-url=http://localhost:1", "guardia.ollama-url=http://localhost:1"})
@AutoConfigureMockMvc
public abstract class MallTestBase {

    @Autowired protected MockMvc mvc;
    // This is a separate instance from the application's own mapper and is used only for request
    // bodies and replies.
    protected final ObjectMapper om = new ObjectMapper();

    /** Sends the call, checks the HTTP status and returns the parsed body. */
    protected JsonNode call(HttpMethod method, String url, String token, Object body, int expected) throws Exception {
        MockHttpServletRequestBuilder b = MockMvcRequestBuilders.request(method, url);
        // With a null token the request goes out without an Authorization header.
        if (token != null) b.header("Authorization", "Bearer " + token);
        if (body != null) b.contentType(MediaType.APPLICATION_JSON).content(om.writeValueAsString(body));
        String out = mvc.perform(b).andExpect(status().is(expected)).andReturn().getResponse().getContentAsString();
        // An empty reply becomes a NullNode instead of a parse error, and get on it answers null.
        return out.isEmpty() ? om.nullNode() : om.readTree(out);
    }

    protected JsonNode ok(HttpMethod method, String url, String token, Object body) throws Exception {
        // Expects 200 and answers the data field, or null when the envelope has none.
        return call(method, url, token, body, 200).get("data");
    }

    protected String fail(HttpMethod method, String url, String token, Object body) throws Exception {
        // Error replies are expected as HTTP 400 with a message that starts with an error code
        // such as ERR-EVT-404.
        return call(method, url, token, body, 400).get("message").asText();
    }

    /** Sends the same call once per token, all at one moment; answers how many came back 200. */
    protected int atOnce(HttpMethod method, String url, Object body, List<String> tokens) throws Exception {
        // One thread per token lets every call wait on the latch together; the pool rejects an
        // empty token list.
        ExecutorService pool = Executors.newFixedThreadPool(tokens.size());
        CountDownLatch go = new CountDownLatch(1);
        List<Future<Boolean>> calls = new ArrayList<>();
        for (String token : tokens) calls.add(pool.submit(() -> {
            go.await();
            // A status other than 200 fails the check inside call, so f.get throws and the loop
            // counts that call as not passed.
            return call(method, url, token, body, 200).get("success").asBoolean();
        }));
        go.countDown();
        int passed = 0;
        for (Future<Boolean> f : calls) try { if (f.get()) passed++; } catch (Exception e) { /* not 200 */ }
        pool.shutdown();
        return passed;
    }

    protected String register(String username) throws Exception {
        // The password is derived from the username, and the helper answers the session token.
        return ok(HttpMethod.POST, "/api/mall/auth/register", null,
                Map.of("username", username, "password", "pw-" + username)).get("token").asText();
    }

    protected long product(String admin, String name, int price) throws Exception {
        return ok(HttpMethod.POST, "/api/mall/product", admin, Map.of("name", name, "price", price)).get("id").asLong();
    }

    /** Puts qty of the product in the user's cart and checks out; answers the order. */
    protected JsonNode order(String user, long productId, int qty, Map<String, Object> checkout) throws Exception {
        ok(HttpMethod.POST, "/api/mall/cart", user, Map.of("productId", productId, "quantity", qty));
        return ok(HttpMethod.POST, "/api/mall/order/checkout", user, checkout);
    }

    protected String admin() throws Exception {
        // Logs in with the admin account the application is expected to hold from the start.
        return ok(HttpMethod.POST, "/api/mall/auth/login", null,
                Map.of("username", "admin", "password", "admin1234")).get("token").asText();
    }
}
