/*
 * Manages marketing events and their banners: admins create, edit, publish, end and delete events,
 * and each of these writes is recorded through the audit service, while members list ongoing
 * events and join one. Joining checks the publish state, the active flag and tier eligibility,
 * then picks one reward label from the linked coupon, point bonus or gift, increments the coupon's
 * issued count and stores a participation row. performance merges stored metrics with event
 * fields. copyAssist asks the Ollama client for banner copy and falls back to fixed text when the
 * reply cannot be split.
 */
package com.valdavia.mall.event;

import com.valdavia.mall.admin.AuditService;
import com.valdavia.mall.ai.OllamaClient;
import com.valdavia.mall.event.mapper.EventMapper;
import com.valdavia.mall.promotion.MallCoupon;
import com.valdavia.mall.promotion.mapper.PromotionMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 마케팅 이벤트. 이벤트 CRUD + 상태전이(발행/종료),
 * 회원 참여(조건부 쿠폰 발급/혜택 수령), 이벤트 성과 조회,
 * Ollama AI 이벤트 문구 추천. 생성/수정/발행/종료/삭제 감사 로그 기록.
 */
@Slf4j
@Service @RequiredArgsConstructor
public class EventService {

    private final EventMapper mapper;
    private final PromotionMapper promotionMapper;
    private final OllamaClient ollama;
    private final AuditService auditService;

    // ==================== 조회 ====================

    /** 관리자: 이벤트 목록. */
    public List<MallEvent> list(String status, String type, boolean activeOnly) {
        return mapper.findEvents(status, type, activeOnly);
    }

    /** 회원/프론트: 진행중 이벤트 + 노출 배너. */
    public List<MallEvent> ongoing(String tier) {
        // Each event triggers its own findBanners call, so n events cost n extra queries; ongoing
        // passes true here while detail passes false.
        List<MallEvent> events = mapper.findOngoing(tier);
        for (MallEvent e : events) {
            e.setBanners(mapper.findBanners(e.getId(), true));
        }
        return events;
    }

    public MallEvent detail(Long id) {
        MallEvent e = mapper.findById(id);
        // publish, join and performance throw this same ERR-EVT-404 message when the row is
        // absent.
        if (e == null) throw new RuntimeException("ERR-EVT-404: 이벤트를 찾을 수 없습니다");
        e.setBanners(mapper.findBanners(id, false));
        return e;
    }

    public List<MallEventBanner> activeBanners() {
        return mapper.findActiveBanners();
    }

    // ==================== CRUD ====================

    @Transactional
    public MallEvent create(MallEvent e, String actor) {
        e.setCreatedBy(actor);
        // After insert, e.getId() is used as each banner's parent key and for the final detail
        // read.
        mapper.insert(e);
        if (e.getBanners() != null) {
            for (MallEventBanner b : e.getBanners()) {
                b.setEventId(e.getId());
                mapper.insertBanner(b);
            }
        }
        // The audit target is the event code, or the numeric id when no code is set.
        auditService.log(actor, "EVENT_CREATE", e.getCode() == null ? String.valueOf(e.getId()) : e.getCode(), e.getTitle());
        return detail(e.getId());
    }

    @Transactional
    public MallEvent update(Long id, MallEvent e, String actor) {
        e.setId(id);
        mapper.update(e);
        // A null banner list keeps the stored banners; a non-null list, even an empty one,
        // replaces them all, so [] clears every banner.
        if (e.getBanners() != null) {
            mapper.deleteBannersByEvent(id);
            for (MallEventBanner b : e.getBanners()) {
                b.setEventId(id);
                mapper.insertBanner(b);
            }
        }
        auditService.log(actor, "EVENT_UPDATE", String.valueOf(id), e.getTitle());
        return detail(id);
    }

    /** 상태전이: → 진행중(PUBLISHED). */
    @Transactional
    public MallEvent publish(Long id, String actor) {
        MallEvent e = mapper.findById(id);
        // publish checks existence before writing, whereas end relies on its final detail call
        // instead.
        if (e == null) throw new RuntimeException("ERR-EVT-404: 이벤트를 찾을 수 없습니다");
        mapper.updateStatus(id, "PUBLISHED");
        auditService.log(actor, "EVENT_PUBLISH", String.valueOf(id), e.getTitle());
        return detail(id);
    }

    /** 상태전이: → 종료(ENDED). */
    @Transactional
    public MallEvent end(Long id, String actor) {
        // For an unknown id nothing is updated and detail then throws ERR-EVT-404; under
        // @Transactional, that RuntimeException rolls the transaction back.
        mapper.updateStatus(id, "ENDED");
        auditService.log(actor, "EVENT_END", String.valueOf(id), null);
        return detail(id);
    }

    @Transactional
    public void delete(Long id, String actor) {
        // Banners are deleted before their event so that none are left referring to the removed
        // id.
        mapper.deleteBannersByEvent(id);
        mapper.delete(id);
        auditService.log(actor, "EVENT_DELETE", String.valueOf(id), null);
    }

    // ==================== 회원 참여 ====================

    /**
     * 회원 참여: 진행중 이벤트이고 타겟 등급 매칭 시 혜택 수령 — 연결 쿠폰 발급,
     * 포인트 보너스율/선물 안내 후 참여 기록.
     */
    @Transactional
    public Map<String, Object> join(Long eventId, String owner, String memberTier) {
        MallEvent e = mapper.findById(eventId);
        if (e == null) throw new RuntimeException("ERR-EVT-404: 이벤트를 찾을 수 없습니다");
        // Both conditions must hold: the status is PUBLISHED and active is exactly TRUE, so a null
        // active counts as inactive.
        if (!"PUBLISHED".equals(e.getStatus()) || !Boolean.TRUE.equals(e.getActive()))
            throw new RuntimeException("ERR-EVT-409: 진행중 이벤트가 아닙니다");
        if (!isEligibleTier(e.getTargetTiers(), memberTier))
            throw new RuntimeException("ERR-EVT-403: 이벤트 대상 등급이 아닙니다");

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("eventId", eventId);
        out.put("eventCode", e.getCode());

        // 조건부 즉시혜택: 활성 쿠폰이면 발급 수 증가
        String reward = null;
        // couponId is recorded on the participation row even when the coupon is missing or
        // inactive and gives no reward.
        Long couponId = e.getCouponId();
        if (couponId != null) {
            MallCoupon c = promotionMapper.findCouponById(couponId);
            if (c != null && Boolean.TRUE.equals(c.getActive())) {
                promotionMapper.incCouponIssued(couponId);
                out.put("coupon", Map.of("id", c.getId(), "code", c.getCode(), "name", c.getName()));
                reward = "COUPON:" + c.getCode();
            }
        }
        // 기타 혜택: 포인트 보너스율 / 선물 설명
        if (e.getBonusPointRate() != null) {
            out.put("bonusPointRate", e.getBonusPointRate());
            // Reward priority is coupon, then bonus points, then gift; later benefits still appear
            // in out but do not replace the label. For example, an inactive coupon with rate 5 and
            // a gift yields BONUS_POINT:5, with both bonusPointRate and gift in the map.
            if (reward == null) reward = "BONUS_POINT:" + e.getBonusPointRate();
        }
        if (e.getGiftDescription() != null && !e.getGiftDescription().isBlank()) {
            out.put("gift", e.getGiftDescription());
            if (reward == null) reward = "GIFT";
        }
        // The participation row is inserted even when reward stays null.
        mapper.insertParticipation(eventId, owner, couponId, null, reward);
        out.put("joined", true);
        return out;
    }

    // ==================== 이벤트 성과 ====================

    public Map<String, Object> performance(Long eventId) {
        MallEvent e = mapper.findById(eventId);
        if (e == null) throw new RuntimeException("ERR-EVT-404: 이벤트를 찾을 수 없습니다");
        Map<String, Object> perf = mapper.performance(eventId);
        // perf is copied into a LinkedHashMap, with null becoming an empty map, so the keys added
        // next follow its metrics and overwrite any key of the same name.
        Map<String, Object> out = new LinkedHashMap<>(perf == null ? Map.<String, Object>of() : perf);
        out.put("eventId", eventId);
        out.put("title", e.getTitle());
        out.put("status", e.getStatus());
        return out;
    }

    // ==================== Ollama AI — 이벤트 문구 추천 ====================

    public Map<String, Object> copyAssist(String eventType, String theme, String tone) {
        String prompt = "You are a flower-shop marketing copywriter. Write a punchy event banner for type='"
                + eventType + "' theme='" + (theme == null ? "" : theme) + "' tone='"
                + (tone == null ? "warm" : tone) + "'. Reply as: HEADLINE | SUBTEXT.";
        String ai = ollama.generate(prompt);
        Map<String, Object> out = new LinkedHashMap<>();
        if (ai != null && !ai.isBlank() && ai.contains("|")) {
            // The split happens only at the first pipe: "Spring | Bright | New" gives the headline
            // Spring and the subtext "Bright | New".
            String[] parts = ai.split("\\|", 2);
            out.put("headline", parts[0].trim());
            out.put("subtext", parts[1].trim());
            out.put("source", "ollama");
        } else {
            String[] fb = fallbackCopy(eventType, theme);
            out.put("headline", fb[0]);
            out.put("subtext", fb[1]);
            out.put("source", "fallback");
        }
        return out;
    }

    private boolean isEligibleTier(String targetTiers, String memberTier) {
        // Entries are comma-separated, trimmed and compared case-insensitively, so targets "GOLD,
        // VIP" accept the tier "vip"; a null tier fails unless the targets are blank.
        if (targetTiers == null || targetTiers.isBlank()) return true; // 전체 회원
        if (memberTier == null) return false;
        for (String t : targetTiers.split(",")) {
            if (t.trim().equalsIgnoreCase(memberTier.trim())) return true;
        }
        return false;
    }

    private String[] fallbackCopy(String eventType, String theme) {
        // A blank or null theme becomes Fresh Blooms, and a null eventType falls to the default
        // case; uppercasing makes matching case-insensitive, so "discount" with no theme gives
        // Fresh Blooms Sale.
        String t = theme == null || theme.isBlank() ? "Fresh Blooms" : theme;
        return switch (eventType == null ? "" : eventType.toUpperCase()) {
            case "DISCOUNT" -> new String[] { t + " Sale", "Save on hand-tied bouquets — limited time only." };
            case "POINT_BONUS" -> new String[] { "Double Points Event", "Earn bonus loyalty points on every " + t + " order." };
            case "GIFT" -> new String[] { "Free Gift With Purchase", "A little something extra with your " + t + "." };
            case "TIER_ONLY" -> new String[] { "Members-Only Preview", "Exclusive early access to " + t + " for our top members." };
            case "SEASON" -> new String[] { t + " Seasonal Collection", "Celebrate the season with our florist's picks." };
            default -> new String[] { t, "Discover our latest floral arrangements." };
        };
    }
}
