/*
 * Uniform envelope every controller returns: a success flag, a message and a payload.
 */
package com.valdavia.mall.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 공통 응답 래퍼: success 플래그, 메시지, 데이터.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiResponse<T> {
    private boolean success;
    private String message;
    private T data;

    /**
     * ok fixes the message to OK, and fail leaves data null, so clients check success before
     * reading data.
     */
    public static <T> ApiResponse<T> ok(T data) {
        return new ApiResponse<>(true, "OK", data);
    }

    public static <T> ApiResponse<T> fail(String message) {
        return new ApiResponse<>(false, message, null);
    }
}
