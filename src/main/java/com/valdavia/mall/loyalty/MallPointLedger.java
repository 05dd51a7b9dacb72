/*
 * Data holder for one point ledger entry of an owner: type, points, an optional order number,
 * reason and expiry date.
 */
package com.valdavia.mall.loyalty;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

/** 포인트 원장 */
@Data
public class MallPointLedger {
    private Long id;
    private String owner;
    private String entryType;
    private Integer points;
    private String orderNo;
    private String reason;
    private LocalDate expireAt;
    private LocalDateTime createdAt;
}
