/*
 * REST endpoints under /api/mall/order that take the caller's name from the Spring Security
 * Authentication and pass the work to OrderService, except the admin and store listings, which
 * query OrderMapper directly. The listing and photo endpoints require ADMIN or MANAGER through
 * @PreAuthorize. The other endpoints pass an admin flag from isAdmin, so the service decides
 * ownership and which status changes are allowed. Every result is wrapped with ApiResponse.ok.
 */
package com.valdavia.mall.order;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.order.mapper.OrderMapper;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mall/order")
@RequiredArgsConstructor
public class OrderController {

    /**
     * Handles everything except the two admin listings, including the owner checks on detail and
     * status changes.
     */
    private final OrderService service;
    private final OrderMapper mapper;

    /**
     * Lists only the caller's orders; an omitted status arrives as null and is passed through
     * unchanged.
     */
    @GetMapping
    public ApiResponse<List<MallOrder>> myOrders(@RequestParam(required = false) String status,
                                                 Authentication auth) {
        return ApiResponse.ok(service.myOrders(auth.getName(), status));
    }

    // 전체 주문 조회
    @GetMapping("/admin")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<List<MallOrder>> allOrders(
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "200") int limit) {
        // Status stays null when omitted; limit defaults to 200 and is handed to the mapper as
        // given.
        return ApiResponse.ok(mapper.findAll(status, limit));
    }

    // 점포별 주문 조회
    @GetMapping("/store/{storeId}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<List<MallOrder>> storeOrders(
            @PathVariable Long storeId,
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "200") int limit) {
        // Same filters as the admin listing, narrowed to the store id in the path.
        return ApiResponse.ok(mapper.findByStore(storeId, status, limit));
    }

    // 상품 증빙 사진 첨부 + 수신자 MMS 발송
    @PostMapping("/{id}/proof-photo")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallOrder> proofPhoto(@PathVariable Long id,
                                              @RequestBody Map<String, String> req,
                                              Authentication auth) {
        // photoUrl is read from the JSON body; if the key is absent it is null, the service still
        // stores it and skips the MMS.
        return ApiResponse.ok(service.attachProofPhoto(id, req.get("photoUrl"), auth.getName()));
    }

    // 배송 증빙(POD) 사진 등록 (proof-photo 와 분리)
    @PostMapping("/{id}/pod-photo")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallOrder> podPhoto(@PathVariable Long id,
                                            @RequestBody Map<String, String> req,
                                            Authentication auth) {
        // Same body shape as proof-photo, but the service only stores the URL and sends no
        // message.
        return ApiResponse.ok(service.attachPodPhoto(id, req.get("photoUrl"), auth.getName()));
    }

    @GetMapping("/{id}")
    public ApiResponse<MallOrder> get(@PathVariable Long id, Authentication auth) {
        // No role annotation here: a customer reaches only their own order because detail compares
        // owners unless isAdmin is true.
        return ApiResponse.ok(service.detail(id, auth.getName(), isAdmin(auth)));
    }

    @PostMapping("/checkout")
    public ApiResponse<MallOrder> checkout(@RequestBody OrderService.CheckoutRequest req,
                                           Authentication auth) {
        // The amount fields in the body are ignored; the order is built from the caller's own
        // cart.
        return ApiResponse.ok(service.checkout(auth.getName(), req));
    }

    @PutMapping("/{id}/status")
    public ApiResponse<MallOrder> transition(@PathVariable Long id,
                                             @RequestBody Map<String, String> req,
                                             Authentication auth) {
        // Reads the target from the status key; the service uppercases it, checks the transition
        // table and limits non-admins to CANCELLED or CONFIRMED.
        return ApiResponse.ok(service.transition(id, auth.getName(), isAdmin(auth), req.get("status")));
    }

    private boolean isAdmin(Authentication auth) {
        // MANAGER counts as admin here too; authorities are compared as full strings with the
        // ROLE_ prefix, as hasAnyRole expects.
        return auth.getAuthorities().stream()
                .anyMatch(a -> a.getAuthority().equals("ROLE_ADMIN") ||
                               a.getAuthority().equals("ROLE_MANAGER"));
    }
}
