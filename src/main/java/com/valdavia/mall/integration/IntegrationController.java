/*
 * Exposes read-only endpoints that fetch an ITSM service request, ERP stock or CRM customer
 * insight and wrap each client result in ApiResponse.ok. The clients return an empty map on any
 * failure, so these endpoints still answer ok, with an empty payload, when a backend is
 * unreachable.
 */
package com.valdavia.mall.integration;

import com.valdavia.mall.common.ApiResponse;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mall/integration")
@RequiredArgsConstructor
public class IntegrationController {

    private final ItsmClient itsm;
    private final ErpClient erp;
    private final CrmClient crm;

    @GetMapping("/itsm/sr/{srId}")
    public ApiResponse<Map<String, Object>> sr(@PathVariable String srId) {
        return ApiResponse.ok(itsm.getSr(srId));
    }

    @GetMapping("/erp/stock/{sku}")
    public ApiResponse<Map<String, Object>> erpStock(@PathVariable String sku) {
        return ApiResponse.ok(erp.getStock(sku));
    }

    @GetMapping("/crm/customer/{key}/insight")
    public ApiResponse<Map<String, Object>> crmInsight(@PathVariable("key") String key) {
        return ApiResponse.ok(crm.getCustomerInsight(key));
    }
}
