/*
 * Runs the order lifecycle: reading orders with an owner check, turning a member's cart into a
 * PENDING order with server-computed discount, surge and tax, moving orders through a fixed status
 * table, and attaching photos. checkout and transition each run in one transaction, so a thrown
 * RuntimeException undoes their database writes. CRM feed, loyalty accrual and MMS are wrapped so
 * that their failures are only logged. transition reads and returns orders through detail, which
 * loads the items and enforces ownership unless the caller is admin.
 */
package com.valdavia.mall.order;

import com.valdavia.mall.admin.AuditService;
import com.valdavia.mall.cart.MallCartItem;
import com.valdavia.mall.cart.mapper.CartMapper;
import com.valdavia.mall.gateway.SmsSender;
import com.valdavia.mall.gateway.TaxCalculator;
import com.valdavia.mall.integration.CrmClient;
import com.valdavia.mall.loyalty.LoyaltyService;
import com.valdavia.mall.order.mapper.OrderMapper;
import com.valdavia.mall.product.mapper.ProductMapper;
import com.valdavia.mall.promotion.MallCoupon;
import com.valdavia.mall.promotion.PromotionController;
import com.valdavia.mall.promotion.mapper.PromotionMapper;
import com.valdavia.mall.realtime.OrderNotifier;
import com.valdavia.mall.schedule.ScheduleService;
import com.valdavia.mall.zone.MallDeliveryArea;
import com.valdavia.mall.zone.mapper.ZoneMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class OrderService {

    private final OrderMapper orderMapper;
    private final CartMapper cartMapper;
    private final ProductMapper productMapper;
    private final CrmClient crmClient;
    private final AuditService auditService;
    private final OrderNotifier orderNotifier;
    private final SmsSender smsSender;
    private final LoyaltyService loyaltyService;
    private final PromotionMapper promotionMapper;
    /**
     * Coupon checks reuse the controller's validate method and read its data map for the keys
     * valid, reason and discountAmount.
     */
    private final PromotionController promotionController;
    /**
     * Gives a multiplier per store and date; checkout charges total times the multiplier minus one
     * as surge.
     */
    private final ScheduleService scheduleService;
    private final ZoneMapper zoneMapper;
    /**
     * Returns a map whose taxAmount entry checkout casts to BigDecimal.
     */
    private final TaxCalculator taxCalculator;

    /** 허용된 상태 전이 */
    private static final Map<String, Set<String>> TRANSITIONS = Map.of(
        "PENDING",   Set.of("PAID", "CANCELLED"),
        "PAID",      Set.of("PREPARING", "CANCELLED", "REFUNDED"),
        "PREPARING", Set.of("SHIPPED", "CANCELLED"),
        "SHIPPED",   Set.of("DELIVERED"),
        "DELIVERED", Set.of("CONFIRMED", "REFUNDED"),
        "CONFIRMED", Set.of("REFUNDED")
    );

    public List<MallOrder> myOrders(String owner, String status) {
        return orderMapper.findByOwner(owner, status);
    }

    public MallOrder detail(Long id, String owner, boolean admin) {
        MallOrder o = orderMapper.findById(id);
        // A missing order fails before the owner check, so an unknown id gives 404 rather than
        // 403.
        if (o == null) throw new RuntimeException("ERR-ORD-404: 주문을 찾을 수 없습니다");
        if (!admin && !o.getOwner().equals(owner))
            throw new RuntimeException("ERR-ORD-403: 본인 주문만 조회할 수 있습니다");
        // Items are loaded separately, since findById alone returns no items; the PAID branch of
        // transition depends on them.
        o.setItems(orderMapper.findItems(id));
        return o;
    }

    /**
     * 장바구니 → 주문 생성 (쿠폰·예약배송 정보 반영).
     */
    @Transactional
    public MallOrder checkout(String owner, CheckoutRequest req) {
        List<MallCartItem> cart = cartMapper.findByOwner(owner);
        // An empty cart is rejected before anything is written.
        if (cart.isEmpty()) {
            throw new RuntimeException("ERR-ORD-400: 장바구니가 비어 있습니다");
        }

        MallOrder order = new MallOrder();
        order.setOrderNo(generateOrderNo());
        order.setOwner(owner);
        order.setStoreId(req.storeId());
        // A null type defaults to DELIVERY; any other value is uppercased but not checked against
        // a list.
        order.setFulfillmentType(req.fulfillmentType() == null ? "DELIVERY" : req.fulfillmentType().toUpperCase());
        order.setStatus("PENDING");
        order.setReceiverName(req.receiverName());
        order.setReceiverPhone(req.receiverPhone());
        order.setAddress(req.address());
        order.setDeliveryZip(req.deliveryZip());
        order.setScheduledDate(req.scheduledDate());
        order.setSlotId(req.slotId());
        order.setSlotLabel(req.slotLabel());
        order.setCardMessage(req.cardMessage());
        order.setMemo(req.memo());
        order.setCouponId(req.couponId());

        BigDecimal total = BigDecimal.ZERO;
        List<MallOrderItem> items = new ArrayList<>();
        for (MallCartItem ci : cart) {
            // A null price or quantity counts as zero, so that line adds nothing; price 12.50 with
            // quantity 3 gives a line of 37.50.
            BigDecimal unit = ci.getUnitPrice() == null ? BigDecimal.ZERO : ci.getUnitPrice();
            int qty = ci.getQuantity() == null ? 0 : ci.getQuantity();
            BigDecimal line = unit.multiply(BigDecimal.valueOf(qty));
            MallOrderItem it = new MallOrderItem();
            it.setProductId(ci.getProductId());
            it.setOptionId(ci.getOptionId());
            it.setSizeCode(ci.getSizeCode());
            it.setProductName(ci.getProductName());
            it.setOptionLabel(ci.getOptionLabel());
            it.setUnitPrice(unit);
            it.setQuantity(qty);
            it.setLineAmount(line);
            items.add(it);
            total = total.add(line);
        }

        // 할인·할증·세금은 서버가 계산 (쿠폰 검증, 휴일 배율, 배송지 세율) — 요청의 금액은 쓰지 않는다
        BigDecimal discount = BigDecimal.ZERO;
        if (req.couponId() != null) {
            MallCoupon coupon = promotionMapper.findCouponById(req.couponId());
            // If the id matches no coupon, a null code is validated and the valid flag decides; an
            // invalid result aborts with the reason in the message.
            Map<String, Object> v = promotionController.validate(new PromotionController.ValidateRequest(
                    coupon == null ? null : coupon.getCode(), total)).getData();
            if (!Boolean.TRUE.equals(v.get("valid")))
                throw new RuntimeException("ERR-ORD-400: 쿠폰을 사용할 수 없습니다 (" + v.get("reason") + ")");
            // The discount is used as returned, with no rounding or cap applied here.
            discount = (BigDecimal) v.get("discountAmount");
        }
        // Surge is the pre-discount total times the multiplier minus one, at two decimals,
        // half-up: total 100.00 at 1.20 gives 20.00, and a multiplier of 1 gives 0.00.
        BigDecimal surge = total.multiply(scheduleService.surgeMultiplier(req.storeId(), req.scheduledDate())
                .subtract(BigDecimal.ONE)).setScale(2, RoundingMode.HALF_UP);
        // An unknown zip finds no area, so the calculator receives a null state.
        MallDeliveryArea area = zoneMapper.findAreaByZip(req.deliveryZip());
        // The tax base is total minus discount plus surge: 100.00 minus 10.00 plus 20.00 gives
        // 110.00.
        BigDecimal tax = (BigDecimal) taxCalculator.calculate(total.subtract(discount).add(surge), req.deliveryZip(),
                area == null ? null : area.getState()).get("taxAmount");

        order.setTotalAmount(total);
        order.setDiscountAmount(discount);
        order.setTaxAmount(tax);
        order.setSurgeAmount(surge);
        // Continuing with tax 8.80, pay is 100.00 − 10.00 + 8.80 + 20.00 = 118.80; a discount
        // larger than all the rest yields 0.
        order.setPayAmount(total.subtract(discount).add(tax).add(surge).max(BigDecimal.ZERO));

        // The order row goes in first because each item copies order.getId(), which the insert
        // must have filled.
        orderMapper.insert(order);
        for (MallOrderItem it : items) {
            it.setOrderId(order.getId());
            orderMapper.insertItem(it);
        }
        // 같은 장바구니의 동시 주문은 하나만 비울 수 있다 — 나머지는 롤백
        if (cartMapper.clear(owner) == 0) throw new RuntimeException("ERR-ORD-409: 장바구니가 이미 주문되었습니다");

        // Audit, item attachment and the broadcast come after the cart clear, so a losing
        // concurrent checkout neither logs nor notifies.
        auditService.log(owner, "ORDER_CREATE", order.getOrderNo(), "amount=" + order.getPayAmount());
        order.setItems(items);
        orderNotifier.broadcastNewOrder(order);
        return order;
    }

    /** 주문 상태 전이 — PAID 시 판매량 반영 + CRM 주문 피드 + 포인트 적립 */
    @Transactional
    public MallOrder transition(Long id, String owner, boolean admin, String to) {
        // detail applies the 404 and owner checks and loads the items the PAID branch needs.
        MallOrder o = detail(id, owner, admin);
        String from = o.getStatus();
        // The target is rejected if blank and then uppercased, so paid and PAID match.
        if (to == null || to.isBlank()) {
            throw new IllegalArgumentException("ERR-ORD-400: 대상 상태 필수");
        }
        to = to.toUpperCase();

        // States absent from the table, such as CANCELLED and REFUNDED, map to an empty set and
        // accept no target; PAID to SHIPPED fails because PAID allows only PREPARING, CANCELLED or
        // REFUNDED.
        Set<String> allowed = TRANSITIONS.getOrDefault(from, Set.of());
        if (!allowed.contains(to)) {
            throw new RuntimeException("ERR-ORD-409: 허용되지 않은 상태 전이 " + from + " -> " + to);
        }
        // 고객은 본인 주문에 대해 CANCELLED/CONFIRMED 만 가능. 그 외 전이는 관리자만.
        if (!admin && !(to.equals("CANCELLED") || to.equals("CONFIRMED"))) {
            // Because the table check runs first, an illegal jump gives 409 while a legal but
            // admin-only one gives 403; a customer can cancel from PENDING, PAID or PREPARING and
            // confirm only from DELIVERED.
            throw new RuntimeException("ERR-ORD-403: 해당 상태 전이 권한 없음");
        }

        // The update is conditioned on the status read earlier; zero rows means it has changed,
        // and the throw rolls back before any side effects.
        if (orderMapper.updateStatus(id, to, from) == 0)
            throw new RuntimeException("ERR-ORD-409: 다른 요청이 먼저 상태를 바꿨습니다 (" + from + ")");

        // 결제 확정 — 판매량 반영 + CRM 주문 피드
        if ("PAID".equals(to)) {
            // Each item raises its product's sales by its quantity.
            for (MallOrderItem it : o.getItems()) {
                productMapper.incSales(it.getProductId(), it.getQuantity());
            }
            // CRM and loyalty failures are caught and logged, so the status change and sales
            // increments still commit.
            feedCrm(o);
            // 포인트 자동 적립 (실패해도 상태 전이는 유지)
            try {
                int earned = loyaltyService.accrueForOrder(o.getOwner(), o.getOrderNo(), o.getPayAmount());
                if (earned > 0) auditService.log(o.getOwner(), "LOYALTY_POINT_EARN",
                        o.getOrderNo(), "points=" + earned);
            } catch (Exception e) {
                log.warn("포인트 적립 실패(무시): {}", e.getMessage());
            }
        }

        // Admin changes are attributed to AuditService.currentActor(), customer changes to the
        // passed owner name.
        auditService.log(admin ? AuditService.currentActor() : owner, "ORDER_STATUS",
                o.getOrderNo(), from + " -> " + to);

        // Reloads so the returned and broadcast order carry the new status and the items.
        MallOrder updated = detail(id, owner, admin);
        // 실시간 알림: 주문 상태 변경 push
        orderNotifier.broadcastStatus(updated);
        return updated;
    }

    /**
     * 상품 증빙 사진 첨부 + 수신자에게 MMS 발송.
     * MMS 발송 실패 시에도 사진 URL 은 저장됨.
     */
    @Transactional
    public MallOrder attachProofPhoto(Long id, String photoUrl, String actor) {
        MallOrder o = orderMapper.findById(id);
        if (o == null) throw new RuntimeException("ERR-ORD-404: 주문을 찾을 수 없습니다");
        // The URL is stored before messaging, so a caught MMS failure leaves it in place.
        orderMapper.setProofPhoto(id, photoUrl);
        try {
            // No MMS goes out without both a receiver phone and a URL; the audit entry below is
            // written either way.
            if (o.getReceiverPhone() != null && photoUrl != null) {
                smsSender.sendMms(o.getReceiverPhone(),
                        "Your bouquet for order " + o.getOrderNo() +
                        " is ready — here's a photo of today's arrangement!",
                        photoUrl);
            }
        } catch (Exception e) {
            log.warn("Proof MMS 발송 실패(무시): {}", e.getMessage());
        }
        auditService.log(actor, "ORDER_PROOF_PHOTO", o.getOrderNo(), "mms-sent");
        // A fresh read is returned, without items attached.
        return orderMapper.findById(id);
    }

    /** 배송 증빙(POD) 사진 등록 */
    @Transactional
    public MallOrder attachPodPhoto(Long id, String photoUrl, String actor) {
        MallOrder o = orderMapper.findById(id);
        if (o == null) throw new RuntimeException("ERR-ORD-404: 주문을 찾을 수 없습니다");
        // Unlike attachProofPhoto, this stores the URL through setPodPhoto and sends no message.
        orderMapper.setPodPhoto(id, photoUrl);
        auditService.log(actor, "ORDER_POD_PHOTO", o.getOrderNo(), "pod-attached");
        return orderMapper.findById(id);
    }

    private void feedCrm(MallOrder o) {
        try {
            // LinkedHashMap keeps the payload keys in insertion order.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("customerKey", o.getOwner());
            payload.put("orderNo", o.getOrderNo());
            payload.put("amount", o.getPayAmount());
            payload.put("source", "MALL");
            // Called only from the PAID branch of transition; the owner name serves as the
            // customer key.
            crmClient.upsertCustomer(payload);
        } catch (Exception e) {
            log.warn("CRM 주문 피드 실패(무시): {}", e.getMessage());
        }
    }

    /** 같은 초에 들어온 주문끼리 번호가 겹치지 않도록 뒤 세 자리는 순번 */
    private static final AtomicInteger ORDER_SEQ = new AtomicInteger();

    /**
     * Builds ORD, then a 14-digit yyyyMMddHHmmss timestamp and a three-digit suffix, 20 characters
     * in all. floorMod keeps the suffix in 0..999 even after the int counter wraps negative:
     * counter 1234 gives 234, and −1 gives 999. The counter is static, so suffixes within one
     * second differ for up to 1000 calls.
     */
    private String generateOrderNo() {
        return "ORD" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%03d", Math.floorMod(ORDER_SEQ.getAndIncrement(), 1000));
    }

    /**
     * Bound from the checkout JSON body; storeId and scheduledDate feed the surge, deliveryZip the
     * area and tax lookup, couponId the coupon check, and the other fields are copied onto the
     * order.
     */
    public record CheckoutRequest(
            Long storeId,
            String fulfillmentType,
            String receiverName,
            String receiverPhone,
            String address,
            String deliveryZip,
            LocalDate scheduledDate,
            Long slotId,
            String slotLabel,
            String cardMessage,
            String memo,
            Long couponId,
            // 아래 세 금액은 받기만 하고 쓰지 않는다 — checkout 이 서버에서 계산
            BigDecimal discountAmount,
            BigDecimal taxAmount,
            BigDecimal surgeAmount
    ) {}
}
