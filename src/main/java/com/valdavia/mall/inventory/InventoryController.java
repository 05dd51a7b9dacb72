/*
 * REST endpoints, open only to the ADMIN or MANAGER roles, that manage mall inventory records
 * through InventoryMapper and reconcile them with ERP stock. Each write changes a row and then
 * re-reads it with findById, so the response reflects what the database now holds. erpSync looks
 * up the record's SKU, asks ErpClient for its stock, and stores either a SYNCED quantity or a
 * PENDING marker.
 */
package com.valdavia.mall.inventory;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.integration.ErpClient;
import com.valdavia.mall.inventory.mapper.InventoryMapper;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mall Inventory & ERP Integration Controller
 */
@RestController
@RequestMapping("/api/mall/inventory")
@RequiredArgsConstructor
@PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
public class InventoryController {

    private final InventoryMapper mapper;
    private final ErpClient erpClient;

    @GetMapping
    public ApiResponse<List<MallInventory>> list(@RequestParam(required = false) Boolean lowStock) {
        // lowStock is null when the query parameter is absent and is passed to the mapper as is.
        return ApiResponse.ok(mapper.findAll(lowStock));
    }

    @GetMapping("/{id}")
    public ApiResponse<MallInventory> get(@PathVariable Long id) {
        return ApiResponse.ok(mapper.findById(id));
    }

    @PostMapping
    public ApiResponse<MallInventory> create(@RequestBody MallInventory inv) {
        mapper.insert(inv);
        // The read-back uses inv.getId(), so the insert must leave the new id on inv for the
        // response to find the row.
        return ApiResponse.ok(mapper.findById(inv.getId()));
    }

    @PutMapping("/{id}/adjust")
    public ApiResponse<MallInventory> adjust(@PathVariable Long id, @RequestBody Map<String, Integer> req) {
        // A body without delta adjusts by 0.
        mapper.adjust(id, req.getOrDefault("delta", 0));
        return ApiResponse.ok(mapper.findById(id));
    }

    /** ERP 재고 동기화 — ERP REST API 에서 실재고를 가져와 미러 갱신 */
    @PostMapping("/{id}/erp-sync")
    public ApiResponse<MallInventory> erpSync(@PathVariable Long id) {
        MallInventory inv = mapper.findById(id);
        // A missing record stops the sync before any ERP call is made.
        if (inv == null) throw new RuntimeException("ERR-INV-404: 재고 정보 없음");
        Map<String, Object> erp = erpClient.getStock(inv.getSku());
        // onHand is preferred over quantity. Because ErpClient returns an empty map on failure, an
        // unreachable ERP leaves both null and ends in PENDING.
        Object qty = erp.get("onHand");
        if (qty == null) qty = erp.get("quantity");
        if (qty != null) {
            // A numeric quantity is truncated to int, so 7.9 is stored as 7.
            mapper.setErpSync(id, "SYNCED", ((Number) qty).intValue());
        } else {
            // ERP 응답에 수량 없음 (연동 실패 포함) — PENDING 으로 마킹
            mapper.setErpSync(id, "PENDING", null);
        }
        return ApiResponse.ok(mapper.findById(id));
    }
}
