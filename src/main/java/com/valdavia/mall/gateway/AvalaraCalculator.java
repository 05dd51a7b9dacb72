/*
 * Tax calculator that Spring creates only when mall.tax.provider equals avalara. calculate first
 * demands a non-blank API key and throws IllegalStateException without one. With a key present it
 * throws UnsupportedOperationException, so it never yields a quote.
 */
package com.valdavia.mall.gateway;

import java.math.BigDecimal;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "mall.tax.provider", havingValue = "avalara")
public class AvalaraCalculator implements TaxCalculator {

    /**
     * Empty when the variable is unset, which the blank check in calculate catches.
     */
    @Value("${AVALARA_API_KEY:}")
    private String apiKey;

    @Override public Map<String, Object> calculate(BigDecimal amount, String zip, String state) {
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalStateException("ERR-TAX-CONFIG: AVALARA_API_KEY 미설정");
        }
        throw new UnsupportedOperationException("ERR-TAX-IMPL: Avalara 실연동은 운영 배포 시 구현");
    }

    @Override public String provider() { return "avalara"; }
}
