/*
 * Holds one cart row, with accessors generated by Lombok @Data. The fields after the display
 * comment carry product details for responses, and unitPrice and quantity feed the cart total.
 */
package com.valdavia.mall.cart;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 회원 장바구니 항목.
 */
@Data
public class MallCartItem {
    private Long id;
    private String owner;
    private Long productId;
    private Long optionId;
    private String sizeCode;
    private String cardMessage;
    private Integer quantity;
    private LocalDateTime createdAt;

    /** 응답용 상품 표시 정보 */
    private String productName;
    private BigDecimal unitPrice;     // 가격 표시용
    private String thumbnail;
    private String optionLabel;
}
