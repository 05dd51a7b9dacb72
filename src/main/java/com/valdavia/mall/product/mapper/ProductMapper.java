/*
 * MyBatis mapper for products and their option, image and size child rows, which are read,
 * inserted and bulk-deleted by productId. search and countSearch take the same six filters, so a
 * page and its total agree. Only search adds sort, limit and offset.
 */
package com.valdavia.mall.product.mapper;

import com.valdavia.mall.product.MallProduct;
import com.valdavia.mall.product.MallProductImage;
import com.valdavia.mall.product.MallProductOption;
import com.valdavia.mall.product.MallProductSize;

import java.math.BigDecimal;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ProductMapper {
    // 검색/조회
    List<MallProduct> search(@Param("categoryId") Long categoryId,
                             @Param("keyword") String keyword,
                             @Param("status") String status,
                             @Param("occasion") String occasion,
                             @Param("flowerType") String flowerType,
                             @Param("maxPrice") BigDecimal maxPrice,
                             @Param("sort") String sort,
                             @Param("limit") int limit,
                             @Param("offset") int offset);
    int countSearch(@Param("categoryId") Long categoryId,
                    @Param("keyword") String keyword,
                    @Param("status") String status,
                    @Param("occasion") String occasion,
                    @Param("flowerType") String flowerType,
                    @Param("maxPrice") BigDecimal maxPrice);
    MallProduct findById(@Param("id") Long id);

    // 등록/수정/삭제
    int insert(MallProduct p);
    /**
     * ProductService.update sets the id on p before calling this.
     */
    int update(MallProduct p);
    int updateStatus(@Param("id") Long id, @Param("status") String status);
    int delete(@Param("id") Long id);
    int incSales(@Param("id") Long id, @Param("qty") int qty);

    // 옵션
    List<MallProductOption> findOptions(@Param("productId") Long productId);
    /**
     * ProductService sets productId on each option before calling this.
     */
    int insertOption(MallProductOption o);
    /**
     * Removes every option of one product at once. ProductService calls it before reinserting a
     * replacement list and before deleting a product.
     */
    int deleteOptions(@Param("productId") Long productId);

    // 이미지
    List<MallProductImage> findImages(@Param("productId") Long productId);
    int insertImage(MallProductImage image);
    int deleteImages(@Param("productId") Long productId);

    // 사이즈
    List<MallProductSize> findSizes(@Param("productId") Long productId);
    int insertSize(MallProductSize s);
    int deleteSizes(@Param("productId") Long productId);
}
