/*
 * Manages the signed-in user's cart, with most mapper calls taking auth.getName() as the owner so
 * they act on the caller's rows. Listing computes the total on the fly from the rows the mapper
 * returns. Adding merges into an existing row for the same product and option instead of inserting
 * a second one. Update and delete pass both the item id and the owner to the mapper.
 */
package com.valdavia.mall.cart;

import com.valdavia.mall.cart.mapper.CartMapper;
import com.valdavia.mall.common.ApiResponse;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 장바구니 (회원 전용).
 *
 * <p>GET /api/mall/cart — 내 장바구니
 * <br>POST /api/mall/cart — 상품 추가 (같은 (productId, optionId) 있으면 qty 합산)
 * <br>PUT /api/mall/cart/{id} — qty 변경
 * <br>DELETE /api/mall/cart/{id} — 항목 삭제
 * <br>DELETE /api/mall/cart — 전체 비우기
 */
@RestController
@RequestMapping("/api/mall/cart")
@RequiredArgsConstructor
public class CartController {

    private final CartMapper mapper;

    @GetMapping
    public ApiResponse<Map<String, Object>> list(Authentication auth) {
        List<MallCartItem> items = mapper.findByOwner(auth.getName());
        // Null prices or quantities count as zero, so a row with unitPrice 12.50 and quantity 3
        // adds 37.50, while a row missing either value adds nothing.
        BigDecimal total = items.stream()
                .map(i -> (i.getUnitPrice() == null ? BigDecimal.ZERO : i.getUnitPrice())
                        .multiply(BigDecimal.valueOf(i.getQuantity() == null ? 0 : i.getQuantity())))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", items);
        out.put("itemCount", items.size());
        out.put("totalAmount", total);
        return ApiResponse.ok(out);
    }

    @PostMapping
    public ApiResponse<MallCartItem> add(@RequestBody MallCartItem item, Authentication auth) {
        item.setOwner(auth.getName());
        // A missing, zero or negative quantity is raised to 1 before merging, so posting quantity
        // 0 still adds one unit.
        if (item.getQuantity() == null || item.getQuantity() < 1) item.setQuantity(1);
        MallCartItem existing = mapper.findExisting(auth.getName(), item.getProductId(), item.getOptionId());
        if (existing != null) {
            // Merging sums the quantities, so an existing 2 plus a requested 3 becomes 5. The
            // reply is re-read by id so it shows the stored row.
            int newQty = existing.getQuantity() + item.getQuantity();
            mapper.updateQty(existing.getId(), auth.getName(), newQty);
            return ApiResponse.ok(mapper.findById(existing.getId()));
        }
        mapper.insert(item);
        // On the insert path the request object itself is returned, so a generated id or display
        // fields appear only if the mapper writes them into it.
        return ApiResponse.ok(item);
    }

    @PutMapping("/{id}")
    public ApiResponse<MallCartItem> updateQty(@PathVariable Long id,
                                                 @RequestBody Map<String, Integer> req,
                                                 Authentication auth) {
        // A body without quantity defaults to 1. A quantity below 1 is rejected here rather than
        // raised to 1 as add does.
        int qty = req.getOrDefault("quantity", 1);
        if (qty < 1) throw new IllegalArgumentException("ERR-CART-400: 수량은 1 이상");
        mapper.updateQty(id, auth.getName(), qty);
        // findOwned returns null when the id is not among the caller's rows, and the response then
        // carries no item.
        return ApiResponse.ok(findOwned(id, auth.getName()));
    }

    /**
     * Scans the owner's whole cart instead of looking up by id, which limits the result to the
     * caller's own items.
     */
    private MallCartItem findOwned(Long id, String owner) {
        return mapper.findByOwner(owner).stream()
                .filter(i -> id.equals(i.getId()))
                .findFirst()
                .orElse(null);
    }

    @DeleteMapping("/{id}")
    public ApiResponse<Void> remove(@PathVariable Long id, Authentication auth) {
        mapper.delete(id, auth.getName());
        return ApiResponse.ok(null);
    }

    @DeleteMapping
    public ApiResponse<Void> clear(Authentication auth) {
        mapper.clear(auth.getName());
        return ApiResponse.ok(null);
    }
}
