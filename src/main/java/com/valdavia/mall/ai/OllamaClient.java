/*
 * Sends one non-streaming prompt to Ollama's /api/generate endpoint and returns the trimmed
 * "response" field. The endpoint address and model name come from properties, with local defaults.
 * Every failure path returns "", which MallAiService checks with isBlank before using its
 * fallback. The call blocks the calling thread for up to 30 seconds.
 */
package com.valdavia.mall.ai;

import java.time.Duration;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

@Slf4j
@Component
public class OllamaClient {

    private final WebClient.Builder builder;
    private final String ollamaUrl;
    private final String model;

    public OllamaClient(WebClient.Builder builder,
                        @Value("${guardia.ollama-url:http://localhost:11434}") String ollamaUrl,
                        @Value("${guardia.ollama-text-model:llama3}") String model) {
        this.builder = builder; this.ollamaUrl = ollamaUrl; this.model = model;
    }

    /** 실패하거나 응답이 없으면 "" 반환 — 호출자는 하드코딩 폴백으로 떨어진다. */
    public String generate(String prompt) {
        try {
            // With "stream" false, Ollama answers with a single JSON object instead of a sequence
            // of partial chunks.
            Map<String,Object> body = Map.of("model", model, "prompt", prompt, "stream", false);
            @SuppressWarnings("unchecked")
            Map<String,Object> res = builder.baseUrl(ollamaUrl).build().post()
                    .uri("/api/generate")
                    .bodyValue(body)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .timeout(Duration.ofSeconds(30))
                    .map(m -> (Map<String,Object>) m)
                    .block();
            // An empty response body makes block return null.
            if (res == null) return "";
            Object r = res.get("response");
            return r == null ? "" : String.valueOf(r).trim();
        } catch (Exception e) {
            log.warn("Ollama 일시 불가 — Java 폴백 사용: {}", e.getMessage());
            return "";   // 폴백은 호출자가
        }
    }
}
