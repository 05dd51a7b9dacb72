/*
 * Default payment gateway, active when mall.payment.provider is mock or unset, that keeps no
 * state. charge always reports APPROVED with a fresh random transaction id. refund always reports
 * REFUNDED, echoing the given id and amount without looking up any charge.
 */
package com.valdavia.mall.gateway;

import com.valdavia.mall.common.CryptoUtil;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "mall.payment.provider", havingValue = "mock", matchIfMissing = true)
public class MockPaymentGateway implements PaymentGateway {

    @Override
    public Map<String, Object> charge(String orderNo, BigDecimal amount, String currency, String cardToken) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("provider", "mock");
        // Twelve UUID characters follow the MOCK- prefix, with a hyphen in the ninth position.
        out.put("txnId", "MOCK-" + UUID.randomUUID().toString().substring(0, 12));
        out.put("status", "APPROVED");
        out.put("amount", amount);
        // A null currency is reported as USD, and any other value is echoed unchanged.
        out.put("currency", currency == null ? "USD" : currency);
        out.put("cardMask", CryptoUtil.maskTail(cardToken));
        return out;
    }

    @Override
    public Map<String, Object> refund(String txnId, BigDecimal amount) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("provider", "mock");
        out.put("txnId", txnId);
        out.put("status", "REFUNDED");
        out.put("amount", amount);
        return out;
    }

    @Override public String provider() { return "mock"; }
}
