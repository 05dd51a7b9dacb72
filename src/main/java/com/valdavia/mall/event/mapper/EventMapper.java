/*
 * MyBatis mapper for mall events, their banners and participation records. Each method runs the
 * mapped statement of the same name, and the @Param names are the placeholders that statement
 * binds. Event and banner lookups take filter arguments such as status, type and activeOnly.
 * insert and update take a whole entity, while updateStatus passes only an id and a new status.
 * Write methods return the affected row count.
 */
package com.valdavia.mall.event.mapper;

import com.valdavia.mall.event.MallEvent;
import com.valdavia.mall.event.MallEventBanner;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface EventMapper {
    List<MallEvent> findEvents(@Param("status") String status,
                               @Param("type") String type,
                               @Param("activeOnly") Boolean activeOnly);
    List<MallEvent> findOngoing(@Param("tier") String tier);
    MallEvent findById(@Param("id") Long id);
    MallEvent findByCode(@Param("code") String code);
    int insert(MallEvent e);
    int update(MallEvent e);
    int updateStatus(@Param("id") Long id, @Param("status") String status);
    int delete(@Param("id") Long id);

    List<MallEventBanner> findBanners(@Param("eventId") Long eventId, @Param("activeOnly") Boolean activeOnly);
    List<MallEventBanner> findActiveBanners();
    int insertBanner(MallEventBanner b);
    int deleteBanner(@Param("id") Long id);
    int deleteBannersByEvent(@Param("eventId") Long eventId);

    int insertParticipation(@Param("eventId") Long eventId,
                            @Param("owner") String owner,
                            @Param("couponId") Long couponId,
                            @Param("orderNo") String orderNo,
                            @Param("reward") String reward);
    /**
     * Returns one result row as a map from column name to value.
     */
    Map<String, Object> performance(@Param("eventId") Long eventId);
}
