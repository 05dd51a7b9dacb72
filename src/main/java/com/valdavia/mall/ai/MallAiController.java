package com.valdavia.mall.ai;

import com.valdavia.mall.analytics.mapper.AnalyticsMapper;
import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.product.MallProduct;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 쇼핑몰 AI 엔드포인트 — Ollama(guardia.ollama-url)를 백엔드에서 호출.
 * Ollama가 닿지 않으면 각 메서드는 결정론적 폴백을 반환한다.
 *
 *  고객: /recommend, /review-summary, /nl-search, /cs-reply, /card-message
 *  관리자: /daily-clearance, /demand-forecast, /transfer-recommend
 */
@RestController
@RequestMapping("/api/mall/ai")
@RequiredArgsConstructor
public class MallAiController {

    private final MallAiService aiService;
    private final AnalyticsMapper analyticsMapper;

    /** 분위기·키워드 → 상품 추천 (카탈로그 매칭). */
    @GetMapping("/recommend")
    public ApiResponse<List<MallProduct>> recommend(@RequestParam(required=false) String occasion,
                                                    @RequestParam(required=false) String keyword,
                                                    @RequestParam(defaultValue="6") int limit) {
        // The limit is passed through as given. The service trims the result to at most this many
        // items, or fewer if the catalog match is smaller.
        return ApiResponse.ok(aiService.recommend(occasion, keyword, limit));
    }

    /** 상품 리뷰 요약 (장단점 2문장). 리뷰 없으면 안내 문구. */
    @GetMapping("/review-summary/{productId}")
    public ApiResponse<Map<String,Object>> reviewSummary(@PathVariable Long productId) {
        return ApiResponse.ok(aiService.summarizeReviews(productId));
    }

    /** 자연어 상품 검색 — "이번 기념일 5만원 이하 장미" 등. */
    @PostMapping("/nl-search")
    public ApiResponse<Map<String,Object>> nlSearch(@RequestBody Map<String,String> req) {
        // A missing "query" key becomes an empty string. With nothing to parse, the search runs
        // with no price, occasion or flower filter.
        return ApiResponse.ok(aiService.nlSearch(req.getOrDefault("query", "")));
    }

    /** 고객센터 자동 답변 (LLM → 템플릿 폴백). */
    @PostMapping("/cs-reply")
    public ApiResponse<Map<String,Object>> csReply(@RequestBody Map<String,String> req) {
        // A missing subject or content becomes an empty string, both in the LLM prompt and in the
        // template reply.
        String reply = aiService.csAutoReply(req.getOrDefault("subject", ""), req.getOrDefault("content", ""));
        return ApiResponse.ok(Map.of("reply", reply));
    }

    /** 카드 문구 추천 (occasion × tone × recipient). */
    @PostMapping("/card-message")
    public ApiResponse<Map<String,Object>> cardMessage(@RequestBody Map<String,String> req) {
        // Absent keys arrive as null. The service turns a null tone into "warm" and a null
        // recipient into an empty string. A null occasion selects the generic fallback cards.
        List<String> msgs = aiService.cardMessages(req.get("occasion"), req.get("tone"), req.get("recipient"));
        return ApiResponse.ok(Map.of("messages", msgs));
    }

    /** 오늘의 데일리 부케 — 지점 잉여 재고 기반 (관리자). */
    @GetMapping("/daily-clearance/{storeId}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<Map<String,Object>> dailyClearance(@PathVariable Long storeId) {
        return ApiResponse.ok(aiService.dailyClearanceBouquet(storeId));
    }

    /** 시즌 수요 예측 — 발렌타인/어머니날 등 (오더 집계 + multiplier 휴리스틱, 관리자). */
    @GetMapping("/demand-forecast")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<Map<String,Object>> demandForecast(@RequestParam(defaultValue="valentine") String season,
                                                          @RequestParam(defaultValue="14") int days) {
        // The number of days only bounds the sales aggregation. Each store row's orderCount is
        // then scaled by the season multiplier.
        return ApiResponse.ok(aiService.demandForecast(season, analyticsMapper.salesByStore(days)));
    }

    /** 지점간 재고 이동 추천 (관리자). */
    @PostMapping("/transfer-recommend")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<List<Map<String,Object>>> transferRecommend(@RequestBody Map<String,Object> req) {
        @SuppressWarnings("unchecked")
        List<Object> raw = (List<Object>) req.getOrDefault("storeIds", List.of());
        // Store ids may arrive as JSON numbers or as strings. Going through String.valueOf lets
        // both parse. A non-numeric entry throws NumberFormatException, and a missing key yields
        // an empty list and an empty result.
        List<Long> storeIds = raw.stream().map(o -> Long.valueOf(String.valueOf(o))).toList();
        return ApiResponse.ok(aiService.transferRecommendations(storeIds));
    }
}
