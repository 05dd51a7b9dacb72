/*
 * Serves product reviews over REST. Listing and rating stats are read straight from ReviewMapper.
 * Writing and deleting each run in one transaction that also calls applyStats for the review's
 * product, so the stored rating summary changes together with the review. The author name comes
 * from the Authentication argument, never from the request body.
 */
package com.valdavia.mall.review;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.review.mapper.ReviewMapper;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** 리뷰 — 상품별 조회/작성(로그인)/도움돼요/삭제(로그인). 작성·삭제 시 별점 집계 즉시 반영. */
@RestController
@RequestMapping("/api/mall/review")
@RequiredArgsConstructor
public class ReviewController {

    private final ReviewMapper mapper;

    @GetMapping("/product/{productId}")
    public ApiResponse<List<MallReview>> byProduct(@PathVariable Long productId,
                                                   @RequestParam(defaultValue = "50") int limit) {
        // limit defaults to 50 when the query parameter is absent and reaches the mapper
        // unchanged.
        return ApiResponse.ok(mapper.findByProduct(productId, limit));
    }

    @GetMapping("/product/{productId}/stats")
    public ApiResponse<Map<String, Object>> stats(@PathVariable Long productId) {
        return ApiResponse.ok(mapper.stats(productId));
    }

    @PostMapping
    @Transactional
    public ApiResponse<MallReview> write(@RequestBody MallReview r, Authentication auth) {
        // ★ 작성자는 제출값이 아닌 세션(인증 객체)에서 결정 — 사칭 차단
        r.setAuthor(auth.getName());
        // A missing rating, or one outside 1 to 5, throws before any insert; for example 0 or 6
        // fails, while 1 and 5 pass.
        if (r.getRating() == null || r.getRating() < 1 || r.getRating() > 5) {
            throw new IllegalArgumentException("ERR-REV-400: 평점은 1~5");
        }
        mapper.insert(r);
        mapper.applyStats(r.getProductId());
        // Reads the review back by r.getId() after the insert, so the response is the stored row
        // rather than the submitted body.
        return ApiResponse.ok(mapper.findById(r.getId()));
    }

    @PutMapping("/{id}/helpful")
    public ApiResponse<String> helpful(@PathVariable Long id) {
        mapper.incHelpful(id);
        return ApiResponse.ok("ok");
    }

    @DeleteMapping("/{id}")
    @Transactional
    public ApiResponse<String> delete(@PathVariable Long id, Authentication auth) {
        // The review is loaded before deleting because its productId is needed afterwards for
        // applyStats. An unknown id gives null, and the stats are then left untouched.
        MallReview r = mapper.findById(id);
        // ★ 본인(작성자) 리뷰만 삭제 — 작성자를 조건으로 넘김
        mapper.delete(id, auth.getName());
        if (r != null) mapper.applyStats(r.getProductId());
        return ApiResponse.ok("deleted");
    }
}
