package com.valdavia.mall;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/** Runs against stubs/OutsideServers.java, started here on free ports, with a database of its own. */
@TestPropertySource(properties = "spring.datasource.url=jdbc:h2:mem:mall-stubs;DB_CLOSE_DELAY=-1")
class OutsideServersTest extends MallTestBase {

    static Process stubs;

    @DynamicPropertySource
    static void startStubs(DynamicPropertyRegistry registry) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/OutsideServers.java"));
        for (String server : List.of("itsm", "erp", "crm", "ollama")) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
            cmd.add(server + "=" + port);
            registry.add("guardia." + server + "-url", () -> "http://localhost:" + port);
        }
        stubs = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stubs.getInputStream()));
        for (String line; (line = out.readLine()) != null && !line.contains("outside servers ready"); ) { }
    }

    @AfterAll
    static void stopStubs() {
        stubs.destroy();
    }

    @Test
    void csTicketOpensAnItsmServiceRequest() throws Exception {
        String user = register("out-cs");
        JsonNode t = ok(POST, "/api/mall/cs", user, Map.of("subject", "Broken vase", "content", "arrived cracked"));
        String sr = t.get("srId").asText();
        assertThat(sr).startsWith("SR-");
        JsonNode task = ok(GET, "/api/mall/integration/itsm/sr/" + sr, user, null);
        assertThat(task.get("title").asText()).isEqualTo("[Mall CS] Broken vase");
        assertThat(t.get("aiReply").asText()).contains("Subject: Broken vase");   // the model's reply
    }

    @Test
    void erpStockAndSync() throws Exception {
        String admin = admin();
        assertThat(ok(GET, "/api/mall/integration/erp/stock/TULIP-Y", admin, null).get("onHand").asInt()).isEqualTo(120);
        long id = ok(POST, "/api/mall/inventory", admin, Map.of("sku", "TULIP-Y", "onHand", 3)).get("id").asLong();
        JsonNode synced = ok(POST, "/api/mall/inventory/" + id + "/erp-sync", admin, null);
        assertThat(synced.get("erpSyncStatus").asText()).isEqualTo("SYNCED");
        assertThat(synced.get("onHand").asInt()).isEqualTo(120);
    }

    @Test
    void paidOrderFeedsTheCrm() throws Exception {
        String admin = admin(), user = register("out-crm");
        long id = order(user, product(admin, "crm rose", 40), 2, Map.of()).get("id").asLong();
        ok(PUT, "/api/mall/order/" + id + "/status", admin, Map.of("status", "PAID"));
        JsonNode insight = ok(GET, "/api/mall/member/me/insight", user, null);
        assertThat(insight.get("orders").asInt()).isEqualTo(1);
        assertThat(insight.get("totalAmount").decimalValue()).isEqualByComparingTo("85.60");   // 80 + 7% tax
        assertThat(ok(GET, "/api/mall/integration/crm/customer/out-crm/insight", admin, null).get("lastOrderNo").asText())
                .startsWith("ORD");
    }

    @Test
    void aiHelpersAnswerThroughTheModel() throws Exception {
        String admin = admin(), user = register("out-ai");
        long pid = product(admin, "model peony", 50);
        ok(POST, "/api/mall/review", user, Map.of("productId", pid, "rating", 5, "content", "fluffy"));
        JsonNode summary = ok(GET, "/api/mall/ai/review-summary/" + pid, null, null);
        assertThat(summary.get("source").asText()).isEqualTo("ollama");
        assertThat(summary.get("summary").asText()).contains("fluffy");
        long sid = ok(POST, "/api/mall/store", admin, Map.of("code", "OUT-1", "name", "Out")).get("id").asLong();
        ok(POST, "/api/mall/store-inventory/upsert", admin, Map.of("storeId", sid, "productId", pid, "onHand", 9));
        assertThat(ok(GET, "/api/mall/ai/daily-clearance/" + sid, admin, null).get("source").asText()).isEqualTo("ollama");
        JsonNode copy = ok(POST, "/api/mall/event/copy-assist", admin, Map.of("eventType", "GIFT"));
        assertThat(copy.get("source").asText()).isEqualTo("ollama");
        assertThat(copy.get("headline").asText()).contains("type='GIFT'");
    }
}
