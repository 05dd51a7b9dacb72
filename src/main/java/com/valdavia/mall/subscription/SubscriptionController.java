/*
 * Handles subscriptions for the logged-in user and a role-limited listing for operators. The owner
 * always comes from the Authentication name and never from the request body. Subscribing fills in
 * a missing next delivery date from the frequency, then inserts and re-reads the row. A status
 * change first loads the subscription and refuses unless the caller owns it.
 */
package com.valdavia.mall.subscription;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.subscription.mapper.SubscriptionMapper;

import java.time.LocalDate;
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
@RequestMapping("/api/mall/subscription")
@RequiredArgsConstructor
public class SubscriptionController {

    private final SubscriptionMapper mapper;

    /** 내 구독 목록 */
    @GetMapping
    public ApiResponse<List<MallSubscription>> mine(Authentication auth) {
        return ApiResponse.ok(mapper.findByOwner(auth.getName()));
    }

    /** 전체 구독 (운영자) */
    @GetMapping("/admin")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<List<MallSubscription>> all(
            @RequestParam(required = false) String status) {
        // status is optional, so a missing parameter reaches the mapper as null.
        return ApiResponse.ok(mapper.findAll(status));
    }

    /** 구독 신청 */
    @PostMapping
    public ApiResponse<MallSubscription> subscribe(
            @RequestBody MallSubscription s, Authentication auth) {
        // Overwriting the owner from the login means a body cannot create a subscription in
        // someone else's name.
        s.setOwner(auth.getName());
        // A date supplied by the client is kept, and only a missing one is computed.
        if (s.getNextDeliveryDate() == null)
            s.setNextDeliveryDate(nextDate(s.getFrequency()));
        mapper.insert(s);
        return ApiResponse.ok(mapper.findById(s.getId()));
    }

    /** 구독 상태 변경 (본인 구독만) */
    @PutMapping("/{id}/status")
    public ApiResponse<MallSubscription> status(
            @PathVariable Long id,
            @RequestBody Map<String,String> req,
            Authentication auth) {
        MallSubscription s = mapper.findById(id);
        // The null test runs first so getOwner is never called on a missing row; a missing id and
        // someone else's id throw the same error.
        if (s == null || !s.getOwner().equals(auth.getName()))
            throw new RuntimeException("ERR-SUB-403: 본인 구독만 변경할 수 있습니다");
        // A missing status becomes "ACTIVE", and the value is upper-cased, so "paused" is stored
        // as "PAUSED".
        String to = req.getOrDefault("status","ACTIVE").toUpperCase();
        mapper.updateStatus(id, to);
        return ApiResponse.ok(mapper.findById(id));
    }

    /**
     * Matches are case-insensitive, and a null or unknown frequency falls through to one week.
     * plusMonths clamps to the month's last day, so a MONTHLY subscription started on the 31st
     * before a 30-day month gets the 30th. now() uses the system default time zone.
     */
    private LocalDate nextDate(String freq) {
        LocalDate base = LocalDate.now();
        if ("MONTHLY".equalsIgnoreCase(freq))  return base.plusMonths(1);
        if ("BIWEEKLY".equalsIgnoreCase(freq)) return base.plusWeeks(2);
        return base.plusWeeks(1);
    }
}
