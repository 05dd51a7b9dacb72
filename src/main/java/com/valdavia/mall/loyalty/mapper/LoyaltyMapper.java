/*
 * Declares the MyBatis calls for loyalty data: tier definitions, member tier assignment, the point
 * ledger and per-tier sales; each @Param name is the key the bound statement uses for that
 * argument.
 */
package com.valdavia.mall.loyalty.mapper;

import com.valdavia.mall.loyalty.MallPointLedger;
import com.valdavia.mall.loyalty.MallTierBenefit;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface LoyaltyMapper {

    List<MallTierBenefit> findTiers(@Param("activeOnly") Boolean activeOnly);

    MallTierBenefit findTierByCode(@Param("tierCode") String tierCode);

    MallTierBenefit findTierById(@Param("id") Long id);

    int insertTier(MallTierBenefit e);

    int updateTier(MallTierBenefit e);

    int deleteTier(@Param("id") Long id);

    /** 某用户近 12 月消费汇总 */
    Map<String, Object> spend12m(@Param("owner") String owner);

    /** 更新会员等级 */
    int updateMemberTier(@Param("username") String username, @Param("tier") String tier);

    /** 全部会员用户名 */
    List<String> allMemberUsernames();

    int insertPoint(MallPointLedger e);

    /**
     * Returned as a boxed Integer rather than int, so the result can be null and must be checked
     * before unboxing.
     */
    Integer balance(@Param("owner") String owner);

    /** 회원 행을 트랜잭션 끝까지 잠가 같은 회원의 포인트 사용을 직렬화 */
    String lockOwner(@Param("owner") String owner);

    List<MallPointLedger> history(@Param("owner") String owner, @Param("limit") int limit);

    List<Map<String, Object>> salesByTier(@Param("days") int days);
}
