/*
 * Calls the CRM service over HTTP and returns each JSON object reply as a map. Both public
 * operations go through exchange, which waits for the reply and passes it through
 * ItsmSecuritySanitizer.clean. If anything throws, including an error status, exchange logs a
 * warning and returns an empty map, so callers must read an empty map as "no data or failed".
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

@Slf4j
@Component
@RequiredArgsConstructor
public class CrmClient {

    /**
     * Base URL of the CRM service; falls back to localhost port 8004 when the property is unset.
     */
    @Value("${guardia.crm-url:http://localhost:8004}")
    private String crmUrl;

    private final WebClient.Builder webClientBuilder;

    public Map<String, Object> call(String path, HttpMethod method, Object body) {
        return exchange(path, method, body);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> exchange(String path, HttpMethod method, Object body, Object... uriVariables) {
        try {
            // A new WebClient is built from the injected builder on every call, and uriVariables
            // fill the path template, so getCustomerInsight with key C-9 requests
            // /api/crm/customers/C-9/insight.
            WebClient.RequestBodySpec spec = webClientBuilder.baseUrl(crmUrl).build()
                    .method(method).uri(path, uriVariables);
            // A body is attached only when one is given and the method is not GET.
            WebClient.RequestHeadersSpec<?> request = (body != null && method != HttpMethod.GET)
                    ? spec.bodyValue(body) : spec;
            // block() makes the call synchronous; an empty reply body yields null, which the next
            // line turns into an empty map.
            Map<String, Object> result = request.retrieve().bodyToMono(Map.class)
                    .map(m -> (Map<String, Object>) m).block();
            if (result == null) return Collections.emptyMap();
            // CRM 응답은 돌려주기 전에 정제
            return (Map<String, Object>) ItsmSecuritySanitizer.clean(result);
        } catch (Exception e) {
            log.warn("CRM 연동 일시 실패 [{} {}]: {}", method, path, e.getMessage());
            return Collections.emptyMap();
        }
    }

    public Map<String, Object> upsertCustomer(Map<String, Object> customer) {
        // call passes no URI variables, so its path is used as given.
        return call("/api/crm/customers/upsert", HttpMethod.POST, customer); }

    public Map<String, Object> getCustomerInsight(String customerKey) {
        return exchange("/api/crm/customers/{customerKey}/insight", HttpMethod.GET, null, customerKey); }
}
