/*
 * Serves read-only sales analytics to callers with the ADMIN or MANAGER role. Each endpoint passes
 * its query parameters to AnalyticsMapper and wraps the result in ApiResponse.ok. The dashboard
 * endpoint combines four mapper queries into one response, while the other three each expose a
 * single query with its own default window or limit.
 */
package com.valdavia.mall.analytics;

import com.valdavia.mall.analytics.mapper.AnalyticsMapper;
import com.valdavia.mall.common.ApiResponse;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 매출 분석 대시보드.
 *
 * <p>GET /api/mall/analytics/dashboard?days=N — N일 내 매출 요약 한 번에
 * <br>GET /api/mall/analytics/store-sales?days=N — 점포별 매출 랭킹
 * <br>GET /api/mall/analytics/trend?days=N — 일별 매출 추이
 * <br>GET /api/mall/analytics/top-products?limit=N — 인기 상품
 */
@RestController
@RequestMapping("/api/mall/analytics")
@RequiredArgsConstructor
@PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
public class AnalyticsController {

    private final AnalyticsMapper mapper;

    /**
     * Here the days window defaults to 1, while store-sales defaults to 7, so the same store
     * ranking covers one day on the dashboard. The top-product count of 10 and the big-order count
     * of 20 are fixed and cannot be set by the caller.
     */
    @GetMapping("/dashboard")
    public ApiResponse<Map<String, Object>> dashboard(
            @RequestParam(defaultValue = "1") int days,
            @RequestParam(defaultValue = "500") BigDecimal bigOrderThreshold) {

        // LinkedHashMap keeps insertion order, so the JSON lists today, storeRanking, topProducts
        // and bigOrders in that order.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("today", mapper.todayTotals());
        out.put("storeRanking", mapper.salesByStore(days));
        out.put("topProducts", mapper.topProducts(10));
        out.put("bigOrders", mapper.bigOrders(bigOrderThreshold, 20));
        return ApiResponse.ok(out);
    }

    @GetMapping("/store-sales")
    public ApiResponse<List<Map<String, Object>>> storeSales(
            @RequestParam(defaultValue = "7") int days) {
        return ApiResponse.ok(mapper.salesByStore(days));
    }

    @GetMapping("/trend")
    public ApiResponse<List<Map<String, Object>>> trend(
            @RequestParam(defaultValue = "14") int days) {
        return ApiResponse.ok(mapper.dailyTrend(days));
    }

    @GetMapping("/top-products")
    public ApiResponse<List<Map<String, Object>>> topProducts(
            @RequestParam(defaultValue = "10") int limit) {
        return ApiResponse.ok(mapper.topProducts(limit));
    }
}
