/*
 * Tax quoting contract: calculate returns rate, tax amount and jurisdiction, and provider names
 * the implementation.
 */
package com.valdavia.mall.gateway;

import java.math.BigDecimal;
import java.util.Map;

public interface TaxCalculator {
    /** 세금 계산 → { rate, taxAmount, jurisdiction } */
    Map<String, Object> calculate(BigDecimal amount, String zip, String state);
    String provider();
}
