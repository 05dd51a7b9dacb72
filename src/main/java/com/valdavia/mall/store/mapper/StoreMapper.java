/*
 * Declares MyBatis statements for reading stores (all of them, by id or by code) and for
 * inserting, updating and toggling the active flag; the int results are affected row counts.
 */
package com.valdavia.mall.store.mapper;

import com.valdavia.mall.store.MallStore;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * StoreMapper
 * 매장 조회/등록/수정
 */
@Mapper
public interface StoreMapper {
    List<MallStore>  findAll(@Param("activeOnly") boolean activeOnly);
    MallStore        findById(@Param("id") Long id);
    MallStore        findByCode(@Param("code") String code);
    int              insert(MallStore s);
    int              update(MallStore s);
    int              setActive(@Param("id") Long id, @Param("active") boolean active);
}
