package com.valdavia.mall.transfer;

import com.valdavia.mall.admin.AuditService;
import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.inventory.mapper.StoreInventoryMapper;
import com.valdavia.mall.transfer.mapper.TransferMapper;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 매장 간 재고 이동
 *
 * POST /api/mall/transfer              — 이동 요청
 * PUT  /api/mall/transfer/{id}/approve — 승인 (재고 즉시 반영)
 * PUT  /api/mall/transfer/{id}/reject  — 거절
 * GET  /api/mall/transfer              — 이동 이력
 * GET  /api/mall/transfer/{id}         — 상세
 */
@RestController
@RequestMapping("/api/mall/transfer")
@RequiredArgsConstructor
@PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
public class TransferController {

    private final TransferMapper         mapper;
    private final StoreInventoryMapper   storeInventoryMapper;
    private final AuditService           auditService;

    /** 이동 요청 목록 */
    @GetMapping
    public ApiResponse<List<MallTransfer>> list(
            @RequestParam(required = false) String status,
            @RequestParam(required = false) Long storeId) {
        return ApiResponse.ok(mapper.findAll(status, storeId));
    }

    @GetMapping("/{id}")
    public ApiResponse<MallTransfer> get(@PathVariable Long id) {
        return ApiResponse.ok(mapper.findById(id));
    }

    /** 이동 요청 생성 */
    @PostMapping
    public ApiResponse<MallTransfer> request(
            @RequestBody MallTransfer t, Authentication auth) {
        // The requester and the initial REQUESTED status are forced here, whatever the body
        // contains.
        t.setRequestedBy(auth.getName());
        t.setStatus("REQUESTED");
        mapper.insert(t);
        // Only the request is audited here; no stock is touched until approval.
        auditService.log(auth.getName(), "TRANSFER_REQUEST",
                "from=" + t.getFromStoreId() + ",to=" + t.getToStoreId(),
                "product=" + t.getProductId() + " qty=" + t.getQuantity());
        return ApiResponse.ok(mapper.findById(t.getId()));
    }

    /** 승인 → 재고 즉시 반영 (출발 차감 + 도착 가산) */
    @PutMapping("/{id}/approve")
    @Transactional
    public ApiResponse<MallTransfer> approve(@PathVariable Long id,
                                              Authentication auth) {
        // Stock is changed from the stored request, never from anything in this call.
        MallTransfer t = mapper.findById(id);
        if (t == null) throw new RuntimeException("ERR-TRF-404: 이양 요청 없음");
        // Only REQUESTED transfers can be approved; the status update below re-checks it, so of two
        // concurrent approvals one rolls back and stock moves once.
        if (!"REQUESTED".equals(t.getStatus()))
            throw new RuntimeException("ERR-TRF-409: 처리 가능한 상태가 아님(" + t.getStatus() + ")");
        // 출발 매장 차감
        storeInventoryMapper.adjustOnHand(t.getFromStoreId(), t.getProductId(), -t.getQuantity());
        // 도착 매장 가산
        storeInventoryMapper.adjustOnHand(t.getToStoreId(), t.getProductId(), t.getQuantity());
        // Status is set after both stock changes; with @Transactional, a failure in either, or a
        // status that is no longer REQUESTED, rolls all three back together.
        if (mapper.updateStatus(id, "COMPLETED", auth.getName()) == 0)
            throw new RuntimeException("ERR-TRF-409: 처리 가능한 상태가 아님");
        auditService.log(auth.getName(), "TRANSFER_APPROVE",
                String.valueOf(id), "moved=" + t.getQuantity());
        return ApiResponse.ok(mapper.findById(id));
    }

    /** 거절 */
    @PutMapping("/{id}/reject")
    public ApiResponse<MallTransfer> reject(@PathVariable Long id,
                                             Authentication auth) {
        // Only a REQUESTED transfer can be rejected; there is no audit entry, and stock is left
        // unchanged.
        if (mapper.updateStatus(id, "REJECTED", auth.getName()) == 0)
            throw new RuntimeException("ERR-TRF-409: 처리 가능한 상태가 아님");
        return ApiResponse.ok(mapper.findById(id));
    }
}
