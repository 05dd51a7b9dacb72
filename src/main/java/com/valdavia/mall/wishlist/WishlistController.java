/*
 * Serves the signed-in user's wishlist: list, add and remove calls each take the owner from the
 * authenticated principal's name and pass it, with the path's product id, straight to
 * WishlistMapper. The owner never comes from the request body or path, so a caller can only reach
 * rows under their own name.
 */
package com.valdavia.mall.wishlist;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.wishlist.mapper.WishlistMapper;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 고객 위시리스트 (찜 목록).
 * 로그인한 사용자 본인의 목록만 다룬다.
 */
@RestController
@RequestMapping("/api/mall/wishlist")
@RequiredArgsConstructor
public class WishlistController {

    private final WishlistMapper mapper;

    @GetMapping
    public ApiResponse<List<Map<String, Object>>> list(Authentication auth) {
        // Returns whatever rows the mapper yields as column-name maps; an empty wishlist gives an
        // empty list.
        return ApiResponse.ok(mapper.findByOwner(auth.getName()));
    }

    @PostMapping("/{productId}")
    public ApiResponse<String> add(@PathVariable Long productId, Authentication auth) {
        // The mapper's row count is not inspected, so the reply is "added" whatever the insert
        // affected.
        mapper.add(auth.getName(), productId);
        return ApiResponse.ok("added");
    }

    @DeleteMapping("/{productId}")
    public ApiResponse<String> remove(@PathVariable Long productId, Authentication auth) {
        // Likewise "removed" is returned even when no row matched this owner and product.
        mapper.remove(auth.getName(), productId);
        return ApiResponse.ok("removed");
    }
}
