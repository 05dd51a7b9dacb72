/*
 * Data holder for a member profile: contact details, address with zip, and tier.
 */
package com.valdavia.mall.member;

import java.time.LocalDateTime;

import lombok.Data;

/** 회원 프로필 */
@Data
public class MallMember {
    private Long id;
    private String username;
    private String name;
    private String phone;
    private String email;
    private String address;
    private String zip;
    private String tier;
    private LocalDateTime createdAt;
}
