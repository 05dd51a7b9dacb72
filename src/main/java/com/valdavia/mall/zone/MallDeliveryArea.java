/*
 * Data holder mapping a zip to its city, state and coordinates.
 */
package com.valdavia.mall.zone;

import java.math.BigDecimal;

import lombok.Data;

/** 배달 영역(ZIP 좌표) */
@Data
public class MallDeliveryArea {
    private Long id;
    private String zip;
    private String city;
    private String state;
    private BigDecimal lat;
    private BigDecimal lng;
}
