/*
 * Exposes store listing, lookup and maintenance over REST. The read endpoints carry no role check,
 * while create, update and activation are limited by role. Each write goes through the mapper,
 * records an audit entry, and then re-reads the row with findById, so the response shows the
 * stored state rather than the request body.
 */
package com.valdavia.mall.store;

import com.valdavia.mall.admin.AuditService;
import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.store.mapper.StoreMapper;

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

@RestController
@RequestMapping("/api/mall/store")
@RequiredArgsConstructor
public class StoreController {

    private final StoreMapper  mapper;
    private final AuditService auditService;

    /** 전체 매장 (기본: 활성만) */
    @GetMapping
    public ApiResponse<List<MallStore>> list(
            @RequestParam(defaultValue = "true") boolean activeOnly) {
        // When the request omits activeOnly, Spring binds true, so the list changes only when a
        // caller passes activeOnly=false.
        return ApiResponse.ok(mapper.findAll(activeOnly));
    }

    /** 매장 상세 */
    @GetMapping("/{id}")
    public ApiResponse<MallStore> get(@PathVariable Long id) {
        return ApiResponse.ok(mapper.findById(id));
    }

    /** 매장 등록 — ADMIN */
    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ApiResponse<MallStore> create(@RequestBody MallStore s) {
        // The response comes from findById(s.getId()) after this insert, so it depends on the
        // insert writing the generated key back into s; otherwise it looks up whatever id the body
        // carried.
        mapper.insert(s);
        // The audit entry holds the store code and name, not the id, because the id may not exist
        // until the insert runs.
        auditService.log("STORE_CREATE", s.getCode(), s.getName());
        return ApiResponse.ok(mapper.findById(s.getId()));
    }

    /** 매장 수정 — ADMIN/MANAGER */
    @PutMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallStore> update(@PathVariable Long id,
                                         @RequestBody MallStore s) {
        // The path id overwrites any id in the body, so the row that gets updated is always the
        // one named in the URL.
        s.setId(id);
        mapper.update(s);
        auditService.log("STORE_UPDATE", String.valueOf(id), s.getName());
        return ApiResponse.ok(mapper.findById(id));
    }

    /** 매장 활성/비활성 — ADMIN */
    @PutMapping("/{id}/active")
    @PreAuthorize("hasRole('ADMIN')")
    public ApiResponse<MallStore> setActive(@PathVariable Long id,
                                            @RequestBody Map<String,Boolean> req) {
        // A body without an "active" key activates the store, so an empty object {} sets active to
        // true.
        boolean active = req.getOrDefault("active", true);
        mapper.setActive(id, active);
        auditService.log("STORE_ACTIVE", String.valueOf(id), String.valueOf(active));
        return ApiResponse.ok(mapper.findById(id));
    }
}
