/*
 * Issues JWTs on login and registration and reads identity back out of a token. Users are looked
 * up and stored through UserMapper, and passwords go through PasswordEncoder. Login and register
 * both end in JwtUtil.generate, so a successful call returns a token string rather than a user
 * record.
 */
package com.valdavia.mall.auth;

import com.valdavia.mall.auth.mapper.UserMapper;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * 로그인 / 회원가입 / 내 정보.
 */
@Service
@RequiredArgsConstructor
public class AuthService {

    private final UserMapper userMapper;
    private final PasswordEncoder passwordEncoder;
    private final JwtUtil jwtUtil;

    public String login(String username, String password) {
        MallUser u = userMapper.findByUsername(username);
        // Missing and inactive accounts share one error code, so the message does not say which
        // case applied. The password is checked only once an active user is found.
        if (u == null || !u.isActive()) {
            throw new RuntimeException("ERR-AUTH-001: 존재하지 않거나 비활성 계정");
        }
        if (!passwordEncoder.matches(password, u.getPasswordHash())) {
            throw new RuntimeException("ERR-AUTH-002: 비밀번호 불일치");
        }
        return jwtUtil.generate(username, u.getRole());
    }

    public String register(String username, String password, String displayName) {
        if (username == null || username.isBlank() || password == null || password.isBlank()) {
            throw new IllegalArgumentException("ERR-AUTH-400: username/password 필수");
        }
        if (userMapper.countByUsername(username) > 0) {
            throw new RuntimeException("ERR-AUTH-409: 이미 존재하는 아이디");
        }
        MallUser u = new MallUser();
        u.setUsername(username);
        u.setPasswordHash(passwordEncoder.encode(password));
        u.setRole("USER");
        // A null or blank display name falls back to the username, e.g. register("shopper1", "pw",
        // " ") stores the display name "shopper1".
        u.setDisplayName(displayName != null && !displayName.isBlank() ? displayName : username);
        u.setActive(true);
        userMapper.insert(u);
        return jwtUtil.generate(username, "USER");
    }

    /**
     * Both values come from the token through JwtUtil, and nothing is read from UserMapper here.
     * Map.of rejects null values, so a null username or role throws.
     */
    public Map<String, String> me(String token) {
        String username = jwtUtil.getUsername(token);
        String role = jwtUtil.getRole(token);
        return Map.of("username", username, "role", role);
    }
}
