/*
 * MyBatis mapper interface that looks up one member by username and upserts a member.
 */
package com.valdavia.mall.member.mapper;

import com.valdavia.mall.member.MallMember;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MemberMapper {
    MallMember findByUsername(@Param("username") String username);
    int upsert(MallMember m);
}
