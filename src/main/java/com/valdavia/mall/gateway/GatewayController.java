/*
 * REST endpoints under /api/mall/gateway that hand request bodies to the tax, address, payment,
 * SMS and email beans chosen by the provider properties, wrapping each result in ApiResponse.ok.
 * Spring injects one bean per interface through the Lombok-generated constructor, so startup fails
 * if any interface has no matching implementation. Tax quotes and address checks carry no role
 * check here, while routing and the provider listing require ADMIN or MANAGER.
 */
package com.valdavia.mall.gateway;

import com.valdavia.mall.common.ApiResponse;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mall/gateway")
@RequiredArgsConstructor
public class GatewayController {

    private final TaxCalculator taxCalculator;
    private final AddressVerifier addressVerifier;
    private final PaymentGateway paymentGateway;
    private final SmsSender smsSender;
    private final EmailSender emailSender;

    /** 세금 견적 */
    @PostMapping("/tax/quote")
    public ApiResponse<Map<String, Object>> taxQuote(@RequestBody Map<String, Object> req) {
        // A missing amount becomes "0". A JSON number such as 19.99 arrives as a Double, and
        // String.valueOf turns it into "19.99" before parsing. A non-numeric value throws
        // NumberFormatException.
        BigDecimal amount = new BigDecimal(String.valueOf(req.getOrDefault("amount", "0")));
        String zip = (String) req.get("zip");
        String state = (String) req.get("state");
        return ApiResponse.ok(taxCalculator.calculate(amount, zip, state));
    }

    /** 주소 검증 */
    @PostMapping("/address/verify")
    public ApiResponse<Map<String, Object>> verify(@RequestBody Map<String, String> req) {
        return ApiResponse.ok(addressVerifier.verify(req.get("address"), req.get("zip")));
    }

    /** 배달 경로 — MANAGER+ */
    @PostMapping("/address/route")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<Map<String, Object>> route(@RequestBody Map<String, Object> req) {
        // The unchecked cast relies on the body holding a list of strings. An absent key yields an
        // empty list, for which the mock returns no stops.
        @SuppressWarnings("unchecked")
        List<String> addresses = (List<String>) req.getOrDefault("addresses", List.of());
        String origin = (String) req.get("origin");
        return ApiResponse.ok(addressVerifier.route(addresses, origin));
    }

    /** 활성 제공자 진단 */
    @GetMapping("/providers")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<Map<String, Object>> providers() {
        // LinkedHashMap keeps these five keys in this fixed order in the response.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("payment", paymentGateway.provider());
        out.put("tax", taxCalculator.provider());
        out.put("address", addressVerifier.provider());
        out.put("sms", smsSender.provider());
        out.put("email", emailSender.provider());
        return ApiResponse.ok(out);
    }
}
