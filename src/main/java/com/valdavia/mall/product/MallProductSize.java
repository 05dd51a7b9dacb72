/*
 * Data holder for one size variant of a product, with its code, label and extra price.
 */
package com.valdavia.mall.product;

import java.math.BigDecimal;

import lombok.Data;

/** 상품 사이즈 */
@Data
public class MallProductSize {
    private Long id;
    private Long productId;
    private String sizeCode;
    private String label;
    private BigDecimal extraPrice;
}
