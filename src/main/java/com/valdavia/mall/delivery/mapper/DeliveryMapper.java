/*
 * MyBatis mapper for deliveries, looked up by delivery id or order id; findAll binds a status
 * filter and a row limit through its @Param names.
 */
package com.valdavia.mall.delivery.mapper;

import com.valdavia.mall.delivery.MallDelivery;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DeliveryMapper {
    MallDelivery findById(@Param("id") Long id);
    MallDelivery findByOrderId(@Param("orderId") Long orderId);
    List<MallDelivery> findAll(@Param("status") String status, @Param("limit") int limit);
    int insert(MallDelivery d);
    int update(MallDelivery d);
    int updateStatus(@Param("id") Long id, @Param("status") String status);
}
