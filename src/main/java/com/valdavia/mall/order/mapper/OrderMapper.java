/*
 * MyBatis mapper for orders and their item rows: lookups by owner, store, id or order number,
 * inserts, and one-column updates of status and of the proof and delivery photo links.
 */
package com.valdavia.mall.order.mapper;

import com.valdavia.mall.order.MallOrder;
import com.valdavia.mall.order.MallOrderItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface OrderMapper {
    List<MallOrder> findByOwner(@Param("owner") String owner, @Param("status") String status);
    List<MallOrder> findAll(@Param("status") String status, @Param("limit") int limit);
    List<MallOrder> findByStore(@Param("storeId") Long storeId, @Param("status") String status, @Param("limit") int limit);
    MallOrder findById(@Param("id") Long id);
    MallOrder findByOrderNo(@Param("orderNo") String orderNo);
    int insert(MallOrder o);
    /** Changes the row only while it is still in status from; 0 means another change came first. */
    int updateStatus(@Param("id") Long id, @Param("status") String status, @Param("from") String from);
    int setProofPhoto(@Param("id") Long id, @Param("url") String url);
    int setPodPhoto(@Param("id") Long id, @Param("url") String url);
    List<MallOrderItem> findItems(@Param("orderId") Long orderId);
    int insertItem(MallOrderItem i);
}
