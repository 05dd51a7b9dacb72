/*
 * Data holder for one product review: author, rating, text and helpful count.
 */
package com.valdavia.mall.review;

import java.time.LocalDateTime;

import lombok.Data;

/** 상품 리뷰 */
@Data
public class MallReview {
    private Long id;
    private Long productId;
    private String author;
    private Integer rating;
    private String content;
    private Integer helpfulCount;
    private LocalDateTime createdAt;
}
