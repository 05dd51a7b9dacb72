/*
 * Data holder for an owner's recurring subscription to one product, with frequency, next delivery
 * date, address and status.
 */
package com.valdavia.mall.subscription;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

/** 정기 구독 */
@Data
public class MallSubscription {
    private Long id;
    private String owner;
    private Long productId;
    private String frequency;
    private LocalDate nextDeliveryDate;
    private String address;
    private String status;
    private LocalDateTime createdAt;
}
