package com.valdavia.mall.realtime;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 관리자(매장) 단말용 주문 실시간 WebSocket 핸들러 = 브로드캐스트 허브.
 * 메모리 내 세션 집합(연결 종료 시 제거).
 */
@Slf4j
@Component
public class OrderWebSocketHandler extends TextWebSocketHandler {

    // ★ 스레드 안전 집합 — 동시 접속/이탈에도 ConcurrentModification 없음
    private final Set<WebSocketSession> sessions = ConcurrentHashMap.newKeySet();

    /**
     * Sessions live only in memory, so they are lost on restart and are not shared between
     * instances.
     */
    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        sessions.add(session);
        log.debug("Mall WS 연결: {} (총 {})", session.getId(), sessions.size());
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        sessions.remove(session);
    }

    /** 모든 활성 세션에 전송. 닫힌 세션은 건너뛴다. */
    public void broadcast(String json) {
        TextMessage msg = new TextMessage(json);
        // Iterating a concurrent key set is weakly consistent, so sessions added or removed
        // mid-loop may or may not receive this message.
        for (WebSocketSession s : sessions) {
            try {
                // 한 세션에 동시 전송은 허용되지 않으므로 세션 단위로 직렬화
                synchronized (s) { if (s.isOpen()) s.sendMessage(msg); }
            } catch (Exception e) {
                // ★ 한 세션 실패가 전체 브로드캐스트를 막지 않음
                log.warn("Mall WS 전송 실패(무시): {}", e.getMessage());
            }
        }
    }
}
