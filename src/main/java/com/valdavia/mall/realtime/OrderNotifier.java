/*
 * Turns a MallOrder into a flat JSON event and hands it to OrderWebSocketHandler, which broadcasts
 * it to every connected session. Both public methods share the one emit path and differ only by
 * the event name, so new-order and status-change messages have the same payload shape.
 */
package com.valdavia.mall.realtime;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdavia.mall.order.MallOrder;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 주문 이벤트를 매장(관리자) 단말로 푸시한다. 푸시 실패는 로그만 남기고 호출자에게 전파하지 않는다.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OrderNotifier {

    private final OrderWebSocketHandler handler;
    private final ObjectMapper objectMapper;

    /** 새 주문 접수. */
    public void broadcastNewOrder(MallOrder o) { emit("ORDER_NEW", o); }

    /** 주문 상태 변경. */
    public void broadcastStatus(MallOrder o) { emit("ORDER_STATUS", o); }

    /**
     * Any exception raised here is caught and logged, so callers never see a push failure. That
     * covers a null order, a Jackson serialization error or an error thrown by the broadcast call.
     */
    private void emit(String event, MallOrder o) {
        try {
            // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are
            // put below.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("event", event);
            payload.put("orderNo", o.getOrderNo());
            payload.put("storeId", o.getStoreId());
            payload.put("status", o.getStatus());
            payload.put("fulfillmentType", o.getFulfillmentType());
            payload.put("scheduledDate", o.getScheduledDate());
            payload.put("slotLabel", o.getSlotLabel());
            payload.put("payAmount", o.getPayAmount());
            payload.put("receiverName", o.getReceiverName());
            handler.broadcast(objectMapper.writeValueAsString(payload));
        } catch (Exception e) {
            // ★ 푸시 실패는 로그만 남기고 삼킴 — 주문 흐름은 중단하지 않음
            log.warn("주문 이벤트 발행 실패(무시): {}", e.getMessage());
        }
    }
}
