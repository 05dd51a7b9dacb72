/*
 * REST endpoints under /api/mall/payment that start a payment, confirm a virtual-account deposit
 * and read an order's payment. Each one passes the caller's name and an admin flag to
 * PaymentService, which does the permission checks, and wraps the returned redacted record in
 * ApiResponse.
 */
package com.valdavia.mall.payment;

import com.valdavia.mall.common.ApiResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mall/payment")
@RequiredArgsConstructor
public class PaymentController {
    private final PaymentService service;

    @PostMapping
    public ApiResponse<MallPayment> pay(@RequestBody PaymentService.PayRequest req, Authentication auth) {
        // The authenticated name is passed on as the owner that the order must belong to when
        // admin is false.
        return ApiResponse.ok(service.pay(auth.getName(), isAdmin(auth), req));
    }

    @PostMapping("/{id}/vbank-confirm")
    public ApiResponse<MallPayment> confirmVbank(@PathVariable Long id, Authentication auth) {
        return ApiResponse.ok(service.confirmVbank(auth.getName(), isAdmin(auth), id));
    }

    @GetMapping("/order/{orderId}")
    public ApiResponse<MallPayment> byOrder(@PathVariable Long orderId, Authentication auth) {
        return ApiResponse.ok(service.getByOrder(orderId, auth.getName(), isAdmin(auth)));
    }

    /**
     * Either ROLE_ADMIN or ROLE_MANAGER counts as admin; a caller with neither authority is sent
     * to the service with admin false.
     */
    private boolean isAdmin(Authentication auth) {
        return auth.getAuthorities().stream().anyMatch(a ->
                a.getAuthority().equals("ROLE_ADMIN") || a.getAuthority().equals("ROLE_MANAGER"));
    }
}
