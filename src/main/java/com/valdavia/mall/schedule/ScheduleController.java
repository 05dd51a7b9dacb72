/*
 * Exposes store scheduling over REST, passing each request through to ScheduleService.
 * Availability and holiday listing carry no role check here. Creating a slot or saving a holiday
 * needs the ADMIN or MANAGER role, and saving a holiday also writes an audit entry after the
 * service call returns.
 */
package com.valdavia.mall.schedule;

import com.valdavia.mall.admin.AuditService;
import com.valdavia.mall.common.ApiResponse;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 엔드포인트
 *  - GET  /api/mall/schedule/availability?storeId=&date=YYYY-MM-DD
 *  - GET  /api/mall/schedule/holidays
 *  - POST /api/mall/schedule/slot        (관리자 ADMIN/MANAGER)
 *  - POST /api/mall/schedule/holiday     (관리자, UPSERT)
 */
@RestController
@RequestMapping("/api/mall/schedule")
@RequiredArgsConstructor
public class ScheduleController {

    private final ScheduleService service;
    private final AuditService auditService;

    @GetMapping("/availability")
    public ApiResponse<Map<String, Object>> availability(@RequestParam Long storeId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date) {
        // date is bound from an ISO YYYY-MM-DD query value. An unknown storeId surfaces as the
        // service's ERR-SCH-404 exception.
        return ApiResponse.ok(service.availability(storeId, date));
    }

    @GetMapping("/holidays")
    public ApiResponse<List<MallHoliday>> holidays() {
        return ApiResponse.ok(service.holidays());
    }

    @PostMapping("/slot")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallScheduleSlot> createSlot(@RequestBody MallScheduleSlot s) {
        return ApiResponse.ok(service.createSlot(s));
    }

    @PostMapping("/holiday")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallHoliday> upsertHoliday(@RequestBody MallHoliday h) {
        // The service upserts, then re-reads the holiday by date and store, so saved reflects the
        // stored row.
        MallHoliday saved = service.upsertHoliday(h);
        // The audit entry uses the request's own date, blocked and surge values, not the re-read
        // row. A null field is written as the text null, for example blocked=true,surge=null.
        auditService.log("HOLIDAY_SET", String.valueOf(h.getHolidayDate()),
                "blocked=" + h.getBlocked() + ",surge=" + h.getSurgeMultiplier());
        return ApiResponse.ok(saved);
    }
}
