/*
 * Registers OrderWebSocketHandler as the WebSocket endpoint at /ws/mall/orders and accepts
 * handshakes from any origin.
 */
package com.valdavia.mall.config;

import com.valdavia.mall.realtime.OrderWebSocketHandler;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
@RequiredArgsConstructor
public class WebSocketConfig implements WebSocketConfigurer {

  private final OrderWebSocketHandler orderWebSocketHandler;

  @Override
  public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
    registry.addHandler(orderWebSocketHandler, "/ws/mall/orders")
            .setAllowedOrigins("*");
  }
}
