/*
 * Declares MyBatis statements for delivery slots, looked up by store and date or by id, and for
 * holidays, looked up by date and store. MyBatis builds the implementation at runtime and binds
 * each argument to the SQL by its @Param name.
 */
package com.valdavia.mall.schedule.mapper;

import com.valdavia.mall.schedule.MallHoliday;
import com.valdavia.mall.schedule.MallScheduleSlot;

import java.time.LocalDate;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * ScheduleMapper
 * 배송 슬롯과 공휴일 관리
 */
@Mapper
public interface ScheduleMapper {

    // ── 배송 슬롯 ──────────────────────────────────────────
    List<MallScheduleSlot> findSlots(@Param("storeId") Long storeId,
                                    @Param("slotDate") LocalDate slotDate);
    MallScheduleSlot findSlot(@Param("id") Long id);
    int insertSlot(MallScheduleSlot s);
    int bookSlot(@Param("id") Long id);
    int setSlotActive(@Param("id") Long id, @Param("active") boolean active);

    // ── 공휴일 ────────────────────────────────────────────
    List<MallHoliday> findHolidays();
    MallHoliday findHoliday(@Param("date") LocalDate date,
                            @Param("storeId") Long storeId);
    int upsertHoliday(MallHoliday h);
    int setHolidayBlocked(@Param("id") Long id, @Param("blocked") boolean blocked);
}
