/*
 * Checks store operations end to end, covering stores and their active flag, delivery slots and
 * holidays, delivery zones, warehouse stock with ERP sync, per-store stock, transfers between
 * stores, sales analytics and the manager AI helpers. Tests create their own stores and products
 * through the helpers below. They find their rows by id or code rather than by position, since a
 * listing can hold rows made elsewhere. JdbcTemplate reads the audit table directly, and atOnce
 * from the base class fires simultaneous transfer approvals.
 */
package com.valdavia.mall;

import static java.util.Collections.nCopies;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class OperationsTest extends MallTestBase {

    /**
     * Used to read mall_audit_log straight from the database.
     */
    @Autowired JdbcTemplate jdbc;

    private long store(String admin, String code, double lat, double lng) throws Exception {
        // Every store gets a 10-mile delivery radius and the name "Store " plus its code, which
        // the forecast check later relies on.
        Map<String, Object> s = new HashMap<>(Map.of("code", code, "name", "Store " + code, "lat", lat, "lng", lng,
                "deliveryRadiusMi", 10));
        return ok(POST, "/api/mall/store", admin, s).get("id").asLong();
    }

    private JsonNode row(JsonNode rows, String key, long value) {
        // Linear search for the first row whose field equals the value, answering null when none
        // matches; one test uses that null to prove a row is absent.
        for (JsonNode r : rows) if (r.get(key).asLong() == value) return r;
        return null;
    }

    private void stock(String admin, long storeId, long productId, int onHand) throws Exception {
        // Sets the on-hand count for the product at the store.
        ok(POST, "/api/mall/store-inventory/upsert", admin, Map.of("storeId", storeId, "productId", productId, "onHand", onHand));
    }

    @Test
    void stores() throws Exception {
        String admin = admin();
        // A registered member must not be able to create a store.
        call(POST, "/api/mall/store", register("st-user"), Map.of("code", "ST-X", "name", "x"), 403);
        long id = store(admin, "ST-A", 40.0, -74.0);
        assertThat(ok(PUT, "/api/mall/store/" + id, admin, Map.of("name", "Renamed")).get("name").asText()).isEqualTo("Renamed");
        assertThat(ok(GET, "/api/mall/store/" + id, null, null).get("code").asText()).isEqualTo("ST-A");
        // Deactivating hides the store from the default list, and activeOnly=false brings it back.
        ok(PUT, "/api/mall/store/" + id + "/active", admin, Map.of("active", false));
        assertThat(ok(GET, "/api/mall/store", null, null).findValuesAsText("code")).doesNotContain("ST-A");
        assertThat(ok(GET, "/api/mall/store?activeOnly=false", null, null).findValuesAsText("code")).contains("ST-A");
        ok(PUT, "/api/mall/store/" + id + "/active", admin, Map.of("active", true));
        assertThat(ok(GET, "/api/mall/store", null, null).findValuesAsText("code")).contains("ST-A");
    }

    @Test
    void scheduleAvailability() throws Exception {
        String admin = admin();
        long sid = store(admin, "SCH-1", 40.0, -74.0);
        // Slots are created PM first, yet the availability answer is expected to list them by
        // start time, AM then PM.
        ok(POST, "/api/mall/schedule/slot", admin, Map.of("storeId", sid, "slotDate", "2031-02-14", "label", "PM", "startTime", "13:00"));
        ok(POST, "/api/mall/schedule/slot", admin, Map.of("storeId", sid, "slotDate", "2031-02-14", "label", "AM", "startTime", "09:00"));
        // Two holiday rows cover the same store and date; the later one, blocked with a 1.5 surge,
        // is expected to take the first one's place.
        ok(POST, "/api/mall/schedule/holiday", admin, Map.of("holidayDate", "2031-02-14", "storeId", sid, "blocked", false));
        ok(POST, "/api/mall/schedule/holiday", admin, Map.of("holidayDate", "2031-02-14", "storeId", sid, "blocked", true,
                "surgeMultiplier", 1.5));
        JsonNode a = ok(GET, "/api/mall/schedule/availability?storeId=" + sid + "&date=2031-02-14", null, null);
        assertThat(a.get("blocked").asBoolean()).isTrue();
        assertThat(a.get("surgeMultiplier").decimalValue()).isEqualByComparingTo("1.5");
        assertThat(a.get("slots").findValuesAsText("label")).containsExactly("AM", "PM");
        // Expected true for this future date even though it is blocked, and false for the past
        // date below.
        assertThat(a.get("sameDayAvailable").asBoolean()).isTrue();
        a = ok(GET, "/api/mall/schedule/availability?storeId=" + sid + "&date=2031-02-15", null, null);
        assertThat(a.get("blocked").asBoolean()).isFalse();
        // A date without a holiday is unblocked with surge 1.
        assertThat(a.get("surgeMultiplier").asInt()).isEqualTo(1);
        assertThat(ok(GET, "/api/mall/schedule/availability?storeId=" + sid + "&date=2020-01-01", null, null)
                .get("sameDayAvailable").asBoolean()).isFalse();
        // A holiday without a storeId applies to every store, so this store is blocked on that
        // date too.
        ok(POST, "/api/mall/schedule/holiday", admin, Map.of("holidayDate", "2031-02-16", "blocked", true));   // all stores
        assertThat(ok(GET, "/api/mall/schedule/availability?storeId=" + sid + "&date=2031-02-16", null, null)
                .get("blocked").asBoolean()).isTrue();
        assertThat(fail(GET, "/api/mall/schedule/availability?storeId=999999&date=2031-02-14", null, null)).startsWith("ERR-SCH-404");
        JsonNode holidays = ok(GET, "/api/mall/schedule/holidays", null, null);
        // findValuesAsText gives storeId as text, so the id is compared as a string; exactly one
        // holiday row must remain for this store after the two posts.
        assertThat(holidays.findValuesAsText("storeId").stream().filter((sid + "")::equals)).hasSize(1);
    }

    @Test
    void zones() throws Exception {
        String admin = admin();
        long far = store(admin, "ZN-FAR", 42.3576, -71.0651);     // Boston
        long near = store(admin, "ZN-NEAR", 40.7484, -73.9857);   // Midtown
        // Both stores serve zip 10001 with a 5-mile radius, and the lookup is expected to put the
        // nearer store first.
        long zone = ok(POST, "/api/mall/zone", admin, Map.of("storeId", far, "zip", "10001", "radiusMi", 5)).get("id").asLong();
        ok(POST, "/api/mall/zone", admin, Map.of("storeId", near, "zip", "10001", "radiusMi", 5));
        // This store has no coordinates; it still serves the zip and is expected to come after the
        // placed stores.
        long unplaced = ok(POST, "/api/mall/store", admin, Map.of("code", "ZN-NOWHERE", "name", "no coordinates")).get("id").asLong();
        ok(POST, "/api/mall/zone", admin, Map.of("storeId", unplaced, "zip", "10001", "radiusMi", 5));
        JsonNode stores = ok(GET, "/api/mall/zone/lookup?zip=10001", null, null).get("stores");
        assertThat(stores.findValuesAsText("storeCode")).containsSubsequence("ZN-NEAR", "ZN-FAR", "ZN-NOWHERE");
        // By zip the nearest is the Midtown store, and by coordinates a few hundred yards from the
        // Boston store it is that store, reported deliverable within its 10-mile radius.
        assertThat(ok(GET, "/api/mall/zone/nearest?zip=10001", null, null).get("nearest").get("storeCode").asText()).isEqualTo("ZN-NEAR");
        JsonNode n = ok(GET, "/api/mall/zone/nearest?lat=42.36&lng=-71.06", null, null);
        assertThat(n.get("nearest").get("storeCode").asText()).isEqualTo("ZN-FAR");
        assertThat(n.get("nearest").get("deliverable").asBoolean()).isTrue();
        // With neither zip nor coordinates the reply is HTTP 200 but carries success false, so
        // call is used directly instead of ok or fail.
        JsonNode none = call(GET, "/api/mall/zone/nearest", null, null, 200);
        assertThat(none.get("success").asBoolean()).isFalse();
        assertThat(none.get("message").asText()).startsWith("위치를 확인할 수 없습니다");
        // 90012 is not created in this test, so the areas list is expected to hold zones beyond
        // the ones added here.
        assertThat(ok(GET, "/api/mall/zone/areas", null, null).findValuesAsText("zip")).contains("10001", "90012");
        assertThat(ok(GET, "/api/mall/zone?storeId=" + far, admin, null)).hasSize(1);
        ok(DELETE, "/api/mall/zone/" + zone, admin, null);
        // The store id is compared as text, the form findValuesAsText returns.
        assertThat(ok(GET, "/api/mall/zone", admin, null).findValuesAsText("storeId")).doesNotContain(far + "");
    }

    @Test
    void stockAndErpSync() throws Exception {
        String admin = admin();
        // 5 on hand against a reorder level of 10 marks this item low, while 50 does not.
        long low = ok(POST, "/api/mall/inventory", admin, Map.of("sku", "INV-LOW", "onHand", 5, "reorderLevel", 10)).get("id").asLong();
        ok(POST, "/api/mall/inventory", admin, Map.of("sku", "INV-OK", "onHand", 50, "reorderLevel", 10));
        assertThat(ok(GET, "/api/mall/inventory?lowStock=true", admin, null).findValuesAsText("sku"))
                .contains("INV-LOW").doesNotContain("INV-OK");
        assertThat(ok(GET, "/api/mall/inventory", admin, null).findValuesAsText("sku")).contains("INV-LOW", "INV-OK");
        // Adjusting adds the delta to the count: 5 + 7 = 12.
        assertThat(ok(PUT, "/api/mall/inventory/" + low + "/adjust", admin, Map.of("delta", 7)).get("onHand").asInt()).isEqualTo(12);
        assertThat(ok(GET, "/api/mall/inventory/" + low, admin, null).get("sku").asText()).isEqualTo("INV-LOW");
        // The sync answers at once with status PENDING and leaves onHand at 12.
        JsonNode synced = ok(POST, "/api/mall/inventory/" + low + "/erp-sync", admin, null);
        assertThat(synced.get("erpSyncStatus").asText()).isEqualTo("PENDING");
        assertThat(synced.get("onHand").asInt()).isEqualTo(12);
        assertThat(fail(POST, "/api/mall/inventory/999999/erp-sync", admin, null)).startsWith("ERR-INV-404");
    }

    @Test
    void storeStockToggleIsAudited() throws Exception {
        String admin = admin();
        long sid = store(admin, "SI-1", 40.0, -74.0), pid = product(admin, "si peony", 20);
        stock(admin, sid, pid, 5);
        // A second upsert for the same store and product replaces the first, leaving one row with
        // 9, not 14.
        stock(admin, sid, pid, 9);
        JsonNode list = ok(GET, "/api/mall/store-inventory/store/" + sid, admin, null);
        assertThat(list).hasSize(1);
        assertThat(list.get(0).get("productName").asText()).isEqualTo("si peony");
        assertThat(list.get(0).get("onHand").asInt()).isEqualTo(9);
        String base = "/api/mall/store-inventory/store/" + sid + "/product/" + pid;
        assertThat(ok(PUT, base + "/toggle", admin, Map.of("available", false)).get("available").asBoolean()).isFalse();
        // The toggle writes an audit row whose target names both ids and whose detail is OFF.
        assertThat(jdbc.queryForObject("SELECT detail FROM mall_audit_log WHERE action = 'STORE_INV_TOGGLE' AND target = ?",
                String.class, "store=" + sid + ",product=" + pid)).isEqualTo("OFF");
        // Adjusting adds the delta to the current count: 9 - 4 = 5.
        assertThat(ok(PUT, base + "/adjust", admin, Map.of("delta", -4)).get("onHand").asInt()).isEqualTo(5);
    }

    @Test
    void transfersMoveStockOnce() throws Exception {
        String admin = admin();
        long from = store(admin, "TR-FROM", 40.0, -74.0), to = store(admin, "TR-TO", 40.1, -74.1);
        long pid = product(admin, "tr rose", 30);
        stock(admin, from, pid, 20);
        stock(admin, to, pid, 2);
        long id = ok(POST, "/api/mall/transfer", admin, Map.of("fromStoreId", from, "toStoreId", to, "productId", pid,
                "quantity", 8)).get("id").asLong();
        // A reverse request for 1 unit stays REQUESTED until it is rejected at the end.
        long other = ok(POST, "/api/mall/transfer", admin, Map.of("fromStoreId", to, "toStoreId", from, "productId", pid,
                "quantity", 1)).get("id").asLong();
        // Both requests touch the second store, one as target and one as source, so the storeId
        // filter is expected to match either end.
        assertThat(ok(GET, "/api/mall/transfer?status=REQUESTED&storeId=" + to, admin, null)).hasSize(2);
        assertThat(ok(GET, "/api/mall/transfer/" + id, admin, null).get("requestedBy").asText()).isEqualTo("admin");
        // Approval completes the transfer at once; a second approval or a later rejection answers
        // ERR-TRF-409, and the status stays COMPLETED.
        assertThat(ok(PUT, "/api/mall/transfer/" + id + "/approve", admin, null).get("status").asText()).isEqualTo("COMPLETED");
        assertThat(fail(PUT, "/api/mall/transfer/" + id + "/approve", admin, null)).startsWith("ERR-TRF-409");
        // The first store holds 20 - 8 = 12 after the move, and the second holds 2 + 8 = 10.
        assertThat(ok(GET, "/api/mall/store-inventory/store/" + from, admin, null).get(0).get("onHand").asInt()).isEqualTo(12);
        assertThat(ok(GET, "/api/mall/store-inventory/store/" + to, admin, null).get(0).get("onHand").asInt()).isEqualTo(10);
        assertThat(fail(PUT, "/api/mall/transfer/" + id + "/reject", admin, null)).startsWith("ERR-TRF-409");
        assertThat(ok(GET, "/api/mall/transfer/" + id, admin, null).get("status").asText()).isEqualTo("COMPLETED");
        for (int i = 0; i < 10; i++) {   // approvals at the same moment move the stock once
            long t = ok(POST, "/api/mall/transfer", admin, Map.of("fromStoreId", to, "toStoreId", from, "productId", pid,
                    "quantity", 1)).get("id").asLong();
            // Four identical approvals start together and exactly one may return 200. Each round
            // moves 1 unit back, so over ten rounds the second store goes from 10 to 0.
            assertThat(atOnce(PUT, "/api/mall/transfer/" + t + "/approve", null, nCopies(4, admin))).isEqualTo(1);
        }
        assertThat(ok(PUT, "/api/mall/transfer/" + other + "/reject", admin, null).get("status").asText()).isEqualTo("REJECTED");
        // Completed transfers touching the first store are the first one plus the ten raced ones,
        // 11 in all; the rejected request is not counted.
        assertThat(ok(GET, "/api/mall/transfer?status=COMPLETED&storeId=" + from, admin, null)).hasSize(11);
    }

    @Test
    void salesAnalyticsFromPaidOrders() throws Exception {
        String admin = admin(), user = register("an-user");
        long sid = store(admin, "AN-1", 40.0, -74.0);
        long pid = product(admin, "an orchid", 700);
        for (int i = 0; i < 2; i++) {
            // Each order names this store, so its sales line can be found by storeId; paying it is
            // what makes it a sale.
            long o = order(user, pid, 1, Map.of("storeId", sid)).get("id").asLong();
            ok(POST, "/api/mall/payment", user, Map.of("orderId", o));
        }
        order(user, pid, 1, Map.of("storeId", sid));   // unpaid: not a sale
        JsonNode mine = row(ok(GET, "/api/mall/analytics/store-sales", admin, null), "storeId", sid);
        assertThat(mine.get("orderCount").asInt()).isEqualTo(2);
        assertThat(mine.get("sales").decimalValue()).isEqualByComparingTo("1498");   // 2 x 700 + 7% tax
        // A threshold of 700 makes each taxed 749 order count as big. Today's count is only
        // checked as at least 2, since other orders may fall on the same day.
        JsonNode dash = ok(GET, "/api/mall/analytics/dashboard?bigOrderThreshold=700", admin, null);
        assertThat(dash.get("today").get("orderCount").asInt()).isGreaterThanOrEqualTo(2);
        assertThat(dash.get("bigOrders").findValuesAsText("owner")).contains("an-user");
        // No trend row has zero orders, so days without sales are expected to be left out, while
        // today must appear.
        assertThat(row(ok(GET, "/api/mall/analytics/trend", admin, null), "orderCount", 0)).isNull();
        assertThat(ok(GET, "/api/mall/analytics/trend", admin, null).findValuesAsText("date")).contains(LocalDate.now().toString());
        // limit=50 leaves room for this product among the others, and two paid orders of one unit
        // each give quantity 2, leaving the unpaid order out.
        assertThat(row(ok(GET, "/api/mall/analytics/top-products?limit=50", admin, null), "productId", pid)
                .get("quantity").asInt()).isEqualTo(2);
        // Analytics are refused to a plain member.
        call(GET, "/api/mall/analytics/trend", user, null, 403);
        // the demand forecast reads storeId, storeName and orderCount from the same rows
        JsonNode f = row(ok(GET, "/api/mall/ai/demand-forecast?season=valentine", admin, null).get("forecast"), "storeId", sid);
        assertThat(f.get("storeName").asText()).isEqualTo("Store AN-1");
        // With two paid orders and the valentine season, the forecast for this store is expected
        // to be 7 orders.
        assertThat(f.get("predictedOrders").asInt()).isEqualTo(7);
    }

    @Test
    void managerAiHelpersWithoutOllama() throws Exception {
        String admin = admin();
        long a = store(admin, "AI-A", 40.0, -74.0), b = store(admin, "AI-B", 40.1, -74.1);
        long rose = product(admin, "ai-m rose", 30), lily = product(admin, "ai-m lily", 30);
        stock(admin, a, rose, 30);
        stock(admin, a, lily, 40);
        stock(admin, b, rose, 6);
        // Store A now holds 30 roses and 40 lilies and store B holds 6 roses, and the lilies at A
        // are then marked unavailable.
        ok(PUT, "/api/mall/store-inventory/store/" + a + "/product/" + lily + "/toggle", admin, Map.of("available", false));
        JsonNode d = ok(GET, "/api/mall/ai/daily-clearance/" + a, admin, null);
        assertThat(d.get("surplus")).hasSize(1);   // the unavailable lily is left out
        assertThat(d.get("surplus").get(0).asText()).isEqualTo("ai-m rose (x30)");
        // Even without a reachable model server, the bouquet text must name the surplus rose.
        assertThat(d.get("bouquet").asText()).contains("ai-m rose");
        JsonNode recs = ok(POST, "/api/mall/ai/transfer-recommend", admin, Map.of("storeIds", List.of(a, b)));
        assertThat(recs).hasSize(1);
        assertThat(recs.get(0).get("fromStoreId").asLong()).isEqualTo(a);
        // One recommendation is expected, from A, which holds 30 roses against B's 6, for 12
        // units.
        assertThat(recs.get(0).get("suggestedQty").asInt()).isEqualTo(12);
        // The clearance helper is refused to a plain member.
        call(GET, "/api/mall/ai/daily-clearance/" + a, register("ai-m-user"), null, 403);
    }
}
