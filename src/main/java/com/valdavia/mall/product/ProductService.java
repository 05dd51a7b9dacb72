/*
 * Product catalogue service over ProductMapper. search returns one filtered page plus the total
 * match count. detail builds a product with its option, image and size lists. The write methods
 * keep those child rows in step with the parent row. create and update end by calling detail, so
 * callers get the product reloaded from storage. create, update and delete are transactional, so
 * parent and child writes roll back together on failure.
 */
package com.valdavia.mall.product;

import com.valdavia.mall.product.mapper.ProductMapper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** 상품 등록 및 옵션 관리 */
@Service
@RequiredArgsConstructor
public class ProductService {
    private final ProductMapper mapper;

    /** 상품 검색 (페이지 단위) */
    public Map<String, Object> search(Long categoryId, String keyword, String status,
                                      String occasion, String flowerType,
                                      BigDecimal maxPrice, String sort, int page, int size) {
        // Out-of-range sizes fall back to 20 instead of being clamped: size 0 or 150 gives 20.
        // Page 2 with size 50 gives offset 100, and a negative page becomes 0.
        int safeSize = (size <= 0 || size > 100) ? 20 : size;
        int safePage = Math.max(page, 0);
        int offset = safePage * safeSize;
        List<MallProduct> items = mapper.search(categoryId, keyword, status, occasion, flowerType, maxPrice, sort, safeSize, offset);
        // The count takes the same six filters but no sort or paging, so total is the full number
        // of matches for computing page counts.
        int total = mapper.countSearch(categoryId, keyword, status, occasion, flowerType, maxPrice);
        Map<String,Object> out = new LinkedHashMap<>();
        out.put("items", items); out.put("total", total); out.put("page", safePage); out.put("size", safeSize);
        return out;
    }

    /** 상품 상세 + 옵션/이미지/사이즈 */
    public MallProduct detail(Long id) {
        MallProduct p = mapper.findById(id);
        if (p == null) throw new RuntimeException("ERR-PRD-404: 상품을 찾을 수 없습니다");
        p.setOptions(mapper.findOptions(id));
        p.setImages(mapper.findImages(id));
        p.setSizes(mapper.findSizes(id));
        return p;
    }

    @Transactional
    public MallProduct create(MallProduct p) {
        if (p.getName() == null || p.getName().isBlank()) throw new IllegalArgumentException("ERR-PRD-400: 상품명 필수");
        if (p.getPrice() == null) throw new IllegalArgumentException("ERR-PRD-400: 가격 필수");
        mapper.insert(p);
        persistChildren(p);
        // Reloading by p.getId() requires insert to write the generated key back into p.
        return detail(p.getId());
    }

    @Transactional
    public MallProduct update(Long id, MallProduct p) {
        p.setId(id);
        mapper.update(p);
        // A null child list leaves the existing rows untouched. A non-null list, even an empty
        // one, deletes all rows of that kind before persistChildren inserts the new ones.
        if (p.getOptions() != null) mapper.deleteOptions(id);
        if (p.getImages() != null)  mapper.deleteImages(id);
        if (p.getSizes() != null)   mapper.deleteSizes(id);
        persistChildren(p);
        return detail(id);
    }

    private void persistChildren(MallProduct p) {
        if (p.getOptions() != null) for (MallProductOption o : p.getOptions()) { o.setProductId(p.getId()); mapper.insertOption(o); }
        if (p.getImages() != null)  for (MallProductImage img : p.getImages()) { img.setProductId(p.getId()); mapper.insertImage(img); }
        if (p.getSizes() != null)   for (MallProductSize s : p.getSizes()) { s.setProductId(p.getId()); mapper.insertSize(s); }
    }

    public void updateStatus(Long id, String status) { mapper.updateStatus(id, status); }

    @Transactional
    public void delete(Long id) {
        // Option, image and size rows are removed before the product row, so none is left pointing
        // at the deleted product id.
        mapper.deleteOptions(id); mapper.deleteImages(id); mapper.deleteSizes(id); mapper.delete(id);
    }
}
