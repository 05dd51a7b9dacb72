/*
 * Data holder for a marketing event: date range, type, status, target tiers as one string, an
 * optional coupon link, a bonus point rate, gift text and its banner list.
 */
package com.valdavia.mall.event;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** 마케팅 이벤트 */
@Data
public class MallEvent {
    private Long id;
    private String code;
    private String title;
    private String description;
    private String eventType;
    private String status;
    private Boolean active;
    private LocalDate startDate;
    private LocalDate endDate;
    private String targetTiers;
    private Long couponId;
    private BigDecimal bonusPointRate;
    private String giftDescription;
    private String createdBy;
    private LocalDateTime createdAt;
    private List<MallEventBanner> banners;
}
