/*
 * Data holder for one zip served by a store, with its radius in miles.
 */
package com.valdavia.mall.zone;

import java.math.BigDecimal;

import lombok.Data;

/** 매장별 배달 ZIP/반경 */
@Data
public class MallZone {
    private Long id;
    private Long storeId;
    private String zip;
    private BigDecimal radiusMi;
}
