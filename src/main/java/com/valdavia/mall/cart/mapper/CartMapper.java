/*
 * MyBatis mapper for cart rows keyed by an owner string. The int results of insert, updateQty,
 * delete and clear are the affected row counts.
 */
package com.valdavia.mall.cart.mapper;

import com.valdavia.mall.cart.MallCartItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CartMapper {
  List<MallCartItem> findByOwner(@Param("owner") String owner);
  MallCartItem findExisting(@Param("owner") String owner,
                            @Param("productId") Long productId,
                            @Param("optionId") Long optionId);
  MallCartItem findById(@Param("id") Long id);
  int insert(MallCartItem item);
  /**
   * updateQty and delete take the owner as well as the id, so the mapped SQL can tie each change
   * to that owner's row.
   */
  int updateQty(@Param("id") Long id, @Param("owner") String owner, @Param("quantity") int quantity);
  int delete(@Param("id") Long id, @Param("owner") String owner);
  int clear(@Param("owner") String owner);
}
