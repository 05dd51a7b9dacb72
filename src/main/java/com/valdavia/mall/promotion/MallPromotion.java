/*
 * Data holder for a featured promotion with image, link, sort order and active flag.
 */
package com.valdavia.mall.promotion;

import lombok.Data;

/** 기획전(추천 프로모션) */
@Data
public class MallPromotion {
    private Long id;
    private String title;
    private String description;
    private String imageUrl;
    private String linkUrl;
    private Integer sortOrder;
    private Boolean active;
}
