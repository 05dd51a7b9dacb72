package com.valdavia.mall.schedule;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class MallHoliday {
    private Long id;
    private LocalDate holidayDate;
    private String name;
    /** true면 해당일 주문 불가 */
    private Boolean blocked;
    /** 해당일 서비스요금 가산 배율(예: 1.5) */
    private BigDecimal surgeMultiplier;
    private Long storeId;
}
