/*
 * Talks to the ITSM service to open and read service requests (SRs). createSr builds a fixed
 * payload and posts it through call, and both call and getSr go through exchange. exchange waits
 * for the reply, runs it through ItsmSecuritySanitizer.clean, and returns an empty map on any
 * exception. Because failures show up only as empty maps, createSr reports them as a null id.
 */
package com.valdavia.mall.integration;

import java.util.Collections;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * ITSM 연동 클라이언트. SR 생성 및 조회.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ItsmClient {

    /**
     * ITSM base URL, defaulting to localhost port 9001.
     */
    @Value("${guardia.itsm-url:http://localhost:9001}")
    private String itsmUrl;

    private final WebClient.Builder webClientBuilder;

    private WebClient client() {
        // Builds a fresh WebClient from the shared builder on each request.
        return webClientBuilder.baseUrl(itsmUrl).build();
    }

    /** 범용 호출 — 시도형(탄력): 실패 시 빈 Map (쇼핑몰 핵심 동작은 차단하지 않음) */
    public Map<String, Object> call(String path, HttpMethod method, Object body) {
        return exchange(path, method, body);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> exchange(String path, HttpMethod method, Object body, Object... uriVariables) {
        try {
            WebClient.RequestBodySpec spec = client().method(method).uri(path, uriVariables);
            WebClient.RequestHeadersSpec<?> request = (body != null && method != HttpMethod.GET)
                    ? spec.bodyValue(body) : spec;
            Map<String, Object> result = request.retrieve().bodyToMono(Map.class)
                    .map(m -> (Map<String, Object>) m).block();
            if (result == null) return Collections.emptyMap();
            // 응답 정제 — 하류 소스(ITSM)의 응답도 그대로 넘기지 않는다
            return (Map<String, Object>) ItsmSecuritySanitizer.clean(result);
        } catch (Exception e) {
            log.warn("ITSM 연동 일시 실패 [{} {}]: {}", method, path, e.getMessage());
            return Collections.emptyMap();
        }
    }

    public String createSr(String title, String content, String priority) {
        // Map.of rejects null values, so title and content must not be null. A null there throws
        // here, before any request is made and outside exchange's catch. A null priority becomes
        // MEDIUM, and source is always MALL.
        Map<String, Object> payload = Map.of(
                "title", title, "content", content,
                "priority", priority == null ? "MEDIUM" : priority,
                "source", "MALL");
        Map<String, Object> result = call("/api/tasks", HttpMethod.POST, payload);
        // Prefers sr_id and falls back to id: a reply {sr_id: SR-7, id: 12} gives SR-7, {id: 12}
        // gives 12, and the empty map from a failed call gives null.
        Object id = result.getOrDefault("sr_id", result.get("id"));
        return id != null ? String.valueOf(id) : null;
    }

    public Map<String, Object> getSr(String srId) {
        // srId fills the {srId} template variable of the task path.
        return exchange("/api/tasks/{srId}", HttpMethod.GET, null, srId);
    }
}
