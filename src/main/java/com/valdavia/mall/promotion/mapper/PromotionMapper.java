/*
 * Declares the MyBatis calls for coupons and promotions. Each entity has a list lookup that takes
 * an activeOnly flag, single-row lookups and insert, update and delete calls. The SQL behind each
 * call is bound outside this interface.
 */
package com.valdavia.mall.promotion.mapper;

import com.valdavia.mall.promotion.MallCoupon;
import com.valdavia.mall.promotion.MallPromotion;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PromotionMapper {

    // coupons
    List<MallCoupon> findCoupons(@Param("activeOnly") Boolean activeOnly);
    MallCoupon findCouponById(@Param("id") Long id);
    MallCoupon findCouponByCode(@Param("code") String code);
    int insertCoupon(MallCoupon c);
    int updateCoupon(MallCoupon c);
    /**
     * Takes only the coupon id and returns the int count MyBatis reports for the statement.
     */
    int incCouponIssued(@Param("id") Long id);
    int deleteCoupon(@Param("id") Long id);

    // promotions
    List<MallPromotion> findPromotions(@Param("activeOnly") Boolean activeOnly);
    MallPromotion findPromotionById(@Param("id") Long id);
    int insertPromotion(MallPromotion p);
    int updatePromotion(MallPromotion p);
    int deletePromotion(@Param("id") Long id);
}
