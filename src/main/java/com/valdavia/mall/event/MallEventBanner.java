/*
 * Banner row tied to an event through eventId, with a sort order and an active flag.
 */
package com.valdavia.mall.event;

import lombok.Data;

@Data
public class MallEventBanner {
    private Long id;
    private Long eventId;
    private String imageUrl;
    private String headline;
    private String subtext;
    private String linkUrl;
    private Integer sortOrder;
    private Boolean active;
}
