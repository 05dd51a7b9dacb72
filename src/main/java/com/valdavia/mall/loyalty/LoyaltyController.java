/*
 * REST endpoints under /api/mall/loyalty that turn HTTP requests into LoyaltyService calls, and
 * for tier create, update and delete go straight to LoyaltyMapper. Method security lets anyone
 * read tier rules, limits tier edits, point adjustments and full recalculation to ADMIN, and opens
 * sales-by-tier to ADMIN or MANAGER. Member endpoints take the owner from the authenticated
 * principal's name and never from the request. Every result is wrapped in ApiResponse.ok.
 */
package com.valdavia.mall.loyalty;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.loyalty.mapper.LoyaltyMapper;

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
 * 티어 등급제 + 포인트 API.
 * 티어 규칙 조회/관리, 본인 등급·포인트 조회, 포인트 사용·정정, 등급 재계산, 티어별 매출 집계.
 */
@RestController
@RequestMapping("/api/mall/loyalty")
@RequiredArgsConstructor
public class LoyaltyController {

    /**
     * Holds the business rules: tier qualification, point ledger writes and clamping of request
     * parameters.
     */
    private final LoyaltyService service;
    /**
     * Used directly only for tier CRUD, which has no business rules beyond persistence.
     */
    private final LoyaltyMapper mapper;

    // ── 티어 규칙 (공개 조회 / ADMIN 관리) ──
    @GetMapping("/tiers")
    public ApiResponse<List<MallTierBenefit>> tiers(
            @RequestParam(defaultValue = "true") boolean activeOnly) {
        return ApiResponse.ok(service.tiers(activeOnly));
    }

    @GetMapping("/tiers/{code}")
    public ApiResponse<MallTierBenefit> tier(@PathVariable String code) {
        return ApiResponse.ok(service.tierByCode(code));
    }

    @PostMapping("/tiers")
    @PreAuthorize("hasRole('ADMIN')")
    public ApiResponse<MallTierBenefit> createTier(@RequestBody MallTierBenefit t) {
        // The tier is read back by the id now on t, so insertTier must have filled in the
        // generated key for the response to return the new row.
        mapper.insertTier(t);
        return ApiResponse.ok(mapper.findTierById(t.getId()));
    }

    @PutMapping("/tiers/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ApiResponse<MallTierBenefit> updateTier(@PathVariable Long id, @RequestBody MallTierBenefit t) {
        // The path id overrides any id in the body, so the update always targets the tier named in
        // the URL.
        t.setId(id);
        mapper.updateTier(t);
        return ApiResponse.ok(mapper.findTierById(id));
    }

    @DeleteMapping("/tiers/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ApiResponse<Void> deleteTier(@PathVariable Long id) {
        mapper.deleteTier(id);
        return ApiResponse.ok(null);
    }

    // ── 본인 등급/진행도/포인트 ──
    @GetMapping("/me")
    public ApiResponse<Map<String, Object>> me(Authentication auth) {
        // The owner comes from the security principal, so a member can see only their own tier,
        // progress and balance.
        return ApiResponse.ok(service.myStatus(auth.getName()));
    }

    // ── 포인트 ──
    @GetMapping("/points/balance")
    public ApiResponse<Map<String, Object>> balance(Authentication auth) {
        // Map.of rejects null values; this works because balance returns a primitive that is 0
        // when there is no ledger data.
        return ApiResponse.ok(Map.of("owner", auth.getName(), "balance", service.balance(auth.getName())));
    }

    @GetMapping("/points/history")
    public ApiResponse<List<MallPointLedger>> history(
            @RequestParam(defaultValue = "100") int limit, Authentication auth) {
        // The service replaces limits outside 1..500 with 100, so the default shown here is not
        // the only guard.
        return ApiResponse.ok(service.history(auth.getName(), limit));
    }

    @PostMapping("/points/use")
    public ApiResponse<Map<String, Object>> use(@RequestBody UsePointRequest req, Authentication auth) {
        // Points are spent from the caller's own balance; an amount below 1 or above the balance
        // causes the service to throw.
        return ApiResponse.ok(service.usePoints(auth.getName(), req.points(), req.orderNo()));
    }

    @PostMapping("/points/adjust")
    @PreAuthorize("hasRole('ADMIN')")
    public ApiResponse<Map<String, Object>> adjust(@RequestBody AdjustRequest req, Authentication auth) {
        // The body names the member whose balance changes, and the authenticated admin is passed
        // as the actor for the audit log.
        return ApiResponse.ok(service.adjust(req.owner(), req.points(), req.reason(), auth.getName()));
    }

    // ── 집계/재계산 ──
    @PostMapping("/recalc")
    public ApiResponse<Map<String, Object>> recalc(@RequestParam(required = false) String owner, Authentication auth) {
        // Checks the exact authority string ROLE_ADMIN, the same name that hasRole('ADMIN')
        // matches.
        boolean admin = auth.getAuthorities().stream().anyMatch(a -> a.getAuthority().equals("ROLE_ADMIN"));
        // Only an admin may recalculate someone else. An admin passing owner=kim targets kim, a
        // blank owner falls back to the caller, and a non-admin's owner parameter is ignored.
        String target = admin && owner != null && !owner.isBlank() ? owner : auth.getName();
        return ApiResponse.ok(service.recalcOne(target));
    }

    @PostMapping("/recalc-all")
    @PreAuthorize("hasRole('ADMIN')")
    public ApiResponse<Map<String, Object>> recalcAll() {
        return ApiResponse.ok(service.recalcAll());
    }

    @GetMapping("/analytics/by-tier")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<List<Map<String, Object>>> byTier(@RequestParam(defaultValue = "30") int days) {
        return ApiResponse.ok(service.salesByTier(days));
    }

    /**
     * Request body for redeeming points; orderNo may be null, which gives a generic ledger reason.
     */
    public record UsePointRequest(int points, String orderNo) {}
    /**
     * points is signed, so a negative value deducts from the member's balance.
     */
    public record AdjustRequest(String owner, int points, String reason) {}
}
