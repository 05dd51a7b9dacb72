/*
 * Data holder for a coupon: code, discount type and value, cap, minimum order amount, validity
 * dates, issued count and active flag.
 */
package com.valdavia.mall.promotion;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/** 쿠폰 */
@Data
public class MallCoupon {
    private Long id;
    private String code;
    private String name;
    private String discountType;
    private BigDecimal discountValue;
    private BigDecimal maxDiscount;
    private BigDecimal minOrderAmount;
    private LocalDate validFrom;
    private LocalDate validTo;
    private Integer issuedCount;
    private Boolean active;
}
