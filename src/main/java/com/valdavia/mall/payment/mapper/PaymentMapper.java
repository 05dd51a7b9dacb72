/*
 * MyBatis mapper for payment rows: fetch one by payment id or order id, list by status capped by
 * limit, insert, and change a payment's status by id.
 */
package com.valdavia.mall.payment.mapper;

import com.valdavia.mall.payment.MallPayment;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PaymentMapper {
    MallPayment findById(@Param("id") Long id);
    MallPayment findByOrderId(@Param("orderId") Long orderId);
    List<MallPayment> findAll(@Param("status") String status, @Param("limit") int limit);
    int insert(MallPayment p);
    int updateStatus(@Param("id") Long id, @Param("status") String status);
}
