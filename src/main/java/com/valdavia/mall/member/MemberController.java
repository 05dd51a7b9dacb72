/*
 * REST endpoints for the signed-in member's profile and CRM insight; each takes the username from
 * Authentication, not from the request, so members reach only their own record.
 */
package com.valdavia.mall.member;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.integration.CrmClient;
import com.valdavia.mall.integration.ItsmSecuritySanitizer;
import com.valdavia.mall.member.mapper.MemberMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController @RequestMapping("/api/mall/member") @RequiredArgsConstructor
public class MemberController {
    private final MemberMapper mapper;
    private final CrmClient crmClient;

    @GetMapping("/me")
    public ApiResponse<MallMember> me(Authentication auth) {
        return ApiResponse.ok(mapper.findByUsername(auth.getName()));
    }

    @PutMapping("/me")
    public ApiResponse<MallMember> update(@RequestBody MallMember m, Authentication auth) {
        // Replaces any body username with the authenticated one, so the upsert cannot target
        // another member.
        m.setUsername(auth.getName());
        mapper.upsert(m);
        // Re-reads after the upsert so the response shows the stored row rather than the submitted
        // body.
        return ApiResponse.ok(mapper.findByUsername(auth.getName()));
    }

    /** CRM/ITSM 客户洞察（脱敏） */
    @GetMapping("/me/insight")
    public ApiResponse<Map<String,Object>> insight(Authentication auth) {
        Map<String,Object> raw = crmClient.getCustomerInsight(auth.getName());
        // A null CRM result becomes an empty map before sanitizing, giving an empty insight object
        // instead of null.
        return ApiResponse.ok((Map<String,Object>) ItsmSecuritySanitizer.clean(raw == null ? new LinkedHashMap<>() : raw));
    }
}
