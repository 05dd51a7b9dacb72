/*
 * Payment record for one order, holding method, gateway id, amount, status, encrypted card and
 * account numbers, virtual-account details and timestamps; Lombok's @Data supplies the accessors.
 */
package com.valdavia.mall.payment;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class MallPayment {
    private Long id;
    private Long orderId;
    private String method;
    private String pgTid;
    private BigDecimal amount;
    private String status;
    private String cardNoEnc;
    private String accountNoEnc;
    private String vbankNo;
    private String vbankBank;
    private LocalDateTime paidAt;
    private LocalDateTime createdAt;
    /** 복호화 후 마스킹한 표시용 값 — 평문 전체는 응답에 포함하지 않음 */
    private String cardMasked;
    /**
     * The account counterpart of cardMasked; the payment service fills it while redacting.
     */
    private String accountMasked;
}
