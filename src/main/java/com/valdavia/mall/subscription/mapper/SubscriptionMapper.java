/*
 * Declares MyBatis statements for subscriptions: listing by owner or by an optional status,
 * fetching by id, inserting, and changing the status or next delivery date. The int results are
 * affected row counts.
 */
package com.valdavia.mall.subscription.mapper;

import com.valdavia.mall.subscription.MallSubscription;

import java.time.LocalDate;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SubscriptionMapper {
    List<MallSubscription> findByOwner(@Param("owner") String owner);
    List<MallSubscription> findAll(@Param("status") String status);
    MallSubscription       findById(@Param("id") Long id);
    int                    insert(MallSubscription s);
    int                    updateStatus(@Param("id") Long id,
                                        @Param("status") String status);
    /**
     * The date is bound to the SQL as nextDeliveryDate, not as d.
     */
    int                    updateNextDate(@Param("id") Long id,
                                          @Param("nextDeliveryDate") LocalDate d);
}
