/*
 * Data holder for an inventory row per SKU, with on-hand count, reorder level and sync status.
 */
package com.valdavia.mall.inventory;

import java.time.LocalDateTime;

import lombok.Data;

/** ERP 미러 재고 */
@Data
public class MallInventory {
    private Long id;
    private String sku;
    private String name;
    private Integer onHand;
    private Integer reorderLevel;
    private String erpSyncStatus;
    private LocalDateTime erpSyncedAt;
}
