/*
 * Payment gateway that Spring creates only when mall.payment.provider is stripe. charge and refund
 * each run requireKey and then throw UnsupportedOperationException, so neither returns a
 * transaction map.
 */
package com.valdavia.mall.gateway;

import java.math.BigDecimal;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(name = "mall.payment.provider", havingValue = "stripe")
public class StripeGateway implements PaymentGateway {

    /**
     * An unset STRIPE_SECRET_KEY leaves this blank, which requireKey rejects.
     */
    @Value("${STRIPE_SECRET_KEY:}")
    private String secretKey;

    /**
     * Runs before each operation, so a missing key surfaces as IllegalStateException rather than
     * the unsupported-operation error.
     */
    private void requireKey() {
        if (secretKey == null || secretKey.isBlank()) {
            throw new IllegalStateException("ERR-PAY-CONFIG: STRIPE_SECRET_KEY 미설정 — Stripe 어댑터 비활성");
        }
    }

    @Override
    public Map<String, Object> charge(String orderNo, BigDecimal amount, String currency, String cardToken) {
        requireKey();
        throw new UnsupportedOperationException("ERR-PAY-IMPL: Stripe 실연동은 운영 배포 시 구현");
    }

    @Override
    public Map<String, Object> refund(String txnId, BigDecimal amount) {
        requireKey();
        throw new UnsupportedOperationException("ERR-PAY-IMPL: Stripe 환불은 운영 배포 시 구현");
    }

    @Override public String provider() { return "stripe"; }
}
