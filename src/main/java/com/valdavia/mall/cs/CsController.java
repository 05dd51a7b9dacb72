/*
 * Handles one-to-one customer inquiries: members list and submit their own tickets, while ADMIN or
 * MANAGER roles list all tickets and change their status. Submission stores the ticket first and
 * then adds an ITSM service request id and an AI reply, each step in its own try block so either
 * can fail without affecting the other. The ticket row is then read back, so the response carries
 * whatever was saved.
 */
package com.valdavia.mall.cs;

import com.valdavia.mall.ai.MallAiService;
import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.cs.mapper.CsMapper;
import com.valdavia.mall.integration.ItsmClient;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 1:1 문의. 문의 등록 시 ITSM 서비스요청(SR) 자동 생성 + AI 자동응답.
 * 회원 /api/mall/cs, 관리자 /api/mall/cs/admin 및 상태 변경.
 */
@Slf4j
@RestController @RequestMapping("/api/mall/cs") @RequiredArgsConstructor
public class CsController {

    private final CsMapper mapper;
    private final ItsmClient itsmClient;
    private final MallAiService aiService;

    @GetMapping
    public ApiResponse<List<MallCsTicket>> mine(Authentication auth) {
        // The owner filter is always the authenticated name, so a member cannot choose whose
        // tickets this returns.
        return ApiResponse.ok(mapper.findByOwner(auth.getName()));
    }

    @GetMapping("/admin")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<List<MallCsTicket>> all(@RequestParam(required = false) String status) {
        // When the status parameter is omitted, null is passed to findAll.
        return ApiResponse.ok(mapper.findAll(status));
    }

    @PostMapping
    public ApiResponse<MallCsTicket> create(@RequestBody MallCsTicket t, Authentication auth) {
        // Owner is overwritten with the authenticated name before insert, so any owner sent in the
        // body is ignored.
        t.setOwner(auth.getName());
        mapper.insert(t);
        // ITSM 서비스요청(SR) 자동 생성 — 연동 실패는 몰 동작을 막지 않음
        try {
            String srId = itsmClient.createSr("[Mall CS] " + t.getSubject(), t.getContent(), "MEDIUM");
            // A null SR id leaves the ticket without an SR link, and the AI step still runs.
            if (srId != null) mapper.setSr(t.getId(), srId);
        } catch (Exception e) {
            log.warn("CS→ITSM SR 생성 실패(무시): {}", e.getMessage());
        }
        // AI 자동응답 — 실패해도 문의 접수는 정상
        try {
            String reply = aiService.csAutoReply(t.getSubject(), t.getContent());
            // Null or blank replies are not stored.
            if (reply != null && !reply.isBlank()) mapper.setAiReply(t.getId(), reply);
        } catch (Exception e) {
            log.warn("CS AI 자동응답 실패(무시): {}", e.getMessage());
        }
        // Re-reading by id returns the SR id and AI reply written above, which the in-memory
        // ticket t does not carry.
        return ApiResponse.ok(mapper.findById(t.getId()));
    }

    @PutMapping("/{id}/status")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallCsTicket> status(@PathVariable Long id, @RequestBody Map<String, String> req) {
        // Without a status key the ticket is set to CLOSED, so a body of {} closes the ticket.
        mapper.updateStatus(id, req.getOrDefault("status", "CLOSED"));
        return ApiResponse.ok(mapper.findById(id));
    }
}
