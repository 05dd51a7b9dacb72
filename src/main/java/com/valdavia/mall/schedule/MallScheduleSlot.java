/*
 * Data holder for a store's delivery time slot on one date, with capacity against booked count and
 * an active flag.
 */
package com.valdavia.mall.schedule;

import java.time.LocalDate;

import lombok.Data;

/** 배송 시간 슬롯 */
@Data
public class MallScheduleSlot {
    private Long id;
    private Long storeId;
    private LocalDate slotDate;
    private String label;
    private String startTime;
    private String endTime;
    private Integer capacity;
    private Integer booked;
    private Boolean active;
}
