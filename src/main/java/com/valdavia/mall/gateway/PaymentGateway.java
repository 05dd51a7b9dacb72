package com.valdavia.mall.gateway;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The active gateway is chosen by mall.payment.provider.
 */
public interface PaymentGateway {
    /** 결제 승인 → { txnId, status, amount, cardMask } */
    Map<String, Object> charge(String orderNo, BigDecimal amount, String currency, String cardToken);
    /** 환불 → { txnId, status: REFUNDED } */
    Map<String, Object> refund(String txnId, BigDecimal amount);
    String provider();
}
