/*
 * Exercises the event endpoints through the shared MockMvc helpers. An admin creates events and
 * moves them through draft, published and ended, while members read ongoing events and banners and
 * join to get a coupon. Each test uses its own event codes and checks lists by code with contains,
 * so other rows in the same listing do not disturb it. Errors are read from the message of a 400
 * reply, whose prefix carries the error code.
 */
package com.valdavia.mall;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EventTest extends MallTestBase {

    /**
     * Creates an event as the given admin and answers its id from the data envelope.
     */
    private long event(String admin, Map<String, Object> body) throws Exception {
        return ok(POST, "/api/mall/event", admin, body).get("id").asLong();
    }

    @Test
    void adminListUpdatePublishEndDelete() throws Exception {
        String admin = admin();
        // A freshly registered member must be refused with 403.
        call(POST, "/api/mall/event", register("ev-user"), Map.of("title", "x"), 403);
        long id = event(admin, Map.of("code", "EV-CRUD", "title", "Crud", "eventType", "SEASON",
                "banners", List.of(Map.of("headline", "one"))));
        // This event is inactive but still a draft, so it matches the DRAFT filter and drops out
        // under activeOnly.
        event(admin, Map.of("code", "EV-OFF", "title", "Off", "eventType", "SEASON", "active", false));
        assertThat(ok(GET, "/api/mall/event?type=SEASON&status=DRAFT", admin, null).findValuesAsText("code"))
                .contains("EV-CRUD", "EV-OFF");
        assertThat(ok(GET, "/api/mall/event?type=SEASON&activeOnly=true", admin, null).findValuesAsText("code"))
                .contains("EV-CRUD").doesNotContain("EV-OFF");
        // A PUT with only a title leaves the banners as they were, while a PUT with banners
        // replaces the whole list, so 'one' is gone.
        JsonNode e = ok(PUT, "/api/mall/event/" + id, admin, Map.of("title", "Crud 2"));
        assertThat(e.get("title").asText()).isEqualTo("Crud 2");
        assertThat(e.get("banners").findValuesAsText("headline")).containsExactly("one");
        e = ok(PUT, "/api/mall/event/" + id, admin, Map.of("banners", List.of(Map.of("headline", "two"))));
        assertThat(e.get("banners").findValuesAsText("headline")).containsExactly("two");
        assertThat(ok(PUT, "/api/mall/event/" + id + "/publish", admin, null).get("status").asText()).isEqualTo("PUBLISHED");
        assertThat(ok(PUT, "/api/mall/event/" + id + "/end", admin, null).get("status").asText()).isEqualTo("ENDED");
        ok(DELETE, "/api/mall/event/" + id, admin, null);
        // After deletion even an anonymous read answers 400 with ERR-EVT-404.
        assertThat(fail(GET, "/api/mall/event/" + id, null, null)).startsWith("ERR-EVT-404");
    }

    @Test
    void ongoingEventsAndBanners() throws Exception {
        String admin = admin();
        long open = event(admin, Map.of("code", "EV-OPEN", "title", "Open",
                "banners", List.of(Map.of("headline", "shown"), Map.of("headline", "hidden", "active", false))));
        // The tiers are given with a space and in mixed case, yet tier=GOLD must still match, so
        // the list is expected to be split on commas, trimmed and compared ignoring case.
        long gold = event(admin, Map.of("code", "EV-GOLD", "title", "Gold", "targetTiers", "SILVER, gold"));
        long past = event(admin, Map.of("code", "EV-PAST", "title", "Past", "endDate", "2020-01-01"));
        event(admin, Map.of("code", "EV-DRAFT", "title", "Draft"));
        // EV-PAST is published but its end date is past, and EV-DRAFT is never published, so
        // neither should be ongoing.
        for (long id : List.of(open, gold, past)) ok(PUT, "/api/mall/event/" + id + "/publish", admin, null);
        // Without a tier the gold-limited event is left out, while EV-OPEN, which has no tiers, is
        // listed either way.
        JsonNode none = ok(GET, "/api/mall/event/ongoing", null, null);
        assertThat(none.findValuesAsText("code")).contains("EV-OPEN").doesNotContain("EV-GOLD", "EV-PAST", "EV-DRAFT");
        assertThat(ok(GET, "/api/mall/event/ongoing?tier=GOLD", null, null).findValuesAsText("code")).contains("EV-OPEN", "EV-GOLD");
        assertThat(ok(GET, "/api/mall/event/ongoing?tier=VIP", null, null).findValuesAsText("code")).doesNotContain("EV-GOLD");
        // Ongoing events carry only active banners, while the single-event read below returns
        // both.
        for (JsonNode e : none) {
            if (e.get("code").asText().equals("EV-OPEN")) {
                assertThat(e.get("banners").findValuesAsText("headline")).containsExactly("shown");
            }
        }
        assertThat(ok(GET, "/api/mall/event/banners", null, null).findValuesAsText("headline")).contains("shown").doesNotContain("hidden");
        assertThat(ok(GET, "/api/mall/event/" + open, null, null).get("banners")).hasSize(2);
        assertThat(fail(GET, "/api/mall/event/999999", null, null)).startsWith("ERR-EVT-404");
    }

    @Test
    void joinIssuesCouponForEligibleTier() throws Exception {
        String admin = admin(), user = register("ev-joiner");
        long coupon = ok(POST, "/api/mall/promotion/coupons", admin, Map.of("code", "EV-CP", "discountValue", 5)).get("id").asLong();
        long id = event(admin, Map.of("code", "EV-JOIN", "title", "Join", "targetTiers", "BASIC,SILVER", "couponId", coupon));
        long vip = event(admin, Map.of("code", "EV-VIP", "title", "Vip", "targetTiers", "VIP"));
        ok(PUT, "/api/mall/event/" + vip + "/publish", admin, null);
        // Joining before publish answers ERR-EVT-409, and joining a VIP-only event answers
        // ERR-EVT-403 for a newly registered member.
        assertThat(fail(POST, "/api/mall/event/" + id + "/join", user, null)).startsWith("ERR-EVT-409");
        assertThat(fail(POST, "/api/mall/event/" + vip + "/join", user, null)).startsWith("ERR-EVT-403");
        ok(PUT, "/api/mall/event/" + id + "/publish", admin, null);
        JsonNode joined = ok(POST, "/api/mall/event/" + id + "/join", user, null);
        assertThat(joined.get("coupon").get("code").asText()).isEqualTo("EV-CP");
        // A second member's join raises the coupon's issuedCount to 2, which matches the two
        // participants and two coupons in the performance report.
        ok(POST, "/api/mall/event/" + id + "/join", register("ev-joiner2"), null);
        assertThat(ok(GET, "/api/mall/promotion/coupons", null, null).findParents("code").stream()
                .filter(c -> c.get("code").asText().equals("EV-CP")).findFirst().get().get("issuedCount").asInt()).isEqualTo(2);
        JsonNode perf = ok(GET, "/api/mall/event/" + id + "/performance", admin, null);
        assertThat(perf.get("participants").asInt()).isEqualTo(2);
        assertThat(perf.get("couponsIssued").asInt()).isEqualTo(2);
        assertThat(perf.get("title").asText()).isEqualTo("Join");
    }

    @Test
    void copyAssistFallsBackWithoutOllama() throws Exception {
        // The model server URL points at a closed port, so the copy comes from built-in text
        // marked with source fallback.
        JsonNode copy = ok(POST, "/api/mall/event/copy-assist", admin(), Map.of("eventType", "gift", "theme", "Peonies"));
        assertThat(copy.get("headline").asText()).isEqualTo("Free Gift With Purchase");
        assertThat(copy.get("source").asText()).isEqualTo("fallback");
    }
}
