/*
 * MyBatis mapper for wishlist rows keyed by owner name and product id. The int results of add and
 * remove are affected-row counts, which the controller does not read.
 */
package com.valdavia.mall.wishlist.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface WishlistMapper {

    List<Map<String, Object>> findByOwner(@Param("owner") String owner);

    int add(@Param("owner") String owner, @Param("productId") Long productId);

    int remove(@Param("owner") String owner, @Param("productId") Long productId);

    int exists(@Param("owner") String owner, @Param("productId") Long productId);
}
