package com.valdavia.mall.analytics.mapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 매출 분석 read-only.
 */
@Mapper
public interface AnalyticsMapper {

    /** 오늘 매출 합계 */
    Map<String, Object> todayTotals();

    /** 기간(days) 내 store별 매출 랭킹 */
    List<Map<String, Object>> salesByStore(@Param("days") int days);

    /** 인기 상품 Top-N */
    List<Map<String, Object>> topProducts(@Param("limit") int limit);

    /** 큰 주문 — amount 임계 이상 */
    List<Map<String, Object>> bigOrders(@Param("minAmount") BigDecimal minAmount,
                                         @Param("limit") int limit);

    /** 일별 매출 추이 */
    List<Map<String, Object>> dailyTrend(@Param("days") int days);
}
