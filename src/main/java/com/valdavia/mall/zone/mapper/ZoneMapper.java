/*
 * MyBatis mapper for store ZIP/radius zone rows (MallZone) and delivery-area coordinates
 * (MallDeliveryArea), with zone lookups by ZIP or store and zone insert and delete.
 */
package com.valdavia.mall.zone.mapper;

import com.valdavia.mall.zone.MallDeliveryArea;
import com.valdavia.mall.zone.MallZone;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ZoneMapper {

    List<MallZone> findByZip(@Param("zip") String zip);

    List<MallZone> findByStore(@Param("storeId") Long storeId);

    List<MallZone> findAll();

    int insert(MallZone zone);

    int delete(@Param("id") Long id);

    // 배달 영역 조회
    List<MallDeliveryArea> findAllAreas();
    /**
     * Yields a single area or null; ZoneController treats null as no area and falls back to store
     * coordinates.
     */
    MallDeliveryArea findAreaByZip(@Param("zip") String zip);
    MallDeliveryArea findAreaByCity(@Param("city") String city);
}
