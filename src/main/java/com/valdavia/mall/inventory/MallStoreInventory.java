/*
 * Data holder for one product's stock and availability at one store, with who last updated it.
 */
package com.valdavia.mall.inventory;

import java.time.LocalDateTime;

import lombok.Data;

/** 매장별 상품 재고/판매 여부 */
@Data
public class MallStoreInventory {
    private Long id;
    private Long storeId;
    private Long productId;
    private String productName;
    private Integer onHand;
    private Boolean available;
    private String updatedBy;
    private LocalDateTime updatedAt;
}
