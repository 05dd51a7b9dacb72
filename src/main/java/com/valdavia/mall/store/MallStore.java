/*
 * Data holder for a store: code, location, timezone, same-day cutoff, coordinates, delivery radius
 * in miles and active flag.
 */
package com.valdavia.mall.store;

import java.math.BigDecimal;

import lombok.Data;

/** 매장 */
@Data
public class MallStore {
    private Long id;
    private String code;
    private String name;
    private String city;
    private String state;
    private String timezone;
    private String sameDayCutoff;
    private BigDecimal lat;
    private BigDecimal lng;
    private BigDecimal deliveryRadiusMi;
    private Boolean active;
}
