/*
 * Data holder for the delivery of one order: courier, tracking number, status and timestamps.
 */
package com.valdavia.mall.delivery;

import java.time.LocalDateTime;

import lombok.Data;

/** 배송 */
@Data
public class MallDelivery {
    private Long id;
    private Long orderId;
    private String courier;
    private String trackingNo;
    private String status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
