/*
 * Exposes shipment data: a member reads the delivery for an order after the order detail lookup,
 * and ADMIN or MANAGER roles list, register and update deliveries. Registering a delivery, or
 * marking one DELIVERED, also moves the matching order through OrderService.transition. Those
 * calls swallow any exception, so a rejected order transition does not undo the delivery write.
 * isAdmin is derived from the granted authorities and passed to detail as its admin flag.
 */
package com.valdavia.mall.delivery;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.delivery.mapper.DeliveryMapper;
import com.valdavia.mall.order.OrderService;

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

/**
 * 배송 조회 + 관리자 배송정보 등록. 회원 /api/mall/delivery/order/{id} 관리자 /api/mall/delivery/**.
 */
@RestController @RequestMapping("/api/mall/delivery") @RequiredArgsConstructor
public class DeliveryController {

    private final DeliveryMapper mapper;
    private final OrderService orderService;

    @GetMapping("/order/{orderId}")
    public ApiResponse<MallDelivery> byOrder(@PathVariable Long orderId, Authentication auth) {
        // The return value is discarded; this call runs before the read so that any exception it
        // raises ends the request before delivery data is returned.
        orderService.detail(orderId, auth.getName(), isAdmin(auth)); // 소유권 검증
        return ApiResponse.ok(mapper.findByOrderId(orderId));
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<List<MallDelivery>> list(@RequestParam(required = false) String status,
                                                @RequestParam(defaultValue = "200") int limit) {
        // limit defaults to 200 when omitted.
        return ApiResponse.ok(mapper.findAll(status, limit));
    }

    /** 관리자: 배송 시작 등록 → 주문 상태 SHIPPED */
    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallDelivery> create(@RequestBody MallDelivery d, Authentication auth) {
        // Any status sent in the body is overwritten, so every new delivery starts as IN_TRANSIT.
        d.setStatus("IN_TRANSIT");
        mapper.insert(d);
        // true is passed as the admin flag, consistent with the role check on this method; the
        // order id comes from the request body.
        try { orderService.transition(d.getOrderId(), auth.getName(), true, "SHIPPED"); } catch (Exception ignore) {}
        return ApiResponse.ok(mapper.findById(d.getId()));
    }

    /** 관리자: 배송 상태 갱신 (IN_TRANSIT/DELIVERED/...) — 배송완료 시 주문도 DELIVERED */
    @PutMapping("/{id}/status")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallDelivery> status(@PathVariable Long id, @RequestBody Map<String, String> req,
                                            Authentication auth) {
        String to = req.get("status");
        mapper.updateStatus(id, to);
        // Only the exact value DELIVERED triggers the order transition; other values such as
        // IN_TRANSIT update the delivery alone.
        if ("DELIVERED".equals(to)) {
            // The row is re-read because the request body carries only the status, not the order
            // id.
            MallDelivery d = mapper.findById(id);
            try { orderService.transition(d.getOrderId(), auth.getName(), true, "DELIVERED"); } catch (Exception ignore) {}
        }
        return ApiResponse.ok(mapper.findById(id));
    }

    /**
     * True when any authority is exactly ROLE_ADMIN or ROLE_MANAGER, the prefixed forms that
     * hasAnyRole('ADMIN','MANAGER') checks.
     */
    private boolean isAdmin(Authentication auth) {
        return auth.getAuthorities().stream()
                .anyMatch(a -> a.getAuthority().equals("ROLE_ADMIN") || a.getAuthority().equals("ROLE_MANAGER"));
    }
}
