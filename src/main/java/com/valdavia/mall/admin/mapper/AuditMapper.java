/*
 * MyBatis mapper that inserts one audit row; the @Param names bind the SQL placeholders and the
 * int is the affected row count.
 */
package com.valdavia.mall.admin.mapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AuditMapper {
    int insert(@Param("actor") String actor, @Param("action") String action,
               @Param("target") String target, @Param("detail") String detail);
}
