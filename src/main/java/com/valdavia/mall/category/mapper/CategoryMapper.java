/*
 * MyBatis mapper behind CategoryController. findByParent receives null when the controller gets
 * children=true without a parentId.
 */
package com.valdavia.mall.category.mapper;

import com.valdavia.mall.category.MallCategory;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CategoryMapper {
  List<MallCategory> findAll();
  List<MallCategory> findByParent(@Param("parentId") Long parentId);
  MallCategory findById(@Param("id") Long id);
  int insert(MallCategory c);
  int update(MallCategory c);
  int delete(@Param("id") Long id);
}
