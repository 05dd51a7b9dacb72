/*
 * Writes audit rows through the mapper. The three-argument log fills in the actor from the current
 * security context, so callers inside an authenticated request need not pass a username.
 */
package com.valdavia.mall.admin;

import com.valdavia.mall.admin.mapper.AuditMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * 감사 로그 — 호출 1건당 mall_audit_log 1행.
 */
@Service
@RequiredArgsConstructor
public class AuditService {

    private final AuditMapper mapper;

    public void log(String actor, String action, String target, String detail) {
        mapper.insert(actor, action, target, detail);
    }

    /** 행위자는 현재 로그인 사용자(없으면 system). */
    public void log(String action, String target, String detail) {
        log(currentActor(), action, target, detail);
    }

    /**
     * Static, so code without the bean can name the actor. A missing authentication and an
     * anonymous token both yield system; otherwise the principal name is used.
     */
    public static String currentActor() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth == null || auth instanceof AnonymousAuthenticationToken ? "system" : auth.getName();
    }
}
