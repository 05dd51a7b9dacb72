/*
 * Serves category reads and writes by passing requests straight to CategoryMapper and wrapping
 * each result in ApiResponse, with no validation or existence check here. Under SecurityConfig,
 * GET requests are public, while POST, PUT and DELETE require ADMIN or MANAGER.
 */
package com.valdavia.mall.category;

import com.valdavia.mall.category.mapper.CategoryMapper;
import com.valdavia.mall.common.ApiResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mall/category")
@RequiredArgsConstructor
public class CategoryController {

  private final CategoryMapper mapper;

  @GetMapping
  public ApiResponse<List<MallCategory>> list(@RequestParam(required = false) Long parentId,
                                              @RequestParam(required = false) Boolean children) {
    // With ?parentId=3 this calls findByParent(3). With ?children=true alone it calls
    // findByParent(null). With neither parameter it falls through to findAll.
    if (Boolean.TRUE.equals(children) || parentId != null) {
      return ApiResponse.ok(mapper.findByParent(parentId));
    }
    return ApiResponse.ok(mapper.findAll());
  }

  /**
   * Returns the same flat findAll list as list(); no nesting is built here.
   */
  @GetMapping("/tree")
  public ApiResponse<List<MallCategory>> tree() {
    return ApiResponse.ok(mapper.findAll());
  }

  @GetMapping("/{id}")
  public ApiResponse<MallCategory> get(@PathVariable Long id) {
    return ApiResponse.ok(mapper.findById(id));
  }

  @PostMapping
  public ApiResponse<MallCategory> create(@RequestBody MallCategory c) {
    mapper.insert(c);
    return ApiResponse.ok(c);
  }

  @PutMapping("/{id}")
  public ApiResponse<MallCategory> update(@PathVariable Long id, @RequestBody MallCategory c) {
    // The path id overwrites any id in the body, so the URL decides which row is updated.
    c.setId(id);
    mapper.update(c);
    // Re-reads the row so the response shows the stored values rather than the request body.
    return ApiResponse.ok(mapper.findById(id));
  }

  @DeleteMapping("/{id}")
  public ApiResponse<Void> delete(@PathVariable Long id) {
    mapper.delete(id);
    // Answers ok even when no row was deleted, because the mapper's row count is ignored.
    return ApiResponse.ok(null);
  }
}
