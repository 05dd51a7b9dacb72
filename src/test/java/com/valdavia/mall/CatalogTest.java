/*
 * Exercises the catalogue end to end over HTTP: product search and CRUD, categories, reviews and
 * the ratings they drive, the wishlist, promotions and coupons, and the customer AI helpers. Each
 * test creates its own data with unique names and filters by keyword, since rows from other tests
 * can share the database. JdbcTemplate checks rows the API no longer exposes.
 */
package com.valdavia.mall;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class CatalogTest extends MallTestBase {

    /**
     * Used only to count the size rows left after a product delete.
     */
    @Autowired JdbcTemplate jdbc;

    /**
     * Creates a BIRTHDAY product as the given admin and returns its new id.
     */
    private long product(String admin, String name, int price, String flower) throws Exception {
        return ok(POST, "/api/mall/product", admin, Map.of("name", name, "price", price, "flowerType", flower,
                "occasion", "BIRTHDAY")).get("id").asLong();
    }

    /**
     * Collects the name field of each element, in order, for order-sensitive assertions.
     */
    private List<String> names(JsonNode items) {
        List<String> out = new ArrayList<>();
        items.forEach(i -> out.add(i.get("name").asText()));
        return out;
    }

    @Test
    void productSearchFiltersSortsAndPages() throws Exception {
        String admin = admin();
        long a = product(admin, "srch rose small", 30, "ROSES");
        long b = product(admin, "srch rose big", 80, "ROSES");
        product(admin, "srch tulip", 20, "TULIPS");
        // Three products: a rose at 30, a rose at 80 and a tulip at 20. ROSES with maxPrice 50
        // leaves only the 30 rose, and total counts the filtered rows, not just the page.
        JsonNode r = ok(GET, "/api/mall/product?keyword=srch&flowerType=ROSES&maxPrice=50", null, null);
        assertThat(names(r.get("items"))).containsExactly("srch rose small");
        assertThat(r.get("total").asInt()).isEqualTo(1);
        // newest first by default, paged
        r = ok(GET, "/api/mall/product?keyword=srch&size=2&page=1", null, null);
        // Newest first gives tulip, rose big, rose small. With size 2, page 1 is the second page
        // and holds only rose small, while total stays 3.
        assertThat(names(r.get("items"))).containsExactly("srch rose small");
        assertThat(r.get("total").asInt()).isEqualTo(3);
        // rating order follows the reviews as they are written
        String user = register("cat-rater");
        // Ratings 5 and 3 order the two roses; the tulip has no review and sorts last.
        ok(POST, "/api/mall/review", user, Map.of("productId", a, "rating", 5));
        ok(POST, "/api/mall/review", user, Map.of("productId", b, "rating", 3));
        assertThat(names(ok(GET, "/api/mall/product?keyword=srch&sort=rating", null, null).get("items")))
                .containsExactly("srch rose small", "srch rose big", "srch tulip");
    }

    @Test
    void productCreateUpdateStatusDelete() throws Exception {
        String admin = admin();
        // A product without a name is rejected, and a USER token is refused with 403.
        assertThat(fail(POST, "/api/mall/product", admin, Map.of("price", 10))).startsWith("ERR-PRD-400");
        call(POST, "/api/mall/product", register("cat-user"), Map.of("name", "x", "price", 1), 403);
        JsonNode p = ok(POST, "/api/mall/product", admin, Map.of("name", "crud bouquet", "price", 40,
                "options", List.of(Map.of("optionName", "Vase", "extraPrice", 5)),
                "images", List.of(Map.of("imageUrl", "/img/a.jpg")),
                "sizes", List.of(Map.of("sizeCode", "L"))));
        long id = p.get("id").asLong();
        assertThat(p.get("options")).hasSize(1);
        // The update sends only price and images. Name and options keep their old values, and the
        // two images replace the single one rather than adding to it, giving 2 rather than 3.
        p = ok(PUT, "/api/mall/product/" + id, admin, Map.of("price", 45,
                "images", List.of(Map.of("imageUrl", "/img/b.jpg"), Map.of("imageUrl", "/img/c.jpg"))));
        assertThat(p.get("price").asInt()).isEqualTo(45);
        assertThat(p.get("name").asText()).isEqualTo("crud bouquet");
        assertThat(p.get("images")).hasSize(2);
        assertThat(p.get("options")).hasSize(1);
        ok(PUT, "/api/mall/product/" + id + "/status", admin, Map.of("status", "SOLD_OUT"));
        assertThat(ok(GET, "/api/mall/product/" + id, null, null).get("status").asText()).isEqualTo("SOLD_OUT");
        ok(DELETE, "/api/mall/product/" + id, admin, null);
        assertThat(fail(GET, "/api/mall/product/" + id, null, null)).startsWith("ERR-PRD-404");
        // Deleting a product also removes its size rows, checked in the table because the API
        // cannot reach them.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM mall_product_size WHERE product_id = ?", Integer.class, id))
                .isZero();
    }

    @Test
    void categories() throws Exception {
        String admin = admin();
        long parent = ok(POST, "/api/mall/category", admin, Map.of("name", "cat-parent")).get("id").asLong();
        long child = ok(POST, "/api/mall/category", admin, Map.of("name", "cat-child", "parentId", parent))
                .get("id").asLong();
        // parentId lists direct children only.
        assertThat(names(ok(GET, "/api/mall/category?parentId=" + parent, null, null))).containsExactly("cat-child");
        // children=true returns top-level categories: the parent is listed and the child is not.
        // The tree holds both.
        assertThat(names(ok(GET, "/api/mall/category?children=true", null, null)))
                .contains("cat-parent").doesNotContain("cat-child");
        assertThat(names(ok(GET, "/api/mall/category/tree", null, null))).contains("cat-parent", "cat-child");
        assertThat(ok(PUT, "/api/mall/category/" + child, admin, Map.of("name", "cat-renamed", "parentId", parent))
                .get("name").asText()).isEqualTo("cat-renamed");
        ok(DELETE, "/api/mall/category/" + child, admin, null);
        // Reading a deleted category yields OK with null data rather than an error.
        assertThat(ok(GET, "/api/mall/category/" + child, null, null).isNull()).isTrue();
    }

    @Test
    void reviewsKeepProductRatingCurrent() throws Exception {
        long pid = product(admin(), "rev bouquet", 30, "LILIES");
        String amy = register("rev-amy"), ben = register("rev-ben");
        // A rating of 0 is out of range and rejected.
        assertThat(fail(POST, "/api/mall/review", amy, Map.of("productId", pid, "rating", 0))).startsWith("ERR-REV-400");
        long r1 = ok(POST, "/api/mall/review", amy, Map.of("productId", pid, "rating", 5, "content", "lovely"))
                .get("id").asLong();
        ok(POST, "/api/mall/review", ben, Map.of("productId", pid, "rating", 2));
        // Product rating is the review average: (5 + 2) / 2 = 3.5, the same value the stats
        // endpoint reports.
        assertThat(ok(GET, "/api/mall/product/" + pid, null, null).get("rating").decimalValue()).isEqualByComparingTo("3.5");
        JsonNode stats = ok(GET, "/api/mall/review/product/" + pid + "/stats", null, null);
        assertThat(stats.get("avg").decimalValue()).isEqualByComparingTo("3.5");
        assertThat(stats.get("count").asInt()).isEqualTo(2);
        // Marking r1 helpful leaves counts of 1 and 0 across the two reviews.
        ok(PUT, "/api/mall/review/" + r1 + "/helpful", amy, null);
        assertThat(ok(GET, "/api/mall/review/product/" + pid, null, null).findValuesAsText("helpfulCount"))
                .containsExactlyInAnyOrder("0", "1");
        // The call still returns OK; only the review count shows that nothing was removed.
        ok(DELETE, "/api/mall/review/" + r1, ben, null);   // not his: stays
        assertThat(ok(GET, "/api/mall/review/product/" + pid, null, null)).hasSize(2);
        ok(DELETE, "/api/mall/review/" + r1, amy, null);
        // With only the rating-2 review left, the product rating drops to 2.
        assertThat(ok(GET, "/api/mall/product/" + pid, null, null).get("rating").decimalValue()).isEqualByComparingTo("2");
    }

    @Test
    void wishlist() throws Exception {
        long pid = product(admin(), "wish bouquet", 25, "ROSES");
        String user = register("wish-user");
        // Adding the same product twice keeps a single wishlist entry.
        ok(POST, "/api/mall/wishlist/" + pid, user, null);
        ok(POST, "/api/mall/wishlist/" + pid, user, null);
        JsonNode list = ok(GET, "/api/mall/wishlist", user, null);
        assertThat(list).hasSize(1);
        // Entries carry the product's name and price.
        assertThat(list.get(0).get("productName").asText()).isEqualTo("wish bouquet");
        assertThat(list.get(0).get("price").asInt()).isEqualTo(25);
        ok(DELETE, "/api/mall/wishlist/" + pid, user, null);
        assertThat(ok(GET, "/api/mall/wishlist", user, null)).isEmpty();
    }

    @Test
    void promotionsAndCoupons() throws Exception {
        String admin = admin();
        // Featured promotions are created, renamed, listed and deleted, each change visible in the
        // public list.
        long promo = ok(POST, "/api/mall/promotion/featured", admin, Map.of("title", "promo-a")).get("id").asLong();
        assertThat(ok(PUT, "/api/mall/promotion/featured/" + promo, admin, Map.of("title", "promo-b"))
                .get("title").asText()).isEqualTo("promo-b");
        assertThat(ok(GET, "/api/mall/promotion/featured", null, null).findValuesAsText("title")).contains("promo-b");
        ok(DELETE, "/api/mall/promotion/featured/" + promo, admin, null);
        assertThat(ok(GET, "/api/mall/promotion/featured", null, null).findValuesAsText("title")).doesNotContain("promo-b");

        // CP-RATE takes 12.5 percent capped at 5, CP-FIX takes 7 off orders of at least 30, and
        // CP-OLD has a past end date.
        ok(POST, "/api/mall/promotion/coupons", admin, Map.of("code", "CP-RATE", "discountType", "RATE",
                "discountValue", 12.5, "maxDiscount", 5));
        long fixed = ok(POST, "/api/mall/promotion/coupons", admin, Map.of("code", "CP-FIX", "discountValue", 7,
                "minOrderAmount", 30)).get("id").asLong();
        ok(POST, "/api/mall/promotion/coupons", admin, Map.of("code", "CP-OLD", "discountValue", 7, "validTo", "2020-01-01"));
        assertThat(ok(GET, "/api/mall/promotion/coupons", null, null).findValuesAsText("code")).contains("CP-RATE", "CP-FIX");
        String v = "/api/mall/promotion/validate";
        // 100 at 12.5 percent is 12.5, which is cut to the cap of 5.
        assertThat(ok(POST, v, admin, Map.of("code", "CP-RATE", "orderAmount", 100)).get("discountAmount").asInt()).isEqualTo(5);
        // 30 at 12.5 percent is 3.75, under the cap, so it is kept whole.
        assertThat(ok(POST, v, admin, Map.of("code", "CP-RATE", "orderAmount", 30)).get("discountAmount").decimalValue())
                .isEqualByComparingTo("3.75");
        // 50 minus the fixed 7 is 43.
        assertThat(ok(POST, v, admin, Map.of("code", "CP-FIX", "orderAmount", 50)).get("payAmount").asInt()).isEqualTo(43);
        // 20 is below the 30 minimum, so the coupon is invalid, as are the expired and unknown
        // codes below.
        assertThat(ok(POST, v, admin, Map.of("code", "CP-FIX", "orderAmount", 20)).get("valid").asBoolean()).isFalse();
        assertThat(ok(POST, v, admin, Map.of("code", "CP-OLD", "orderAmount", 50)).get("valid").asBoolean()).isFalse();
        assertThat(ok(POST, v, admin, Map.of("code", "CP-NONE", "orderAmount", 50)).get("valid").asBoolean()).isFalse();
        ok(PUT, "/api/mall/promotion/coupons/" + fixed, admin, Map.of("code", "CP-FIX", "discountValue", 7, "active", false));
        // After deactivation, CP-FIX drops out of the default list.
        assertThat(ok(GET, "/api/mall/promotion/coupons", null, null).findValuesAsText("code")).doesNotContain("CP-FIX");
        ok(DELETE, "/api/mall/promotion/coupons/" + fixed, admin, null);
        // After delete, it is missing even with activeOnly=false.
        assertThat(ok(GET, "/api/mall/promotion/coupons?activeOnly=false", null, null).findValuesAsText("code"))
                .doesNotContain("CP-FIX");
    }

    @Test
    void customerAiHelpersFallBackWithoutOllama() throws Exception {
        String admin = admin();
        // A 45 rose and a 90 rose, both matching the ai rose keyword.
        long pid = product(admin, "ai rose", 45, "ROSES");
        product(admin, "ai dear rose", 90, "ROSES");
        // limit caps the recommendation list at one item.
        assertThat(ok(GET, "/api/mall/ai/recommend?keyword=ai%20rose&limit=1", null, null)).hasSize(1);
        String user = register("ai-user");
        // With no reviews the summary is a fixed text; after one review it quotes the review's
        // words and its average of 4.
        assertThat(ok(GET, "/api/mall/ai/review-summary/" + pid, null, null).get("summary").asText()).isEqualTo("No reviews yet.");
        ok(POST, "/api/mall/review", user, Map.of("productId", pid, "rating", 4, "content", "gorgeous roses"));
        assertThat(ok(GET, "/api/mall/ai/review-summary/" + pid, null, null).get("summary").asText())
                .contains("gorgeous", "Avg rating 4");
        // The natural-language query is parsed into flowerType ROSES and maxPrice 50, so the 90
        // rose is filtered out and the 45 rose is kept.
        JsonNode nl = ok(POST, "/api/mall/ai/nl-search", null, Map.of("query", "roses under 50"));
        assertThat(nl.get("parsed").get("flowerType").asText()).isEqualTo("ROSES");
        assertThat(nl.get("parsed").get("maxPrice").asInt()).isEqualTo(50);
        assertThat(names(nl.get("items"))).contains("ai rose").doesNotContain("ai dear rose");
        // Card messages for birthday open with Happy Birthday, and the CS reply quotes the subject
        // in double quotes.
        assertThat(ok(POST, "/api/mall/ai/card-message", null, Map.of("occasion", "birthday")).get("messages").get(0).asText())
                .startsWith("Happy Birthday");
        assertThat(ok(POST, "/api/mall/ai/cs-reply", user, Map.of("subject", "Late")).get("reply").asText())
                .contains("\"Late\"");
    }
}
