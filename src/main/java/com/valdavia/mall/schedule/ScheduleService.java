/*
 * Answers store scheduling questions using ScheduleMapper and StoreMapper. availability combines
 * the day's slots, any holiday record for that store and date, and a same-day ordering check done
 * in the store's own time zone. A holiday record supplies both a blocked flag and a surge
 * multiplier, and 1 is used when no multiplier is set. Slot and holiday writes insert or upsert
 * first, then read the row back.
 */
package com.valdavia.mall.schedule;

import com.valdavia.mall.schedule.mapper.ScheduleMapper;
import com.valdavia.mall.store.MallStore;
import com.valdavia.mall.store.mapper.StoreMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ScheduleService {

    private final ScheduleMapper mapper;
    private final StoreMapper storeMapper;

    /** 가용성: 휴일 잠금 + 시간표 슬롯 + 당일 가능여부(매장 TZ + 컷오프). */
    public Map<String, Object> availability(Long storeId, LocalDate date) {
        MallStore store = storeMapper.findById(storeId);
        if (store == null) throw new RuntimeException("ERR-SCH-404: 매장을 찾을 수 없습니다");

        List<MallScheduleSlot> slots = mapper.findSlots(storeId, date);

        // 휴일 처리: 잠금 여부와 가산 배율(없으면 1)
        boolean blocked = false;
        BigDecimal surge = BigDecimal.ONE;
        MallHoliday holiday = mapper.findHoliday(date, storeId);
        if (holiday != null) {
            // Boolean.TRUE.equals treats a null blocked flag as not blocked.
            blocked = Boolean.TRUE.equals(holiday.getBlocked());
            if (holiday.getSurgeMultiplier() != null) surge = holiday.getSurgeMultiplier();
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("storeId", storeId);
        out.put("date", date);
        out.put("blocked", blocked);
        out.put("surgeMultiplier", surge);
        out.put("sameDayAvailable", isSameDayAvailable(store, date));
        out.put("sameDayCutoff", store.getSameDayCutoff());
        out.put("slots", slots);
        return out;
    }

    /**
     * 당일 주문 가능 여부. date == 매장TZ의 오늘 일 때만 시각 비교.
     *  · date > 매장TZ 오늘  → 가능
     *  · date < 매장TZ 오늘  → 불가
     *  · date == 오늘        → 현재 시각이 컷오프(sameDayCutoff, 기본 12:00) 이전이면 가능
     */
    public boolean isSameDayAvailable(MallStore store, LocalDate date) {
        try {
            // A store with no timezone is evaluated in America/New_York. An unrecognised zone id
            // throws, and the method returns false.
            ZoneId zone = ZoneId.of(store.getTimezone() == null ? "America/New_York" : store.getTimezone());
            ZonedDateTime now = ZonedDateTime.now(zone);
            // Only today needs the clock. Any later date returns true and any earlier one false,
            // whatever the cutoff.
            if (!date.equals(now.toLocalDate())) {
                return date.isAfter(now.toLocalDate());
            }
            String cutoff = store.getSameDayCutoff() == null ? "12:00" : store.getSameDayCutoff();
            // A cutoff that is not exactly five characters long falls back to 12:00, so 9:30
            // becomes 12:00 while 09:30 is kept. A five-character value that is not a valid time
            // throws and yields false.
            LocalTime cut = LocalTime.parse(cutoff.length() == 5 ? cutoff : "12:00");
            // At exactly the cutoff time isBefore is false, so same-day ordering closes at the
            // cutoff itself.
            return now.toLocalTime().isBefore(cut);
        } catch (Exception e) {
            return false;
        }
    }

    /** 해당일 서비스요금 배율(휴일 가산). 설정이 없으면 1. */
    public BigDecimal surgeMultiplier(Long storeId, LocalDate date) {
        MallHoliday h = mapper.findHoliday(date, storeId);
        if (h != null && h.getSurgeMultiplier() != null) return h.getSurgeMultiplier();
        return BigDecimal.ONE;
    }

    public MallScheduleSlot createSlot(MallScheduleSlot s) {
        mapper.insertSlot(s);
        return mapper.findSlot(s.getId());
    }

    public List<MallHoliday> holidays() {
        return mapper.findHolidays();
    }

    public MallHoliday upsertHoliday(MallHoliday h) {
        mapper.upsertHoliday(h);
        return mapper.findHoliday(h.getHolidayDate(), h.getStoreId());
    }
}
