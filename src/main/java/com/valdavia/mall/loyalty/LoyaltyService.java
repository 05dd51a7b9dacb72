/*
 * Decides loyalty tiers from a member's last 12 months of spend and order count, and keeps a point
 * ledger in which balance comes from the mapper. qualify is the core: the active tiers from the DB
 * are matched against the spend figures, and the result drives the status view, stored member
 * tiers, earn rate on orders and the priority-slot check. Spend and tiers are read again on each
 * call and not cached, so a change to tier rules takes effect on the next call. Point redemption
 * locks the member row before checking the balance so that concurrent spends are serialized within
 * the transaction.
 */
package com.valdavia.mall.loyalty;

import com.valdavia.mall.admin.AuditService;
import com.valdavia.mall.loyalty.mapper.LoyaltyMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 등급 산정/승격 + 포인트 적립·사용.
 *  - 티어 = 최근 12개월 구매실적으로 qualify — recalc-all 이 회원 등급 갱신.
 *  - 적립률/할인/우선배정 은 mall_tier_benefit(DB) 기준.
 *  - 적립: pay_amount × earnRate / 100 → points (accrueForOrder).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LoyaltyService {

    /**
     * Source of tier rules, 12-month spend maps, member tier updates and point ledger rows.
     */
    private final LoyaltyMapper mapper;
    /**
     * Records bulk recalculation and manual point adjustments.
     */
    private final AuditService auditService;

    /** 포인트 기본 유효기한(일). */
    private static final int POINT_EXPIRE_DAYS = 365;

    // ═══════════════════════════════ 티어 ═══════════════════════════════
    public List<MallTierBenefit> tiers(boolean activeOnly) {
        return mapper.findTiers(activeOnly);
    }

    public MallTierBenefit tierByCode(String code) {
        // A null code means BASIC, and the code is upper-cased, so "gold" and "GOLD" find the same
        // tier.
        return mapper.findTierByCode(code == null ? "BASIC" : code.toUpperCase());
    }

    /** 최근 12개월 구매실적 기준 자동 티어 산정. */
    public String currentTierCode(String owner) {
        return qualify(mapper.spend12m(owner)).getTierCode();
    }

    public Map<String, Object> myStatus(String owner) {
        // The spend map is expected to hold "spend" and "orderCount" keys; missing values count as
        // 0 in qualify and show as 0 below.
        Map<String, Object> spend = mapper.spend12m(owner);
        MallTierBenefit qualified = qualify(spend);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("owner", owner);
        out.put("spend12m", spend.getOrDefault("spend", 0));
        out.put("orderCount12m", spend.getOrDefault("orderCount", 0));
        out.put("tier", qualified.getTierCode());
        out.put("tierName", qualified.getName());
        out.put("benefit", qualified);
        out.put("pointBalance", balance(owner));
        out.put("nextTier", nextTierGap(qualified, spend));
        return out;
    }

    /** 12개월 실적 → 최고 등급 산정 (tier_rank 가 가장 높은 조건 충족 등급). */
    public MallTierBenefit qualify(Map<String, Object> spend12m) {
        // Spend values may arrive as any Number or string from the mapper; toBig and toLong
        // normalize them and treat anything unreadable as zero.
        BigDecimal spend = toBig(spend12m.get("spend"));
        long orders = toLong(spend12m.get("orderCount"));
        List<MallTierBenefit> tiers = mapper.findTiers(true);
        MallTierBenefit best = null;
        for (MallTierBenefit t : tiers) {
            // A null threshold means no requirement for that dimension.
            BigDecimal minSpend = t.getMinSpend12m() == null ? BigDecimal.ZERO : t.getMinSpend12m();
            int minOrders = t.getMinOrders12m() == null ? 0 : t.getMinOrders12m();
            // A tier needs both thresholds met. With spend 800,000 and 6 orders, a tier requiring
            // 500,000/5 qualifies, but one requiring 500,000/10 does not.
            if (spend.compareTo(minSpend) >= 0 && orders >= minOrders) {
                // Among qualifying tiers the highest tierRank wins. When either rank is null, the
                // first qualifying tier in findTiers order stays selected.
                if (best == null || (t.getTierRank() != null && best.getTierRank() != null
                        && t.getTierRank() > best.getTierRank())) {
                    best = t;
                }
            }
        }
        if (best != null) return best;
        // When nothing qualifies, the DB's BASIC row is used, and an in-memory default covers the
        // case where that row is absent.
        MallTierBenefit basic = mapper.findTierByCode("BASIC");
        return basic != null ? basic : fallbackBasic();
    }

    /** 다음 등급까지 남은 실적. */
    private Map<String, Object> nextTierGap(MallTierBenefit current, Map<String, Object> spend12m) {
        List<MallTierBenefit> tiers = mapper.findTiers(true);
        MallTierBenefit next = null;
        // A tier without a rank is treated as rank 1.
        int curRank = current.getTierRank() == null ? 1 : current.getTierRank();
        for (MallTierBenefit t : tiers) {
            // Only a tier whose rank is exactly one above the current rank counts as next; if no
            // active tier has that rank, the member is reported as top.
            if (t.getTierRank() != null && t.getTierRank() == curRank + 1) { next = t; break; }
        }
        if (next == null) return Map.of("isTop", true);
        BigDecimal spend = toBig(spend12m.get("spend"));
        long orders = toLong(spend12m.get("orderCount"));
        // The gaps never go negative. With next-tier minimum 1,000,000 and spend 1,200,000,
        // spendNeeded is 0, while 3 orders against a minimum of 5 gives ordersNeeded 2.
        BigDecimal spendGap = (next.getMinSpend12m() == null ? BigDecimal.ZERO : next.getMinSpend12m())
                .subtract(spend).max(BigDecimal.ZERO);
        long orderGap = Math.max(0, (next.getMinOrders12m() == null ? 0 : next.getMinOrders12m()) - orders);
        Map<String, Object> gap = new LinkedHashMap<>();
        gap.put("isTop", false);
        gap.put("nextTier", next.getTierCode());
        gap.put("nextTierName", next.getName());
        gap.put("spendNeeded", spendGap);
        gap.put("ordersNeeded", orderGap);
        return gap;
    }

    /** 회원 한 명의 등급 재계산·갱신. */
    @Transactional
    public Map<String, Object> recalcOne(String owner) {
        Map<String, Object> spend = mapper.spend12m(owner);
        MallTierBenefit q = qualify(spend);
        // Persists the tier qualify computed, so the stored tier reflects spend at the time of the
        // call.
        mapper.updateMemberTier(owner, q.getTierCode());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("owner", owner);
        out.put("tier", q.getTierCode());
        out.put("spend12m", spend.getOrDefault("spend", 0));
        out.put("orderCount12m", spend.getOrDefault("orderCount", 0));
        return out;
    }

    /** 전 회원 재계산. */
    @Transactional
    public Map<String, Object> recalcAll() {
        // Every member is requalified in one transaction. dist counts members per resulting tier
        // code, for example {BASIC=120, GOLD=8}.
        List<String> users = mapper.allMemberUsernames();
        int updated = 0;
        Map<String, Integer> dist = new LinkedHashMap<>();
        for (String u : users) {
            MallTierBenefit q = qualify(mapper.spend12m(u));
            mapper.updateMemberTier(u, q.getTierCode());
            dist.merge(q.getTierCode(), 1, Integer::sum);
            updated++;
        }
        auditService.log("LOYALTY_RECALC_ALL", "members", "count=" + updated);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("recalculated", updated);
        out.put("distribution", dist);
        return out;
    }

    // ═══════════════════════════════ 포인트 ═══════════════════════════════
    public int balance(String owner) {
        Integer b = mapper.balance(owner);
        // A member with no ledger rows has balance 0.
        return b == null ? 0 : b;
    }

    public List<MallPointLedger> history(String owner, int limit) {
        // Limits outside 1..500 become 100, so 0 or 600 both return 100 entries.
        return mapper.history(owner, limit > 0 && limit <= 500 ? limit : 100);
    }

    /** 주문 적립. pay_amount × 등급 earnRate / 100 → points. */
    @Transactional
    public int accrueForOrder(String owner, String orderNo, BigDecimal payAmount) {
        // No points for a missing owner or amount, or for an amount that is zero or negative.
        if (owner == null || payAmount == null || payAmount.signum() <= 0) return 0;
        MallTierBenefit tier = qualify(mapper.spend12m(owner));
        BigDecimal rate = tier.getPointEarnRate() == null ? BigDecimal.ONE : tier.getPointEarnRate();
        // Truncates toward zero. A pay amount of 45,990 at rate 1.5 gives 689.85, which becomes
        // 689 points; with no earn rate configured, 1% is used.
        int points = payAmount.multiply(rate).divide(BigDecimal.valueOf(100), 0, RoundingMode.DOWN).intValue();
        // Small payments whose points round down to 0 write no ledger row.
        if (points <= 0) return 0;
        MallPointLedger e = new MallPointLedger();
        e.setOwner(owner);
        e.setEntryType("EARN");
        e.setPoints(points);
        e.setOrderNo(orderNo);
        e.setReason("Order " + orderNo + " (" + tier.getTierCode() + " " + rate + "%)");
        // Earned points are stamped to expire 365 days from today's date.
        e.setExpireAt(LocalDate.now().plusDays(POINT_EXPIRE_DAYS));
        mapper.insertPoint(e);
        return points;
    }

    /** 포인트 사용. 잔액 검증 후 차감 원장 적재. */
    @Transactional
    public Map<String, Object> usePoints(String owner, int points, String orderNo) {
        // Rejects zero and negative amounts so a use can never add points.
        if (points <= 0) throw new IllegalArgumentException("ERR-LOY-400: 사용 포인트는 1 이상이어야 합니다");
        // The member row stays locked until commit, so a concurrent use waits and then reads the
        // balance this one leaves.
        mapper.lockOwner(owner);
        int bal = balance(owner);
        // Fails when the balance is short, for example asking 500 with a balance of 300; the
        // exception rolls back the transaction.
        if (points > bal) throw new RuntimeException("ERR-LOY-409: 포인트 잔액 부족 (잔액 " + bal + ")");
        MallPointLedger e = new MallPointLedger();
        e.setOwner(owner);
        e.setEntryType("USE");
        // USE rows are stored as negative points, so a balance built by summing the ledger shrinks
        // by the amount used.
        e.setPoints(-points);
        e.setOrderNo(orderNo);
        e.setReason(orderNo == null ? "Point redemption" : "Redeemed on order " + orderNo);
        mapper.insertPoint(e);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("used", points);
        // The balance is read again after the insert within the same transaction, so it already
        // reflects this use.
        out.put("balance", balance(owner));
        return out;
    }

    /** 관리자 수기 정정. */
    @Transactional
    public Map<String, Object> adjust(String owner, int points, String reason, String actor) {
        MallPointLedger e = new MallPointLedger();
        e.setOwner(owner);
        e.setEntryType("ADJUST");
        // Points are stored with their sign as given and without a balance check, so a negative
        // value deducts from the balance.
        e.setPoints(points);
        e.setReason(reason == null ? "Admin adjustment" : reason);
        mapper.insertPoint(e);
        auditService.log(actor, "LOYALTY_POINT_ADJUST", owner, "points=" + points);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("owner", owner);
        out.put("adjusted", points);
        out.put("balance", balance(owner));
        return out;
    }

    // ═══════════════════════════════ 지표 ═══════════════════════════════
    /** 우선 배정 대상(priority_slot) 여부. */
    public boolean hasPrioritySlot(String owner) {
        MallTierBenefit t = qualify(mapper.spend12m(owner));
        // A null prioritySlot on the qualified tier counts as false.
        return Boolean.TRUE.equals(t.getPrioritySlot());
    }

    public List<Map<String, Object>> salesByTier(int days) {
        // Days of 0 or less become 30.
        return mapper.salesByTier(days <= 0 ? 30 : days);
    }

    private BigDecimal toBig(Object o) {
        if (o == null) return BigDecimal.ZERO;
        if (o instanceof BigDecimal b) return b;
        // Non-BigDecimal numbers go through double, so a Long 1000 becomes 1000.0; an unparseable
        // string yields zero.
        if (o instanceof Number n) return BigDecimal.valueOf(n.doubleValue());
        try { return new BigDecimal(o.toString()); } catch (Exception e) { return BigDecimal.ZERO; }
    }
    private long toLong(Object o) {
        if (o == null) return 0;
        if (o instanceof Number n) return n.longValue();
        // Non-numeric input yields 0 orders and does not throw.
        try { return Long.parseLong(o.toString()); } catch (Exception e) { return 0; }
    }

    /**
     * An in-memory BASIC tier used only when the DB has no BASIC row: rank 1, no discount, 1% earn
     * rate, no priority slot. It is never saved.
     */
    private MallTierBenefit fallbackBasic() {
        MallTierBenefit b = new MallTierBenefit();
        b.setTierCode("BASIC"); b.setName("일반 (Basic)"); b.setTierRank(1);
        b.setDiscountRate(BigDecimal.ZERO); b.setPointEarnRate(BigDecimal.ONE); b.setPrioritySlot(false);
        return b;
    }
}
