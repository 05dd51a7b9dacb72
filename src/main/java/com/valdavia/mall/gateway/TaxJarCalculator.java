/*
 * Tax calculator that Spring creates only when mall.tax.provider is taxjar. calculate throws
 * IllegalStateException for a blank API key and UnsupportedOperationException otherwise, so it
 * never returns a quote.
 */
package com.valdavia.mall.gateway;

import java.math.BigDecimal;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "mall.tax.provider", havingValue = "taxjar")
public class TaxJarCalculator implements TaxCalculator {

    /**
     * Taken from TAXJAR_API_KEY; an unset variable leaves it empty for the check in calculate.
     */
    @Value("${TAXJAR_API_KEY:}")
    private String apiKey;

    @Override public Map<String, Object> calculate(BigDecimal amount, String zip, String state) {
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalStateException("ERR-TAX-CONFIG: TAXJAR_API_KEY 미설정");
        }
        throw new UnsupportedOperationException("ERR-TAX-IMPL: TaxJar 실연동은 운영 배포 시 구현");
    }

    @Override public String provider() { return "taxjar"; }
}
