/*
 * Routes marketing event requests to EventService. Listing and all edits need ADMIN or MANAGER via
 * @PreAuthorize; ongoing, banners, detail and join carry no such check, and join passes the
 * caller's tier from LoyaltyService. Write actions pass the caller's username so the service can
 * record who acted.
 */
package com.valdavia.mall.event;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.loyalty.LoyaltyService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 마케팅 이벤트. 진행중/배너/상세 조회는 공개, 참여는 회원, 그 외 관리는 ADMIN/MANAGER.
 */
@RestController
@RequestMapping("/api/mall/event")
@RequiredArgsConstructor
public class EventController {

    private final EventService service;
    /**
     * Used only by join, to look up the member's tier.
     */
    private final LoyaltyService loyaltyService;

    /**
     * status and type are optional filters, and activeOnly defaults to false when absent.
     */
    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<List<MallEvent>> list(@RequestParam(required = false) String status,
                                             @RequestParam(required = false) String type,
                                             @RequestParam(defaultValue = "false") boolean activeOnly) {
        return ApiResponse.ok(service.list(status, type, activeOnly));
    }

    /**
     * tier is optional and passed through unchanged; it is null when omitted.
     */
    @GetMapping("/ongoing")
    public ApiResponse<List<MallEvent>> ongoing(@RequestParam(required = false) String tier) {
        return ApiResponse.ok(service.ongoing(tier));
    }

    @GetMapping("/banners")
    public ApiResponse<List<MallEventBanner>> banners() {
        return ApiResponse.ok(service.activeBanners());
    }

    @GetMapping("/{id}")
    public ApiResponse<MallEvent> detail(@PathVariable Long id) {
        return ApiResponse.ok(service.detail(id));
    }

    /**
     * auth.getName() is the username JwtFilter set, passed on as the acting user.
     */
    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallEvent> create(@RequestBody MallEvent e, Authentication auth) {
        return ApiResponse.ok(service.create(e, auth.getName()));
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallEvent> update(@PathVariable Long id, @RequestBody MallEvent e, Authentication auth) {
        return ApiResponse.ok(service.update(id, e, auth.getName()));
    }

    /**
     * Publish and end change the event state through dedicated service calls and return the
     * resulting event.
     */
    @PutMapping("/{id}/publish")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallEvent> publish(@PathVariable Long id, Authentication auth) {
        return ApiResponse.ok(service.publish(id, auth.getName()));
    }

    @PutMapping("/{id}/end")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallEvent> end(@PathVariable Long id, Authentication auth) {
        return ApiResponse.ok(service.end(id, auth.getName()));
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<Void> delete(@PathVariable Long id, Authentication auth) {
        // Delete returns an OK envelope with null data.
        service.delete(id, auth.getName());
        return ApiResponse.ok(null);
    }

    /** 회원 참여 — 등급은 최근 12개월 실적으로 산정. */
    @PostMapping("/{id}/join")
    public ApiResponse<Map<String, Object>> join(@PathVariable Long id, Authentication auth) {
        // The tier is looked up first, by the same username, and handed to service.join together
        // with the event id.
        return ApiResponse.ok(service.join(id, auth.getName(), loyaltyService.currentTierCode(auth.getName())));
    }

    @GetMapping("/{id}/performance")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<Map<String, Object>> performance(@PathVariable Long id) {
        // Returns the service's per-event map unchanged.
        return ApiResponse.ok(service.performance(id));
    }

    @PostMapping("/copy-assist")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<Map<String, Object>> copyAssist(@RequestBody Map<String, String> req) {
        // Reads eventType, theme and tone from the body; an absent key is passed as null.
        return ApiResponse.ok(service.copyAssist(req.get("eventType"), req.get("theme"), req.get("tone")));
    }
}
