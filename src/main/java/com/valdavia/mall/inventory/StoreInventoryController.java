/*
 * REST endpoints, open only to the ADMIN or MANAGER roles, for per-store product availability and
 * on-hand stock. They are backed by StoreInventoryMapper and keyed by the pair of store id and
 * product id. Each write goes to the mapper first and then re-reads the row with findOne, so the
 * response shows the stored state. Only the availability toggle writes an audit entry, and toggle
 * and upsert both pass the authenticated user's name to the mapper.
 */
package com.valdavia.mall.inventory;

import com.valdavia.mall.admin.AuditService;
import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.inventory.mapper.StoreInventoryMapper;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 매장별 재고 / 메뉴 출시 관리
 *  - 매장마다 어떤 상품을 판매할지 ON/OFF
 *  - 매장 재고(on-hand) 관리
 */
@RestController
@RequestMapping("/api/mall/store-inventory")
@RequiredArgsConstructor
@PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
public class StoreInventoryController {

    private final StoreInventoryMapper mapper;
    private final AuditService auditService;

    @GetMapping("/store/{storeId}")
    public ApiResponse<List<MallStoreInventory>> byStore(@PathVariable Long storeId) {
        return ApiResponse.ok(mapper.findByStore(storeId));
    }

    /**
     * 메뉴 출시 ON/OFF 토글 — DB 갱신 후 감사 로그 기록
     */
    @PutMapping("/store/{storeId}/product/{productId}/toggle")
    public ApiResponse<MallStoreInventory> toggle(@PathVariable Long storeId,
                                                   @PathVariable Long productId,
                                                   @RequestBody Map<String, Boolean> req,
                                                   Authentication auth) {
        // A body without available turns the product ON, so an empty JSON object re-enables it.
        boolean available = req.getOrDefault("available", true);
        mapper.setAvailable(storeId, productId, available, auth.getName());
        // The audit entry is written only after the update, naming the target as, for example,
        // store=3,product=12 with detail ON or OFF.
        auditService.log(auth.getName(), "STORE_INV_TOGGLE",
                "store=" + storeId + ",product=" + productId, available ? "ON" : "OFF");
        return ApiResponse.ok(mapper.findOne(storeId, productId));
    }

    /** 매장 재고 on-hand 조정 */
    @PutMapping("/store/{storeId}/product/{productId}/adjust")
    public ApiResponse<MallStoreInventory> adjust(@PathVariable Long storeId,
                                                   @PathVariable Long productId,
                                                   @RequestBody Map<String, Integer> req) {
        // A body without delta adjusts by 0, and this path writes no audit entry.
        mapper.adjustOnHand(storeId, productId, req.getOrDefault("delta", 0));
        return ApiResponse.ok(mapper.findOne(storeId, productId));
    }

    /** 매장 상품 재고 등록/갱신 */
    @PostMapping("/upsert")
    public ApiResponse<MallStoreInventory> upsert(@RequestBody MallStoreInventory si, Authentication auth) {
        // Any updatedBy sent in the body is replaced with the authenticated user's name, so
        // clients cannot choose it.
        si.setUpdatedBy(auth.getName());
        mapper.upsert(si);
        // The row is read back by the store and product ids carried in the body, so both must be
        // present for the response to find it.
        return ApiResponse.ok(mapper.findOne(si.getStoreId(), si.getProductId()));
    }
}
