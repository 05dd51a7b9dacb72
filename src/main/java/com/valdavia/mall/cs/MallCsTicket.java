/*
 * Data holder for a one-to-one support ticket with an owner, texts, an srId, an AI reply and a
 * status.
 */
package com.valdavia.mall.cs;

import java.time.LocalDateTime;

import lombok.Data;

/** 1:1 문의 */
@Data
public class MallCsTicket {
    private Long id;
    private String owner;
    private String subject;
    private String content;
    private String srId;
    private String aiReply;
    private String status;
    private LocalDateTime createdAt;
}
