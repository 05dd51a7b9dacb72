/*
 * MyBatis mapper for product inventory rows: list with an optional low-stock filter, look up by id
 * or SKU, insert, change stock by a signed delta, and record an ERP sync status with an optional
 * on-hand figure.
 */
package com.valdavia.mall.inventory.mapper;

import com.valdavia.mall.inventory.MallInventory;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface InventoryMapper {
    List<MallInventory> findAll(@Param("lowStock") Boolean lowStock);
    MallInventory findById(@Param("id") Long id);
    MallInventory findBySku(@Param("sku") String sku);
    int insert(MallInventory i);
    int adjust(@Param("id") Long id, @Param("delta") int delta);
    int setErpSync(@Param("id") Long id, @Param("status") String status,
                   @Param("onHand") Integer onHand);
}
