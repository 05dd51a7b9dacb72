/*
 * Holds one loyalty tier definition as a plain data object; Lombok @Data generates accessors,
 * equals, hashCode and toString over every field, and LoyaltyMapper reads and writes it for tier
 * queries.
 */
package com.valdavia.mall.loyalty;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class MallTierBenefit {
    private Long id;
    private String tierCode;
    private String name;
    private Integer tierRank;
    private BigDecimal minSpend12m;
    private Integer minOrders12m;
    private BigDecimal discountRate;
    private BigDecimal freeShipThreshold;
    private BigDecimal pointEarnRate;
    private Boolean prioritySlot;
    private Boolean birthdayCoupon;
    private Boolean exclusiveEvents;
    private String color;
    private Boolean active;
    private LocalDateTime updatedAt;
}
