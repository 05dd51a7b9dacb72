/*
 * Declares the MyBatis calls for reviews: lookups by product or id, insert, a delete taking both
 * id and author, a helpful counter, per-product stats, and applyStats, which the review controller
 * calls after each write or delete.
 */
package com.valdavia.mall.review.mapper;

import com.valdavia.mall.review.MallReview;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ReviewMapper {
    List<MallReview> findByProduct(@Param("productId") Long productId, @Param("limit") int limit);
    MallReview findById(@Param("id") Long id);
    int insert(MallReview r);
    int delete(@Param("id") Long id, @Param("author") String author);
    int incHelpful(@Param("id") Long id);
    Map<String, Object> stats(@Param("productId") Long productId);
    int applyStats(@Param("productId") Long productId);
    /** 최근 리뷰 본문(최대 limit). */
    List<String> recentContents(@Param("productId") Long productId, @Param("limit") int limit);
}
