package com.valdavia.mall.order;

import com.valdavia.mall.admin.AuditService;
import com.valdavia.mall.cart.MallCartItem;
import com.valdavia.mall.cart.mapper.CartMapper;
import com.valdavia.mall.gateway.SmsSender;
import com.valdavia.mall.integration.CrmClient;
import com.valdavia.mall.loyalty.LoyaltyService;
import com.valdavia.mall.order.mapper.OrderMapper;
import com.valdavia.mall.product.mapper.ProductMapper;
import com.valdavia.mall.realtime.OrderNotifier;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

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
        if (o == null) throw new RuntimeException("ERR-ORD-404: 주문을 찾을 수 없습니다");
        if (!admin && !o.getOwner().equals(owner))
            throw new RuntimeException("ERR-ORD-403: 본인 주문만 조회할 수 있습니다");
        o.setItems(orderMapper.findItems(id));
        return o;
    }

    /**
     * 장바구니 → 주문 생성 (쿠폰·예약배송 정보 반영).
     */
    @Transactional
    public MallOrder checkout(String owner, CheckoutRequest req) {
        List<MallCartItem> cart = cartMapper.findByOwner(owner);
        if (cart.isEmpty()) {
            throw new RuntimeException("ERR-ORD-400: 장바구니가 비어 있습니다");
        }

        MallOrder order = new MallOrder();
        order.setOrderNo(generateOrderNo());
        order.setOwner(owner);
        order.setStoreId(req.storeId());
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

        BigDecimal discount = req.discountAmount() == null ? BigDecimal.ZERO : req.discountAmount();
        BigDecimal tax   = req.taxAmount()   == null ? BigDecimal.ZERO : req.taxAmount();
        BigDecimal surge = req.surgeAmount() == null ? BigDecimal.ZERO : req.surgeAmount();

        order.setTotalAmount(total);
        order.setDiscountAmount(discount);
        order.setTaxAmount(tax);
        order.setSurgeAmount(surge);
        order.setPayAmount(total.subtract(discount).add(tax).add(surge).max(BigDecimal.ZERO));

        orderMapper.insert(order);
        for (MallOrderItem it : items) {
            it.setOrderId(order.getId());
            orderMapper.insertItem(it);
        }
        cartMapper.clear(owner);

        auditService.log(owner, "ORDER_CREATE", order.getOrderNo(), "amount=" + order.getPayAmount());
        order.setItems(items);
        orderNotifier.broadcastNewOrder(order);
        return order;
    }

    /** 주문 상태 전이 — PAID 시 판매량 반영 + CRM 주문 피드 + 포인트 적립 */
    @Transactional
    public MallOrder transition(Long id, String owner, boolean admin, String to) {
        MallOrder o = detail(id, owner, admin);
        String from = o.getStatus();
        if (to == null || to.isBlank()) {
            throw new IllegalArgumentException("ERR-ORD-400: 대상 상태 필수");
        }
        to = to.toUpperCase();

        Set<String> allowed = TRANSITIONS.getOrDefault(from, Set.of());
        if (!allowed.contains(to)) {
            throw new RuntimeException("ERR-ORD-409: 허용되지 않은 상태 전이 " + from + " -> " + to);
        }
        // 고객은 본인 주문에 대해 CANCELLED/CONFIRMED 만 가능. 그 외 전이는 관리자만.
        if (!admin && !(to.equals("CANCELLED") || to.equals("CONFIRMED"))) {
            throw new RuntimeException("ERR-ORD-403: 해당 상태 전이 권한 없음");
        }

        orderMapper.updateStatus(id, to);

        // 결제 확정 — 판매량 반영 + CRM 주문 피드
        if ("PAID".equals(to)) {
            for (MallOrderItem it : o.getItems()) {
                productMapper.incSales(it.getProductId(), it.getQuantity());
            }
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

        auditService.log(admin ? AuditService.currentActor() : owner, "ORDER_STATUS",
                o.getOrderNo(), from + " -> " + to);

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
        orderMapper.setProofPhoto(id, photoUrl);
        try {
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
        return orderMapper.findById(id);
    }

    /** 배송 증빙(POD) 사진 등록 */
    @Transactional
    public MallOrder attachPodPhoto(Long id, String photoUrl, String actor) {
        MallOrder o = orderMapper.findById(id);
        if (o == null) throw new RuntimeException("ERR-ORD-404: 주문을 찾을 수 없습니다");
        orderMapper.setPodPhoto(id, photoUrl);
        auditService.log(actor, "ORDER_POD_PHOTO", o.getOrderNo(), "pod-attached");
        return orderMapper.findById(id);
    }

    private void feedCrm(MallOrder o) {
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("customerKey", o.getOwner());
            payload.put("orderNo", o.getOrderNo());
            payload.put("amount", o.getPayAmount());
            payload.put("source", "MALL");
            crmClient.upsertCustomer(payload);
        } catch (Exception e) {
            log.warn("CRM 주문 피드 실패(무시): {}", e.getMessage());
        }
    }

    private String generateOrderNo() {
        return "ORD" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%03d", new Random().nextInt(1000));
    }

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
            BigDecimal discountAmount,
            BigDecimal taxAmount,
            BigDecimal surgeAmount
    ) {}
}
