/*
 * Runs once per request. A Bearer header is parsed by JwtUtil into a username and a role, which
 * become this request's Authentication; anything else leaves the request anonymous for later
 * security checks to judge.
 */
package com.valdavia.mall.auth;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authorization: Bearer 토큰 → ROLE_{role} 인증 설정. 토큰이 없거나 잘못되면 익명으로 통과.
 */
@Component
@RequiredArgsConstructor
public class JwtFilter extends OncePerRequestFilter {

    private final JwtUtil jwtUtil;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Bearer ")) {
            try {
                // Seven is the length of "Bearer ".
                String token = header.substring(7);
                // Each getter parses and verifies the token again, so an invalid or expired token
                // throws here.
                String username = jwtUtil.getUsername(token);
                String role = jwtUtil.getRole(token);
                var auth = new UsernamePasswordAuthenticationToken(username, null,
                        List.of(new SimpleGrantedAuthority("ROLE_" + role)));
                SecurityContextHolder.getContext().setAuthentication(auth);
            } catch (Exception e) {
                // Any parse failure drops whatever authentication was already set, so a bad token
                // is treated like no token rather than rejected here.
                SecurityContextHolder.clearContext();
            }
        }
        // Reached on every path, so this filter never ends the request itself.
        chain.doFilter(request, response);
    }
}
