/*
 * REST endpoints for featured promotions and coupons, plus a coupon check used during ordering.
 * Create and update handlers write through PromotionMapper, then read the row back by id, so
 * responses show what was stored. Creates rely on insert filling the generated id into the request
 * object. validate looks a coupon up by code and checks, in order, that it is active, in its date
 * window and meets the minimum order. On the first failure it returns valid false with a reason;
 * otherwise it returns the discount and the amount to pay.
 */
package com.valdavia.mall.promotion;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.promotion.mapper.PromotionMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** 프로모션/쿠폰 */
@RestController
@RequestMapping("/api/mall/promotion")
@RequiredArgsConstructor
public class PromotionController {
    private final PromotionMapper mapper;

    @GetMapping("/featured")
    public ApiResponse<List<MallPromotion>> featured() { return ApiResponse.ok(mapper.findPromotions(true)); }

    @PostMapping("/featured")
    public ApiResponse<MallPromotion> createPromotion(@RequestBody MallPromotion p) {
        mapper.insertPromotion(p); return ApiResponse.ok(mapper.findPromotionById(p.getId())); }

    @PutMapping("/featured/{id}")
    public ApiResponse<MallPromotion> updatePromotion(@PathVariable Long id, @RequestBody MallPromotion p) {
        p.setId(id); mapper.updatePromotion(p); return ApiResponse.ok(mapper.findPromotionById(id)); }

    @DeleteMapping("/featured/{id}")
    public ApiResponse<Void> deletePromotion(@PathVariable Long id) {
        mapper.deletePromotion(id); return ApiResponse.ok(null); }

    @GetMapping("/coupons")
    public ApiResponse<List<MallCoupon>> coupons(@RequestParam(defaultValue = "true") boolean activeOnly) {
        return ApiResponse.ok(mapper.findCoupons(activeOnly)); }

    @PostMapping("/coupons")
    public ApiResponse<MallCoupon> createCoupon(@RequestBody MallCoupon c) {
        mapper.insertCoupon(c); return ApiResponse.ok(mapper.findCouponById(c.getId())); }

    @PutMapping("/coupons/{id}")
    public ApiResponse<MallCoupon> updateCoupon(@PathVariable Long id, @RequestBody MallCoupon c) {
        c.setId(id); mapper.updateCoupon(c); return ApiResponse.ok(mapper.findCouponById(id)); }

    @DeleteMapping("/coupons/{id}")
    public ApiResponse<Void> deleteCoupon(@PathVariable Long id) {
        mapper.deleteCoupon(id); return ApiResponse.ok(null); }

    /**
     * 주문 단계 — 쿠폰 코드 검증 + 할인액 계산.
     * body: { code, orderAmount }
     */
    @PostMapping("/validate")
    public ApiResponse<Map<String,Object>> validate(@RequestBody ValidateRequest req) {
        MallCoupon c = mapper.findCouponByCode(req.code());
        Map<String,Object> out = new LinkedHashMap<>();
        // An unknown code and a null active flag are both treated as inactive.
        if (c == null || !Boolean.TRUE.equals(c.getActive())) {
            out.put("valid", false); out.put("reason", "존재하지 않거나 비활성 쿠폰");
            return ApiResponse.ok(out);
        }
        LocalDate today = LocalDate.now();
        // Both bounds are inclusive, so a coupon is usable on its validFrom and validTo days. A
        // null bound leaves that side open.
        if ((c.getValidFrom() != null && today.isBefore(c.getValidFrom()))
            || (c.getValidTo() != null && today.isAfter(c.getValidTo()))) {
            out.put("valid", false); out.put("reason", "쿠폰 유효기간이 아닙니다");
            return ApiResponse.ok(out);
        }
        // A missing order amount is treated as zero, which then fails any positive minimum.
        BigDecimal amount = req.orderAmount() == null ? BigDecimal.ZERO : req.orderAmount();
        if (c.getMinOrderAmount() != null && amount.compareTo(c.getMinOrderAmount()) < 0) {
            out.put("valid", false); out.put("reason", "최소 주문금액 미달 (" + c.getMinOrderAmount() + ")");
            return ApiResponse.ok(out);
        }
        BigDecimal discount;
        // The type match ignores case, and any other type, including null, is a fixed amount.
        // Example: an order of 50000 at rate 10 gives 5000, which is cut to 3000 when maxDiscount
        // is 3000.
        if ("RATE".equalsIgnoreCase(c.getDiscountType())) {
            discount = amount.multiply(c.getDiscountValue()).divide(BigDecimal.valueOf(100));
            if (c.getMaxDiscount() != null && discount.compareTo(c.getMaxDiscount()) > 0) discount = c.getMaxDiscount();
        } else {
            discount = c.getDiscountValue();
        }
        // The discount never exceeds the order: a fixed 5000 on a 3000 order becomes 3000, leaving
        // 0 to pay.
        discount = discount.min(amount);
        out.put("valid", true);
        out.put("couponId", c.getId());
        out.put("discountAmount", discount);
        out.put("payAmount", amount.subtract(discount).max(BigDecimal.ZERO));
        return ApiResponse.ok(out);
    }

    /**
     * Request body for validate, holding the coupon code and the order total.
     */
    public record ValidateRequest(String code, BigDecimal orderAmount) {}
}
