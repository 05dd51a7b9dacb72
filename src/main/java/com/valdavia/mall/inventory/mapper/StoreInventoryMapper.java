/*
 * MyBatis mapper for inventory kept per store and product: list a store's rows, fetch one
 * store/product pair, list the product ids a store can sell, upsert a row, toggle availability
 * with the acting user, and shift on-hand stock by a signed delta.
 */
package com.valdavia.mall.inventory.mapper;

import com.valdavia.mall.inventory.MallStoreInventory;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface StoreInventoryMapper {
    List<MallStoreInventory> findByStore(@Param("storeId") Long storeId);
    MallStoreInventory findOne(@Param("storeId") Long storeId,
                               @Param("productId") Long productId);
    /** 매장에서 판매 가능한 product_id 목록 */
    List<Long> availableProductIds(@Param("storeId") Long storeId);
    int upsert(MallStoreInventory s);
    /**
     * The updatedBy value records who changed availability; the int result is the mapper's
     * affected-row count.
     */
    int setAvailable(@Param("storeId") Long storeId,
                     @Param("productId") Long productId,
                     @Param("available") boolean available,
                     @Param("updatedBy") String updatedBy);
    int adjustOnHand(@Param("storeId") Long storeId,
                     @Param("productId") Long productId,
                     @Param("delta") int delta);
}
