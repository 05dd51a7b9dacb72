/*
 * Data holder for one product image URL and its sort position.
 */
package com.valdavia.mall.product;

import lombok.Data;

/** 상품 이미지 */
@Data
public class MallProductImage {
    private Long id;
    private Long productId;
    private String imageUrl;
    private Integer sortOrder;
}
