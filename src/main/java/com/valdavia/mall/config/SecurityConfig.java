/*
 * Configures Spring Security for a stateless API. No session is created, CSRF protection is
 * disabled, and JwtFilter runs ahead of the username/password filter on each request. The URL
 * rules open the auth endpoints, SPA assets, catalog reads and a few lookup and AI endpoints. They
 * limit admin, analytics, settlement and catalog writes to roles, and require login for the
 * remaining API, WebSocket and actuator paths. The class also provides BCrypt password hashing and
 * the framework's AuthenticationManager as beans.
 */
package com.valdavia.mall.config;

import com.valdavia.mall.auth.JwtFilter;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity
@RequiredArgsConstructor
public class SecurityConfig {

  private final JwtFilter jwtFilter;

  @Bean
  public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
    http
      .csrf(csrf -> csrf.disable())
      .cors(cors -> {})
      .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
      .authorizeHttpRequests(auth -> auth
        .requestMatchers("/api/mall/auth/**").permitAll()
        .requestMatchers("/actuator/health").permitAll()
        .requestMatchers("/ws/mall/**").permitAll()
        .requestMatchers("/swagger-ui/**", "/v3/api-docs/**",
                         "/api/mall/docs/**", "/api/mall/swagger/**").permitAll()
        // SPA 정적 자원
        .requestMatchers(HttpMethod.GET,
            "/", "/index.html", "/favicon.ico", "/favicon.svg",
            "/robots.txt", "/manifest.json",
            "/assets/**", "/img/**", "/images/**", "/static/**",
            "/admin", "/admin/**",
            "/*.js", "/*.css", "/*.png", "/*.jpg", "/*.jpeg", "/*.gif", "/*.svg",
            "/*.webp", "/*.ico")
          .permitAll()
        // 상품/카테고리/리뷰 조회는 공개
        .requestMatchers(HttpMethod.GET,
          "/api/mall/product/**",
          "/api/mall/category/**",
          "/api/mall/review/**",
          "/api/mall/promotion/**",
          "/api/mall/store/**",
          "/api/mall/schedule/availability",
          "/api/mall/schedule/holidays").permitAll()
        // 권역 조회는 공개
        .requestMatchers(HttpMethod.GET,
          "/api/mall/zone/lookup",
          "/api/mall/zone/nearest",
          "/api/mall/zone/areas").permitAll()
        // 등급/이벤트 메타 조회는 공개
        .requestMatchers(HttpMethod.GET,
          "/api/mall/loyalty/tiers", "/api/mall/loyalty/tiers/**",
          "/api/mall/event/ongoing", "/api/mall/event/banners",
          "/api/mall/event/{id}").permitAll()
        // AI 기능 공개
        .requestMatchers(HttpMethod.GET,
          "/api/mall/ai/recommend",
          "/api/mall/ai/review-summary/**").permitAll()
        .requestMatchers(HttpMethod.POST,
          "/api/mall/ai/nl-search",
          "/api/mall/ai/card-message").permitAll()
        // 관리자 사용자 API: ADMIN 전용
        .requestMatchers("/api/admin/users/**").hasRole("ADMIN")
        // 감사 로그 조회: ADMIN + MANAGER
        .requestMatchers("/api/admin/audit").hasAnyRole("ADMIN", "MANAGER")
        // 설정 조회: ADMIN + MANAGER
        .requestMatchers(HttpMethod.GET, "/api/admin/settings").hasAnyRole("ADMIN", "MANAGER")
        // 설정 변경: ADMIN 전용
        .requestMatchers("/api/admin/settings/**").hasRole("ADMIN")
        // 분석/정산 API는 ADMIN + MANAGER
        .requestMatchers("/api/mall/analytics/**").hasAnyRole("ADMIN", "MANAGER")
        .requestMatchers("/api/mall/settlement/**").hasAnyRole("ADMIN", "MANAGER")
        // 상품/카테고리/프로모션/재고 변경은 ADMIN/MANAGER 만
        .requestMatchers(HttpMethod.POST,
          "/api/mall/product/**", "/api/mall/category/**",
          "/api/mall/promotion/**", "/api/mall/inventory/**")
          .hasAnyRole("ADMIN", "MANAGER")
        .requestMatchers(HttpMethod.PUT,
          "/api/mall/product/**", "/api/mall/category/**",
          "/api/mall/promotion/**", "/api/mall/inventory/**")
          .hasAnyRole("ADMIN", "MANAGER")
        .requestMatchers(HttpMethod.DELETE,
          "/api/mall/product/**", "/api/mall/category/**",
          "/api/mall/promotion/**", "/api/mall/inventory/**")
          .hasAnyRole("ADMIN", "MANAGER")
        // 나머지 /api/mall/**는 로그인 필요
        .requestMatchers("/api/mall/**").authenticated()
        // 그 외 API/WS/actuator는 로그인 필요
        .requestMatchers("/api/**", "/ws/**", "/actuator/**").authenticated()
        // 나머지 GET 요청(SPA 라우트)은 익명 허용
        .requestMatchers(HttpMethod.GET, "/**").permitAll()
        .anyRequest().authenticated()
      )
      .addFilterBefore(jwtFilter, UsernamePasswordAuthenticationFilter.class);
    return http.build();
  }

  @Bean
  public PasswordEncoder passwordEncoder() {
    // BCrypt at its default strength; each encoded hash carries its own salt.
    return new BCryptPasswordEncoder();
  }

  @Bean
  public AuthenticationManager authenticationManager(AuthenticationConfiguration cfg) throws Exception {
    // Exposes the AuthenticationManager that Spring builds from the registered authentication
    // setup, so other beans can inject it.
    return cfg.getAuthenticationManager();
  }
}
