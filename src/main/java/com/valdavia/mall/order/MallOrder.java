/*
 * Data holder for one order: owner, store, fulfillment type and status, receiver and delivery
 * address, scheduled date with slot, card message, coupon, the amounts from total through pay
 * amount, photo URLs and its items.
 */
package com.valdavia.mall.order;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** 주문 */
@Data
public class MallOrder {
    private Long id;
    private String orderNo;
    private String owner;
    private Long storeId;
    private String fulfillmentType;
    private String status;
    private String receiverName;
    private String receiverPhone;
    private String address;
    private String deliveryZip;
    private LocalDate scheduledDate;
    private Long slotId;
    private String slotLabel;
    private String cardMessage;
    private String memo;
    private Long couponId;
    private BigDecimal totalAmount;
    private BigDecimal discountAmount;
    private BigDecimal taxAmount;
    private BigDecimal surgeAmount;
    private BigDecimal payAmount;
    private String proofPhotoUrl;
    private String podPhotoUrl;
    private LocalDateTime createdAt;
    private List<MallOrderItem> items;
}
