/*
 * Default tax calculator, active when mall.tax.provider is mock or unset. It applies a flat rate
 * per state code from a fixed table and rounds the tax to cents.
 */
package com.valdavia.mall.gateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "mall.tax.provider", havingValue = "mock", matchIfMissing = true)
public class MockTaxCalculator implements TaxCalculator {

    // 지역별 기준 세율
    private static final Map<String, BigDecimal> STATE_RATE = Map.ofEntries(
        Map.entry("NY", new BigDecimal("0.08875")),
        Map.entry("MA", new BigDecimal("0.0625")),
        Map.entry("IL", new BigDecimal("0.1025")),
        Map.entry("CA", new BigDecimal("0.0725")),
        Map.entry("WA", new BigDecimal("0.1025")),
        Map.entry("FL", new BigDecimal("0.07")),
        Map.entry("GA", new BigDecimal("0.089")),
        Map.entry("TX", new BigDecimal("0.0825"))
    );

    @Override
    public Map<String, Object> calculate(BigDecimal amount, String zip, String state) {
        // The state is upper-cased before lookup, and a null or unknown state falls back to 0.07.
        BigDecimal rate = STATE_RATE.getOrDefault((state == null ? "" : state.toUpperCase()),
                new BigDecimal("0.07"));
        // Example: 100.00 in NY gives 100.00 × 0.08875 = 8.875, which HALF_UP rounds to 8.88. A
        // null amount yields zero tax.
        BigDecimal tax = amount == null ? BigDecimal.ZERO
                : amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("provider", "mock");
        out.put("rate", rate);
        out.put("taxAmount", tax);
        // The state is echoed as sent, not upper-cased, so "ny" with zip 10001 gives "ny 10001". A
        // null state gives "US".
        out.put("jurisdiction", (state == null ? "US" : state) + (zip == null ? "" : " " + zip));
        return out;
    }

    @Override public String provider() { return "mock"; }
}
