package com.valdavia.mall.product;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 상품 옵션 (추가 가격이 붙을 수 있는 선택 항목)
 */
@Data
public class MallProductOption {
    private Long id;
    /**
     * ProductService overwrites this with the owning product's id when the option is saved.
     */
    private Long productId;
    private String optionName;       // 옵션 그룹명
    private String optionValue;      // 옵션 값
    private BigDecimal extraPrice;   // 추가 가격
    private Integer stock;
    private String skuSuffix;
    private String optionType;
}
