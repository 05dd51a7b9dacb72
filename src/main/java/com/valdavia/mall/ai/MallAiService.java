/*
 * Serves the mall's AI features by building prompts from catalog, review and store-inventory data,
 * sending them through OllamaClient.generate, and switching to deterministic output when the reply
 * is null or blank. recommend, summarizeReviews, csAutoReply, dailyClearanceBouquet and
 * cardMessages call the model at most once each. nlSearch, demandForecast and
 * transferRecommendations use only keyword rules and arithmetic. The map-returning summary,
 * search, bouquet and forecast methods tag a "source" key saying whether the text came from the
 * model or a fallback. No state is kept between calls beyond the injected client and mappers.
 */
package com.valdavia.mall.ai;

import com.valdavia.mall.inventory.MallStoreInventory;
import com.valdavia.mall.inventory.mapper.StoreInventoryMapper;
import com.valdavia.mall.product.MallProduct;
import com.valdavia.mall.product.mapper.ProductMapper;
import com.valdavia.mall.review.mapper.ReviewMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MallAiService {

    private final OllamaClient ollama;
    private final ProductMapper productMapper;
    private final ReviewMapper reviewMapper;
    private final StoreInventoryMapper storeInventoryMapper;

    // ── 분위기·키워드 → 상품 추천 ───────────────────────────────────
    /** 백엔드가 프롬프트를 조립하고 Ollama 직접 호출. 실패 시 검색 결과 상위 폴백. */
    public List<MallProduct> recommend(String occasion, String keyword, int limit) {
        // This first pool, capped at 30 rows, is filtered by keyword, ON_SALE status and occasion
        // and sorted by "sales". It serves both as the catalog shown to the model and as the
        // fallback result.
        List<MallProduct> pool = productMapper.search(null, keyword, "ON_SALE", occasion, null, null, "sales", 30, 0);
        // When nothing matches, the search is retried without keyword or occasion and sorted by
        // "rating", so the prompt still lists a catalog. If this retry is empty too, the method
        // returns an empty list.
        if (pool.isEmpty()) pool = productMapper.search(null, null, "ON_SALE", null, null, null, "rating", 30, 0);
        String names = joinNames(pool);
        // The model only sees names from the pool. The limit in the text is a request; the real
        // cap is applied by subList below.
        String prompt = "You are a florist recommender. From this catalog: [" + names + "]. "
                + "Recommend up to " + limit + " bouquets for occasion='" + (occasion == null ? "any" : occasion)
                + "' keyword='" + (keyword == null ? "" : keyword) + "'. Reply ONLY product names comma-separated.";
        String ai = ollama.generate(prompt);
        if (ai != null && !ai.isBlank()) {
            // The result keeps the pool's order, not the model's order. For example, pool [Rose
            // Box, Tulip Vase, Lily Jar] with the reply "Lily Jar, Rose Box" gives [Rose Box, Lily
            // Jar].
            List<MallProduct> ordered = reorderByAi(pool, ai);
            if (!ordered.isEmpty()) return ordered.subList(0, Math.min(limit, ordered.size()));
        }
        // Math.min keeps subList in range when the pool is smaller than the limit. For example,
        // limit 6 with 4 pooled products returns all 4.
        return pool.subList(0, Math.min(limit, pool.size()));   // 폴백: 검색 결과 상위
    }

    // ── 리뷰 요약 (Ollama) ─────────────────────────────────
    /** 리뷰 본문을 LLM에 묶어 보내 장단점으로 요약. 실패 시 빈출 단어·별점 평균 텍스트 폴백. */
    public Map<String,Object> summarizeReviews(Long productId) {
        // Only up to 20 recent review texts are sent, which bounds the prompt size.
        List<String> contents = reviewMapper.recentContents(productId, 20);
        Map<String,Object> stats = reviewMapper.stats(productId);
        Map<String,Object> out = new java.util.LinkedHashMap<>();
        out.put("stats", stats);
        // With no reviews the model is never called, and the stats are still returned.
        if (contents.isEmpty()) { out.put("summary", "No reviews yet."); out.put("source", "fallback"); return out; }
        String prompt = "Summarize these flower bouquet reviews in 2 concise sentences (pros/cons):\n"
                + String.join("\n", contents);
        String ai = ollama.generate(prompt);
        // The fallback text lists the three most frequent long words and the "avg" entry of the
        // stats map, or N/A if that key is absent.
        if (ai != null && !ai.isBlank()) { out.put("summary", ai); out.put("source", "ollama"); }
        else { out.put("summary", "Customers mention: " + topKeywords(contents) + ". Avg rating "
                + stats.getOrDefault("avg", "N/A") + "/5."); out.put("source", "fallback"); }
        return out;
    }

    // ── 자연어 검색 (룰 기반) ──────────────────────────────
    /** 가격·기념일·꽃 종류를 간단한 룰로 파싱해 검색. */
    public Map<String,Object> nlSearch(String query) {
        // Each parser looks at the raw query on its own and returns null when its rule finds
        // nothing.
        BigDecimal maxPrice = parsePrice(query);
        String occasion = parseOccasion(query);
        String flowerType = parseFlower(query);
        List<MallProduct> items = productMapper.search(null, null, "ON_SALE", occasion, flowerType, maxPrice,
                "sales", 20, 0);
        Map<String,Object> out = new java.util.LinkedHashMap<>();
        out.put("query", query);
        // Map.of rejects null values, so each unparsed field is shown as an empty string.
        out.put("parsed", Map.of("maxPrice", maxPrice == null ? "" : maxPrice,
                "occasion", occasion == null ? "" : occasion, "flowerType", flowerType == null ? "" : flowerType));
        out.put("items", items);
        out.put("source", "fallback-nlp");
        return out;
    }

    // ── 고객센터 자동 답변 (Ollama) ────────────────────────────────
    /** 문의 제목·본문 → 4문장 이하 답변 초안. 실패 시 표준 템플릿. */
    public String csAutoReply(String subject, String content) {
        // The subject and message go into the prompt verbatim.
        String prompt = "You are a polite flower-shop customer support agent. Write a short helpful reply "
                + "(<=4 sentences) to:\nSubject: " + subject + "\nMessage: " + content;
        String ai = ollama.generate(prompt);
        if (ai != null && !ai.isBlank()) return ai;
        return "Thank you for reaching out about \"" + subject + "\". We're sorry for any inconvenience. "
                + "Our team is reviewing your request and will follow up shortly. For urgent delivery issues, "
                + "please reply with your order number.";
    }

    // ── 데일리 부케 (재고 + LLM 추천) ──────────────────────────
    /** 지점 잉여 재고로 LLM에 부케 이름·설명 제안 요청. 실패 시 템플릿 폴백. */
    public Map<String,Object> dailyClearanceBouquet(Long storeId) {
        // The list is sorted in place, so the mapper must return a mutable list. Rows with a null
        // on_hand sort as 0.
        List<MallStoreInventory> inv = storeInventoryMapper.findByStore(storeId);
        // on_hand 내림차순 정렬 후 판매 가능·on_hand>0 인 상위 6개를 잉여로 처리.
        inv.sort((a, b) -> Integer.compare(b.getOnHand() == null ? 0 : b.getOnHand(),
                a.getOnHand() == null ? 0 : a.getOnHand()));
        List<String> surplus = new java.util.ArrayList<>();
        // Rows that are unavailable or have zero stock are skipped. The loop stops once six
        // entries are collected, which keeps the six largest sellable stocks.
        for (MallStoreInventory si : inv) {
            if (si.getOnHand() != null && si.getOnHand() > 0 && Boolean.TRUE.equals(si.getAvailable()))
                surplus.add(si.getProductName() + " (x" + si.getOnHand() + ")");
            if (surplus.size() >= 6) break;
        }
        Map<String,Object> out = new java.util.LinkedHashMap<>();
        out.put("storeId", storeId);
        out.put("surplus", surplus);
        // With no surplus the model is not called.
        if (surplus.isEmpty()) { out.put("bouquet", "No surplus stock to compose today."); out.put("source", "fallback"); return out; }
        String prompt = "Compose a creative 'Daily Standard' bouquet name and 1-line description using "
                + "surplus flowers: [" + String.join(", ", surplus) + "]. Reply as: NAME | DESCRIPTION.";
        String ai = ollama.generate(prompt);
        // The fallback names the first surplus entry, which has the highest on_hand. The regex
        // strips its quantity suffix, so "Red Rose (x40)" becomes "Red Rose".
        if (ai != null && !ai.isBlank()) { out.put("bouquet", ai); out.put("source", "ollama"); }
        else { out.put("bouquet", "Today's Designer's Choice | A fresh seasonal mix featuring "
                + surplus.get(0).replaceAll("\\s*\\(.*\\)", "") + " and more."); out.put("source", "fallback"); }
        return out;
    }

    // ── 시즌 수요 예측 (오더 추이 휴리스틱) ────────────────────────
    /** 지점별 최근 주문 수 × 시즌 배수로 예측. */
    public Map<String,Object> demandForecast(String season, List<Map<String,Object>> storeSales) {
        // 시즌 배수: valentine 3.5, mother 3.0, 그 외 1.5.
        double multiplier = "valentine".equalsIgnoreCase(season) ? 3.5 : "mother".equalsIgnoreCase(season) ? 3.0 : 1.5;
        List<Map<String,Object>> forecast = new java.util.ArrayList<>();
        for (Map<String,Object> s : storeSales) {
            Object oc = s.get("orderCount");
            // A missing orderCount counts as 0. Any Number type is accepted, because the mapper's
            // numeric type is not fixed here.
            int recent = oc == null ? 0 : ((Number) oc).intValue();
            // Math.round rounds halves up. For example, 12 orders at 3.5 predict 42, and 7 orders
            // predict 25 (24.5 rounded).
            int predicted = (int) Math.round(recent * multiplier);
            Map<String,Object> row = new java.util.LinkedHashMap<>();
            row.put("storeId", s.get("storeId"));
            row.put("storeName", s.get("storeName"));
            row.put("recentOrders", recent);
            row.put("predictedOrders", predicted);
            row.put("multiplier", multiplier);
            forecast.add(row);
        }
        Map<String,Object> out = new java.util.LinkedHashMap<>();
        out.put("season", season);
        out.put("forecast", forecast);
        out.put("source", "fallback-heuristic");
        return out;
    }

    // ── 카드 문구 추천 (Ollama) ────────────────────────────────────
    /** 카드 컨텍스트 → 자동 제안. 실패 시 카테고리 템플릿. */
    public List<String> cardMessages(String occasion, String tone, String recipient) {
        String prompt = "Write 3 short flower-card messages for occasion='" + occasion
                + "' tone='" + (tone == null ? "warm" : tone) + "' recipient='" + (recipient == null ? "" : recipient)
                + "'. One per line, no numbering.";
        String ai = ollama.generate(prompt);
        if (ai != null && !ai.isBlank()) {
            List<String> lines = new java.util.ArrayList<>();
            // A leading run of digits, dots, hyphens, closing parentheses and spaces is stripped
            // to remove numbering the model may add anyway. For example, "2) Happy day" becomes
            // "Happy day". Lines left blank are dropped.
            for (String l : ai.split("\n")) { String t = l.replaceAll("^[0-9.\\-)\\s]+", "").trim(); if (!t.isEmpty()) lines.add(t); }
            // If every line was blank after stripping, the templates are used instead.
            if (!lines.isEmpty()) return lines;
        }
        return fallbackCards(occasion);
    }

    // ── 지점간 재고 이동 추천 ─────────────────────────────────────
    /** 지정 지점들의 재고를 받아 product별 over/under 쌍을 찾아 이동 제안 생성. */
    public List<Map<String,Object>> transferRecommendations(List<Long> storeIds) {
        // Rows from all requested stores are grouped by product. A store id listed twice adds its
        // rows twice.
        Map<Long, List<MallStoreInventory>> byProduct = new java.util.HashMap<>();
        for (Long sid : storeIds)
            for (MallStoreInventory si : storeInventoryMapper.findByStore(sid))
                byProduct.computeIfAbsent(si.getProductId(), k -> new java.util.ArrayList<>()).add(si);
        List<Map<String,Object>> recs = new java.util.ArrayList<>();
        // HashMap iteration makes the order of recommendations unspecified.
        for (var e : byProduct.entrySet()) {
            List<MallStoreInventory> list = e.getValue();
            MallStoreInventory max = null, min = null;
            for (MallStoreInventory si : list) {
                int oh = si.getOnHand() == null ? 0 : si.getOnHand();
                // The strict comparisons keep the first row seen on ties. So when all stores hold
                // equal stock, max and min are the same row.
                if (max == null || oh > (max.getOnHand() == null ? 0 : max.getOnHand())) max = si;
                if (min == null || oh < (min.getOnHand() == null ? 0 : min.getOnHand())) min = si;
            }
            // The check skips products held by one store only and products whose extremes fall in
            // the same store.
            if (max == null || min == null || Objects.equals(max.getStoreId(), min.getStoreId())) continue;
            int surplus = max.getOnHand() == null ? 0 : max.getOnHand();
            int shortage = min.getOnHand() == null ? 0 : min.getOnHand();
            // Gaps under 10 units produce no suggestion.
            if (surplus - shortage < 10) continue;   // 노이즈 필터
            // Half the gap is moved, using integer division. For example, 25 vs 8 gives a gap of
            // 17 and a quantity of 8.
            int qty = (surplus - shortage) / 2;
            Map<String,Object> r = new java.util.LinkedHashMap<>();
            r.put("productId", e.getKey()); r.put("productName", max.getProductName());
            r.put("fromStoreId", max.getStoreId()); r.put("toStoreId", min.getStoreId());
            r.put("suggestedQty", qty); r.put("reason", "Surplus " + surplus + " vs shortage " + shortage);
            recs.add(r);
        }
        return recs;
    }

    // ── helpers (private) ──────────────────────────────────────────────
    private String joinNames(List<MallProduct> ps) { StringBuilder sb = new StringBuilder(); for (MallProduct p : ps) { if (sb.length() > 0) sb.append(", "); sb.append(p.getName()); } return sb.toString(); }
    private List<MallProduct> reorderByAi(List<MallProduct> pool, String ai) {
        String lower = ai.toLowerCase(); List<MallProduct> ordered = new java.util.ArrayList<>();
        for (MallProduct p : pool) if (p.getName() != null && lower.contains(p.getName().toLowerCase())) ordered.add(p);
        return ordered;
    }
    private BigDecimal parsePrice(String q) {
        if (q == null) return null;
        Matcher m = Pattern.compile("\\$?\\s*(\\d+(?:\\.\\d+)?)").matcher(q);
        BigDecimal found = null;
        if (q.contains("under") || q.contains("이하") || q.contains("below") || q.contains("$")) if (m.find()) found = new BigDecimal(m.group(1));
        return found;
    }
    private String parseOccasion(String q) {
        if (q == null) return null;
        String l = q.toLowerCase();
        if (l.contains("anniversary") || l.contains("기념일")) return "ANNIVERSARY";
        if (l.contains("birthday") || l.contains("생일")) return "BIRTHDAY";
        if (l.contains("sympathy") || l.contains("조의")) return "SYMPATHY";
        if (l.contains("romance") || l.contains("love") || l.contains("사랑")) return "ROMANCE";
        if (l.contains("get well") || l.contains("쾌유")) return "GETWELL";
        if (l.contains("congrat") || l.contains("축하")) return "CONGRATS";
        return null;
    }
    private String parseFlower(String q) {
        if (q == null) return null;
        String l = q.toLowerCase(); if (l.contains("rose") || l.contains("장미")) return "ROSES";
        if (l.contains("tulip") || l.contains("튤립")) return "TULIPS"; if (l.contains("lily") || l.contains("백합")) return "LILIES";
        if (l.contains("sunflower") || l.contains("해바라기")) return "SUNFLOWERS"; if (l.contains("hydrangea") || l.contains("수국")) return "HYDRANGEAS";
        return null;
    }
    private String topKeywords(List<String> contents) {
        Map<String,Integer> freq = new java.util.HashMap<>();
        for (String c : contents) for (String w : c.toLowerCase().split("\\W+")) if (w.length() >= 5) freq.merge(w, 1, Integer::sum);
        // Ties in frequency are ordered by HashMap iteration. If no word reaches five characters,
        // the fixed pair "quality, freshness" is returned.
        return freq.entrySet().stream().sorted((a,b)-> b.getValue()-a.getValue()).limit(3).map(Map.Entry::getKey).reduce((a,b)->a+", "+b).orElse("quality, freshness");
    }
    private List<String> fallbackCards(String occasion) {
        String o = occasion == null ? "" : occasion.toUpperCase();
        return switch (o) {
            case "BIRTHDAY" -> List.of("Happy Birthday! Wishing you a day as bright as these blooms.", "Another year more wonderful — enjoy every petal!", "Hope your special day blossoms with joy.");
            case "ANNIVERSARY" -> List.of("Happy Anniversary — here's to many more years in bloom.", "Celebrating your love today and always.", "Forever and always, with these flowers.");
            case "SYMPATHY" -> List.of("With heartfelt sympathy in your time of loss.", "Thinking of you with deepest condolences.", "May these flowers bring a moment of peace.");
            default -> List.of("Just because you deserve something beautiful.", "Sending smiles your way with these blooms.", "A little flower to brighten your day.");
        };
    }
}
