/*
 * Data holder for a product category; parentId links a child to its parent category.
 */
package com.valdavia.mall.category;

import lombok.Data;

/** 상품 카테고리 */
@Data
public class MallCategory {
    private Long id;
    private Long parentId;
    private String name;
    private Integer sortOrder;
}
