/*
 * Maps product endpoints straight onto ProductService and wraps each result in ApiResponse. No
 * check is made here, so access to the write endpoints depends on the security configuration.
 */
package com.valdavia.mall.product;

import com.valdavia.mall.common.ApiResponse;

import java.math.BigDecimal;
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

/** 상품 조회(공개) / 등록·수정·삭제(ADMIN, MANAGER — SecurityConfig). */
@RestController
@RequestMapping("/api/mall/product")
@RequiredArgsConstructor
public class ProductController {

    private final ProductService service;

    /**
     * Every filter is optional and passed as null when absent. page starts at 0 and size defaults
     * to 20, so page=1&size=2 returns the third and fourth matches in the chosen order.
     */
    @GetMapping
    public ApiResponse<Map<String, Object>> search(@RequestParam(required = false) Long categoryId,
                                                   @RequestParam(required = false) String keyword,
                                                   @RequestParam(required = false) String status,
                                                   @RequestParam(required = false) String occasion,
                                                   @RequestParam(required = false) String flowerType,
                                                   @RequestParam(required = false) BigDecimal maxPrice,
                                                   @RequestParam(required = false) String sort,
                                                   @RequestParam(defaultValue = "0") int page,
                                                   @RequestParam(defaultValue = "20") int size) {
        // The result is a map; CatalogTest reads its items and total keys.
        return ApiResponse.ok(service.search(categoryId, keyword, status, occasion, flowerType, maxPrice, sort, page, size));
    }

    @GetMapping("/{id}")
    public ApiResponse<MallProduct> detail(@PathVariable Long id) {
        return ApiResponse.ok(service.detail(id));
    }

    @PostMapping
    public ApiResponse<MallProduct> create(@RequestBody MallProduct p) {
        return ApiResponse.ok(service.create(p));
    }

    /**
     * Body fields go to the service as one MallProduct. CatalogTest shows that fields left out of
     * the body keep their values and that a sent image list replaces the old one.
     */
    @PutMapping("/{id}")
    public ApiResponse<MallProduct> update(@PathVariable Long id, @RequestBody MallProduct p) {
        return ApiResponse.ok(service.update(id, p));
    }

    @PutMapping("/{id}/status")
    public ApiResponse<Void> updateStatus(@PathVariable Long id, @RequestBody Map<String, String> req) {
        // Reads only the status key; if it is absent, null is passed.
        service.updateStatus(id, req.get("status"));
        return ApiResponse.ok(null);
    }

    @DeleteMapping("/{id}")
    public ApiResponse<Void> delete(@PathVariable Long id) {
        // Like the status change, delete returns an OK envelope with null data.
        service.delete(id);
        return ApiResponse.ok(null);
    }
}
