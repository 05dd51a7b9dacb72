/*
 * Data holder for a product with catalogue fields, sales and review aggregates, and its option,
 * image and size lists. CatalogTest shows rating following the average of its reviews.
 */
package com.valdavia.mall.product;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** 상품 */
@Data
public class MallProduct {
    private Long id;
    private Long categoryId;
    private String name;
    private String description;
    private BigDecimal price;
    private String thumbnail;
    private String status;
    private String occasion;
    private String flowerType;
    private Integer salesCount;
    private BigDecimal rating;
    private Integer reviewCount;
    private LocalDateTime createdAt;
    private List<MallProductOption> options;
    private List<MallProductImage> images;
    private List<MallProductSize> sizes;
}
