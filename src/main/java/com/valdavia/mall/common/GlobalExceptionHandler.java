/*
 * Turns exceptions that escape controllers into ApiResponse failures, each with a fixed HTTP
 * status and an error code string. Messages from IllegalArgumentException and RuntimeException
 * reach the client only when they start with an ERR-XXX-YYY code matched by SAFE_CODE. Any other
 * message is logged with its stack trace and replaced by a generic code. Spring picks the handler
 * for the closest exception type, so the narrower handlers take precedence over RuntimeException
 * and Exception.
 */
package com.valdavia.mall.common;

import java.sql.SQLException;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

  /**
   * A null message never matches, so an exception without a message gets the generic code.
   * Declaring SAFE_CODE below this method is harmless, because the static field is set when the
   * class loads, before any handler runs.
   */
  private static boolean isSafeBusinessMessage(String message) {
    return message != null && SAFE_CODE.matcher(message).matches();
  }

  /**
   * "ERR-CART-01 수량 부족" matches. "ERR-MALL-413: ..." also matches, because \b falls between the 3
   * and the colon. "bad id" and "err-cart-01" do not match, since the pattern is case-sensitive
   * and anchored at the start.
   */
  private static final Pattern SAFE_CODE = Pattern.compile("^ERR-[A-Z0-9]+-[A-Z0-9]+\\b.*");

  @ExceptionHandler(MaxUploadSizeExceededException.class)
  @ResponseStatus(HttpStatus.PAYLOAD_TOO_LARGE)
  public ApiResponse<Void> handleMaxSize(MaxUploadSizeExceededException e) {
    log.warn("업로드 크기 초과: {}", e.getMessage());
    return ApiResponse.fail("ERR-MALL-413: 파일 크기 초과 (최대 20MB)");
  }

  @ExceptionHandler(IllegalArgumentException.class)
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  public ApiResponse<Void> handleIllegalArg(IllegalArgumentException e) {
    if (isSafeBusinessMessage(e.getMessage())) {
      log.warn("잘못된 요청: {}", e.getMessage());
      return ApiResponse.fail(e.getMessage());
    }
    log.warn("잘못된 요청(메시지 마스킹)", e);
    return ApiResponse.fail("ERR-MALL-400: 잘못된 요청입니다");
  }

  @ExceptionHandler({DataAccessException.class, SQLException.class})
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  public ApiResponse<Void> handleDataAccess(Exception e) {
    log.error("데이터 접근 오류", e);
    return ApiResponse.fail("ERR-MALL-DB: 요청 처리 중 오류가 발생했습니다");
  }

  @ExceptionHandler(AccessDeniedException.class)
  @ResponseStatus(HttpStatus.FORBIDDEN)
  public ApiResponse<Void> handleAccessDenied(AccessDeniedException e) {
    log.warn("권한 부족: {}", e.getMessage());
    return ApiResponse.fail("ERR-MALL-403: 접근 권한이 없습니다");
  }

  @ExceptionHandler(AuthenticationException.class)
  @ResponseStatus(HttpStatus.UNAUTHORIZED)
  public ApiResponse<Void> handleAuthentication(AuthenticationException e) {
    log.warn("인증 실패: {}", e.getMessage());
    return ApiResponse.fail("ERR-MALL-401: 인증이 필요합니다");
  }

  /**
   * A message without a code is logged at error level here, not warn, and answered with
   * ERR-MALL-500 while the status stays 400.
   */
  @ExceptionHandler(RuntimeException.class)
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  public ApiResponse<Void> handleRuntime(RuntimeException e) {
    if (isSafeBusinessMessage(e.getMessage())) {
      log.warn("업무 오류: {}", e.getMessage());
      return ApiResponse.fail(e.getMessage());
    }
    log.error("미분류 런타임 오류(메시지 마스킹)", e);
    return ApiResponse.fail("ERR-MALL-500: 요청 처리 중 오류가 발생했습니다");
  }

  @ExceptionHandler(NoResourceFoundException.class)
  @ResponseStatus(HttpStatus.NOT_FOUND)
  public ApiResponse<Void> handleNoResource(NoResourceFoundException e) {
    log.warn("리소스 없음: {}", e.getResourcePath());
    return ApiResponse.fail("ERR-MALL-404: 리소스를 찾을 수 없습니다");
  }

  /**
   * Catches checked exceptions and any other type not handled above. Only the bare code is sent,
   * with no message text.
   */
  @ExceptionHandler(Exception.class)
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  public ApiResponse<Void> handleGeneral(Exception e) {
    log.error("시스템 오류", e);
    return ApiResponse.fail("ERR-SYS-001");
  }
}
