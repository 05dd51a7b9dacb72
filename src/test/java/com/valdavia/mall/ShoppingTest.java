package com.valdavia.mall;

import static java.util.Collections.nCopies;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

class ShoppingTest extends MallTestBase {

    @Value("${local.server.port}") int port;
    @Autowired JdbcTemplate jdbc;

    private String status(long orderId, String token) throws Exception {
        return ok(GET, "/api/mall/order/" + orderId, token, null).get("status").asText();
    }

    @Test
    void cartMergesCountsAndClears() throws Exception {
        String admin = admin(), user = register("cart-user");
        long pid = ok(POST, "/api/mall/product", admin, Map.of("name", "cart rose", "price", 10.25,
                "options", List.of(Map.of("optionName", "Vase", "optionValue", "Glass", "extraPrice", 2.50))))
                .get("id").asLong();
        long opt = ok(GET, "/api/mall/product/" + pid, null, null).get("options").get(0).get("id").asLong();
        long id = ok(POST, "/api/mall/cart", user, Map.of("productId", pid, "optionId", opt, "quantity", 2)).get("id").asLong();
        JsonNode merged = ok(POST, "/api/mall/cart", user, Map.of("productId", pid, "optionId", opt, "quantity", 3));
        assertThat(merged.get("id").asLong()).isEqualTo(id);
        assertThat(merged.get("quantity").asInt()).isEqualTo(5);
        long plain = ok(POST, "/api/mall/cart", user, Map.of("productId", pid, "quantity", 1)).get("id").asLong();
        JsonNode cart = ok(GET, "/api/mall/cart", user, null);
        assertThat(cart.get("itemCount").asInt()).isEqualTo(2);
        assertThat(cart.get("totalAmount").decimalValue()).isEqualByComparingTo("74");   // 5 x 12.75 + 10.25
        assertThat(cart.get("items").get(0).get("optionLabel").asText()).isEqualTo("Vase: Glass");
        assertThat(cart.get("items").get(0).get("unitPrice").decimalValue()).isEqualByComparingTo("12.75");
        assertThat(fail(PUT, "/api/mall/cart/" + id, user, Map.of("quantity", 0))).startsWith("ERR-CART-400");
        assertThat(ok(PUT, "/api/mall/cart/" + id, user, Map.of("quantity", 1)).get("quantity").asInt()).isEqualTo(1);
        ok(DELETE, "/api/mall/cart/" + plain, user, null);
        assertThat(ok(GET, "/api/mall/cart", user, null).get("itemCount").asInt()).isEqualTo(1);
        ok(DELETE, "/api/mall/cart", user, null);
        assertThat(ok(GET, "/api/mall/cart", user, null).get("itemCount").asInt()).isZero();
    }

    @Test
    void checkoutPricesFromCartAndPushesOverWebSocket() throws Exception {
        BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + "/ws/mall/orders"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket s, CharSequence data, boolean last) {
                        pushed.add(data.toString());
                        return WebSocket.Listener.super.onText(s, data, last);
                    }
                }).get(5, TimeUnit.SECONDS);
        String user = register("checkout-user");
        assertThat(fail(POST, "/api/mall/order/checkout", user, Map.of())).startsWith("ERR-ORD-400");
        long pid = product(admin(), "checkout lily", 12);
        JsonNode o = order(user, pid, 3, Map.of("scheduledDate", "2030-02-14", "deliveryZip", "10001", "receiverName", "Kim",
                "discountAmount", 36, "taxAmount", 0));
        assertThat(o.get("totalAmount").decimalValue()).isEqualByComparingTo("36");
        assertThat(o.get("payAmount").decimalValue()).isEqualByComparingTo("39.20");   // amounts sent are ignored; NY tax
        assertThat(ok(GET, "/api/mall/order/" + o.get("id").asLong(), user, null).get("items").get(0).get("lineAmount")
                .decimalValue()).isEqualByComparingTo("36");
        assertThat(ok(GET, "/api/mall/cart", user, null).get("itemCount").asInt()).isZero();
        JsonNode msg = om.readTree(pushed.poll(5, TimeUnit.SECONDS));
        assertThat(msg.get("event").asText()).isEqualTo("ORDER_NEW");
        assertThat(msg.get("scheduledDate").asText()).isEqualTo("2030-02-14");
        ok(PUT, "/api/mall/order/" + o.get("id").asLong() + "/status", user, Map.of("status", "CANCELLED"));
        msg = om.readTree(pushed.poll(5, TimeUnit.SECONDS));
        assertThat(msg.get("event").asText()).isEqualTo("ORDER_STATUS");
        assertThat(msg.get("status").asText()).isEqualTo("CANCELLED");
        List<String> buyers = new ArrayList<>();   // orders placed at the same moment are all pushed
        for (int i = 0; i < 12; i++) {
            buyers.add(register("ws-buyer" + i));
            ok(POST, "/api/mall/cart", buyers.get(i), Map.of("productId", pid, "quantity", 1));
        }
        assertThat(atOnce(POST, "/api/mall/order/checkout", Map.of(), buyers)).isEqualTo(12);
        for (int i = 0; i < 12; i++) assertThat(pushed.poll(5, TimeUnit.SECONDS)).isNotNull();
        ws.abort();
        // coupon checked on the server, holiday surge, 7% tax where the ZIP is unknown
        String admin = admin();
        long rate = ok(POST, "/api/mall/promotion/coupons", admin, Map.of("code", "CK-RATE", "discountType", "RATE",
                "discountValue", 10)).get("id").asLong();
        long min = ok(POST, "/api/mall/promotion/coupons", admin, Map.of("code", "CK-MIN", "discountValue", 5,
                "minOrderAmount", 100)).get("id").asLong();
        ok(POST, "/api/mall/cart", user, Map.of("productId", pid, "quantity", 1));
        assertThat(fail(POST, "/api/mall/order/checkout", user, Map.of("couponId", min))).startsWith("ERR-ORD-400");
        ok(POST, "/api/mall/schedule/holiday", admin, Map.of("holidayDate", "2032-05-10", "surgeMultiplier", 1.5));
        o = ok(POST, "/api/mall/order/checkout", user, Map.of("couponId", rate, "scheduledDate", "2032-05-10"));
        assertThat(o.get("discountAmount").decimalValue()).isEqualByComparingTo("1.20");
        assertThat(o.get("surgeAmount").decimalValue()).isEqualByComparingTo("6");
        assertThat(o.get("payAmount").decimalValue()).isEqualByComparingTo("17.98");
        ok(POST, "/api/mall/cart", user, Map.of("productId", pid, "quantity", 1));   // a checkout sent twice orders once
        assertThat(atOnce(POST, "/api/mall/order/checkout", Map.of(), nCopies(3, user))).isEqualTo(1);
    }

    @Test
    void orderListsDetailAndTransitions() throws Exception {
        String admin = admin(), user = register("ord-user"), other = register("ord-other");
        long pid = product(admin, "ord tulip", 200);
        long id = order(user, pid, 5, Map.of("storeId", 77, "receiverPhone", "5550001111")).get("id").asLong();
        assertThat(ok(GET, "/api/mall/order", user, null)).hasSize(1);
        assertThat(ok(GET, "/api/mall/order/admin?status=PENDING", admin, null).findValuesAsText("owner")).contains("ord-user");
        assertThat(ok(GET, "/api/mall/order/store/77", admin, null)).hasSize(1);
        assertThat(fail(GET, "/api/mall/order/" + id, other, null)).startsWith("ERR-ORD-403");
        String path = "/api/mall/order/" + id + "/status";
        assertThat(fail(PUT, path, admin, Map.of("status", "SHIPPED"))).startsWith("ERR-ORD-409");
        assertThat(fail(PUT, path, user, Map.of("status", "PAID"))).startsWith("ERR-ORD-403");
        assertThat(atOnce(PUT, path, Map.of("status", "PAID"), nCopies(4, admin))).isEqualTo(1);
        // PAID once: units sold, points (BASIC 1% of 1070), CRM unreachable is ignored
        assertThat(ok(GET, "/api/mall/product?sort=sales&size=1", null, null).get("items").get(0).get("name").asText())
                .isEqualTo("ord tulip");
        assertThat(ok(GET, "/api/mall/loyalty/points/balance", user, null).get("balance").asInt()).isEqualTo(10);
        assertThat(ok(POST, "/api/mall/order/" + id + "/proof-photo", admin, Map.of("photoUrl", "/p/1.jpg"))
                .get("proofPhotoUrl").asText()).isEqualTo("/p/1.jpg");
        assertThat(ok(POST, "/api/mall/order/" + id + "/pod-photo", admin, Map.of("photoUrl", "/p/2.jpg"))
                .get("podPhotoUrl").asText()).isEqualTo("/p/2.jpg");
        call(POST, "/api/mall/order/" + id + "/pod-photo", user, Map.of("photoUrl", "x"), 403);
    }

    @Test
    void paymentsCardAndVbank() throws Exception {
        String admin = admin(), user = register("pay-user");
        long pid = product(admin, "pay rose", 50);
        long card = order(user, pid, 1, Map.of()).get("id").asLong();
        JsonNode p = ok(POST, "/api/mall/payment", user, Map.of("orderId", card, "cardNo", "4111222233334444"));
        assertThat(p.get("status").asText()).isEqualTo("PAID");
        assertThat(status(card, user)).isEqualTo("PAID");
        assertThat(fail(POST, "/api/mall/payment", user, Map.of("orderId", card))).startsWith("ERR-PAY-409");
        JsonNode read = ok(GET, "/api/mall/payment/order/" + card, user, null);
        assertThat(read.get("cardMasked").asText()).isEqualTo("************4444");
        assertThat(read.get("cardNoEnc").isNull()).isTrue();
        assertThat(jdbc.queryForObject("SELECT card_no_enc FROM mall_payment WHERE order_id = ?", String.class, card))
                .isNotBlank().doesNotContain("4111222233334444");

        long vbank = order(user, pid, 1, Map.of()).get("id").asLong();
        long payId = ok(POST, "/api/mall/payment", user, Map.of("orderId", vbank, "method", "vbank")).get("id").asLong();
        assertThat(status(vbank, user)).isEqualTo("PENDING");
        assertThat(ok(POST, "/api/mall/payment/" + payId + "/vbank-confirm", user, null).get("status").asText()).isEqualTo("PAID");
        assertThat(status(vbank, user)).isEqualTo("PAID");
    }

    @Test
    void deliveriesMoveTheOrder() throws Exception {
        String admin = admin(), user = register("dlv-user");
        long id = order(user, product(admin, "dlv bouquet", 30), 1, Map.of()).get("id").asLong();
        ok(PUT, "/api/mall/order/" + id + "/status", admin, Map.of("status", "PAID"));
        ok(PUT, "/api/mall/order/" + id + "/status", admin, Map.of("status", "PREPARING"));
        JsonNode d = ok(POST, "/api/mall/delivery", admin, Map.of("orderId", id, "courier", "UPS"));
        assertThat(d.get("status").asText()).isEqualTo("IN_TRANSIT");
        assertThat(status(id, user)).isEqualTo("SHIPPED");
        assertThat(ok(GET, "/api/mall/delivery?status=IN_TRANSIT", admin, null).findValuesAsText("orderId")).contains(id + "");
        ok(PUT, "/api/mall/delivery/" + d.get("id").asLong() + "/status", admin, Map.of("status", "DELIVERED"));
        assertThat(status(id, user)).isEqualTo("DELIVERED");
        assertThat(ok(GET, "/api/mall/delivery/order/" + id, user, null).get("status").asText()).isEqualTo("DELIVERED");
        ok(PUT, "/api/mall/delivery/" + d.get("id").asLong() + "/status", admin, Map.of());   // stored as sent: null
    }

    @Test
    void loyaltyTiersAndPoints() throws Exception {
        String admin = admin(), user = register("loy-user");
        assertThat(ok(GET, "/api/mall/loyalty/tiers", null, null).findValuesAsText("tierCode"))
                .containsExactly("BASIC", "SILVER", "GOLD", "VIP");
        assertThat(ok(GET, "/api/mall/loyalty/tiers/gold", null, null).get("tierRank").asInt()).isEqualTo(3);
        call(POST, "/api/mall/loyalty/tiers", user, Map.of("tierCode", "X"), 403);
        long tid = ok(POST, "/api/mall/loyalty/tiers", admin, Map.of("tierCode", "LOYX", "tierRank", 9, "active", false))
                .get("id").asLong();
        assertThat(ok(PUT, "/api/mall/loyalty/tiers/" + tid, admin, Map.of("tierCode", "LOYX", "name", "renamed",
                "active", false)).get("name").asText()).isEqualTo("renamed");
        ok(DELETE, "/api/mall/loyalty/tiers/" + tid, admin, null);
        assertThat(ok(GET, "/api/mall/loyalty/tiers?activeOnly=false", null, null).findValuesAsText("tierCode")).doesNotContain("LOYX");

        long id = order(user, product(admin, "loy bouquet", 350), 1, Map.of()).get("id").asLong();
        ok(PUT, "/api/mall/order/" + id + "/status", admin, Map.of("status", "PAID"));
        JsonNode me = ok(GET, "/api/mall/loyalty/me", user, null);
        assertThat(me.get("tier").asText()).isEqualTo("BASIC");
        assertThat(me.get("nextTier").get("nextTier").asText()).isEqualTo("SILVER");
        assertThat(me.get("nextTier").get("ordersNeeded").asInt()).isEqualTo(1);
        assertThat(me.get("pointBalance").asInt()).isEqualTo(3);
        assertThat(fail(POST, "/api/mall/loyalty/points/use", user, Map.of("points", 4))).startsWith("ERR-LOY-409");
        ok(POST, "/api/mall/loyalty/points/adjust", admin, Map.of("owner", "loy-user", "points", 10));
        assertThat(ok(POST, "/api/mall/loyalty/points/use", user, Map.of("points", 4)).get("balance").asInt()).isEqualTo(9);
        assertThat(ok(GET, "/api/mall/loyalty/points/history", user, null).findValuesAsText("entryType"))
                .containsExactly("USE", "ADJUST", "EARN");
        for (int i = 0; i < 10; i++) {   // redemptions at the same moment spend the balance once
            ok(POST, "/api/mall/loyalty/points/adjust", admin, Map.of("owner", "loy-user", "points", 10));
            assertThat(atOnce(POST, "/api/mall/loyalty/points/use", Map.of("points", 10), nCopies(4, user))).isEqualTo(1);
        }
        // a second paid order qualifies for SILVER
        id = order(user, product(admin, "loy bouquet 2", 10), 1, Map.of()).get("id").asLong();
        ok(PUT, "/api/mall/order/" + id + "/status", admin, Map.of("status", "PAID"));
        assertThat(ok(POST, "/api/mall/loyalty/recalc", user, null).get("tier").asText()).isEqualTo("SILVER");
        assertThat(ok(POST, "/api/mall/loyalty/recalc-all", admin, null).get("distribution").get("SILVER").asInt()).isPositive();
        assertThat(ok(GET, "/api/mall/loyalty/analytics/by-tier", admin, null).findValuesAsText("tier")).contains("SILVER");
    }

    @Test
    void memberProfileAndInsight() throws Exception {
        String user = register("mem-user");
        assertThat(ok(PUT, "/api/mall/member/me", user, Map.of("name", "Mina", "zip", "10001")).get("name").asText()).isEqualTo("Mina");
        assertThat(ok(PUT, "/api/mall/member/me", user, Map.of("name", "Mina K")).get("name").asText()).isEqualTo("Mina K");
        assertThat(ok(GET, "/api/mall/member/me", user, null).get("username").asText()).isEqualTo("mem-user");
        assertThat(ok(GET, "/api/mall/member/me/insight", user, null)).isEmpty();
    }

    @Test
    void subscriptions() throws Exception {
        String user = register("sub-user"), other = register("sub-other");
        JsonNode s = ok(POST, "/api/mall/subscription", user, Map.of("frequency", "BIWEEKLY"));
        assertThat(s.get("nextDeliveryDate").asText()).isEqualTo(java.time.LocalDate.now().plusWeeks(2).toString());
        assertThat(ok(GET, "/api/mall/subscription", user, null)).hasSize(1);
        String path = "/api/mall/subscription/" + s.get("id").asLong() + "/status";
        assertThat(fail(PUT, path, other, Map.of("status", "PAUSED"))).startsWith("ERR-SUB-403");
        assertThat(ok(PUT, path, user, Map.of("status", "paused")).get("status").asText()).isEqualTo("PAUSED");
        assertThat(ok(GET, "/api/mall/subscription/admin?status=PAUSED", admin(), null).findValuesAsText("owner")).contains("sub-user");
    }

    @Test
    void customerServiceTickets() throws Exception {
        String user = register("cs-user"), admin = admin();
        JsonNode t = ok(POST, "/api/mall/cs", user, Map.of("subject", "Wilted", "content", "roses wilted"));
        assertThat(t.get("aiReply").asText()).startsWith("Thank you for reaching out about \"Wilted\"");
        assertThat(t.get("srId").isNull()).isTrue();
        assertThat(ok(GET, "/api/mall/cs", user, null)).hasSize(1);
        long id = t.get("id").asLong();
        assertThat(ok(PUT, "/api/mall/cs/" + id + "/status", admin, Map.of("status", "ANSWERED")).get("status").asText())
                .isEqualTo("ANSWERED");
        assertThat(ok(GET, "/api/mall/cs/admin?status=ANSWERED", admin, null).findValuesAsText("owner")).contains("cs-user");
    }
}
