/*
 * Lombok data holder for one order line, filled by checkout from a cart item with lineAmount set
 * to unitPrice times quantity.
 */
package com.valdavia.mall.order;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class MallOrderItem {
    private Long id;
    private Long orderId;
    private Long productId;
    private Long optionId;
    private String sizeCode;
    private String productName;
    private String optionLabel;
    private BigDecimal unitPrice;
    private Integer  quantity;
    private BigDecimal lineAmount;
}
