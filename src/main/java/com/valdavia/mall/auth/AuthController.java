/*
 * Exposes register, login and current-user endpoints. Each unpacks a JSON map, calls AuthService
 * and wraps the result in ApiResponse; register and login return the issued token under the key
 * token.
 */
package com.valdavia.mall.auth;

import com.valdavia.mall.common.ApiResponse;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** 로그인 / 회원가입 / 내 정보. */
@RestController
@RequestMapping("/api/mall/auth")
@RequiredArgsConstructor
public class AuthController {

    private final AuthService service;

    @PostMapping("/register")
    public ApiResponse<Map<String, String>> register(@RequestBody Map<String, String> req) {
        // Missing keys arrive as null. Map.of rejects a null value, so the service must return a
        // token or throw.
        return ApiResponse.ok(Map.of("token",
                service.register(req.get("username"), req.get("password"), req.get("displayName"))));
    }

    @PostMapping("/login")
    public ApiResponse<Map<String, String>> login(@RequestBody Map<String, String> req) {
        return ApiResponse.ok(Map.of("token", service.login(req.get("username"), req.get("password"))));
    }

    @GetMapping("/me")
    public ApiResponse<Map<String, String>> me(@RequestHeader("Authorization") String authorization) {
        // Only a leading "Bearer " is stripped. The header is required, so a request without it
        // fails before this method runs.
        return ApiResponse.ok(service.me(authorization.replaceFirst("^Bearer ", "")));
    }
}
