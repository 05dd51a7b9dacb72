/*
 * Data holder for a transfer of a quantity of one product between two stores, with status,
 * requester, approver and memo.
 */
package com.valdavia.mall.transfer;

import java.time.LocalDateTime;

import lombok.Data;

/** 매장 간 재고 이동 */
@Data
public class MallTransfer {
    private Long id;
    private Long fromStoreId;
    private Long toStoreId;
    private Long productId;
    private Integer quantity;
    private String status;
    private String requestedBy;
    private String approvedBy;
    private String memo;
    private LocalDateTime createdAt;
}
