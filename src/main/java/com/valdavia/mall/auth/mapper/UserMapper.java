package com.valdavia.mall.auth.mapper;

import com.valdavia.mall.auth.MallUser;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 사용자 조회 / 등록.
 */
@Mapper
public interface UserMapper {

    /** 로그인용 — username 매칭 (active 체크는 비즈니스 로직에서) */
    MallUser findByUsername(@Param("username") String username);

    /** 회원가입용 INSERT */
    int insert(MallUser user);

    /** 중복 검사 */
    int countByUsername(@Param("username") String username);
}
