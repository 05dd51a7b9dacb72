/*
 * Answers delivery-coverage questions by joining ZIP-to-store zone rows, store records and
 * delivery-area coordinates, and lets admins or managers list, add and delete zone rows. Both
 * lookup and nearest turn a ZIP into an origin point through resolveZipCoords, measure stores with
 * haversineMi via distanceMi, and sort results nearest first. lookup lists only stores mapped to
 * the ZIP, while nearest ranks every store from findAll(true) that has coordinates and checks each
 * against its own delivery radius. Every distance is rounded to one decimal before it is stored or
 * compared.
 */
package com.valdavia.mall.zone;

import com.valdavia.mall.common.ApiResponse;
import com.valdavia.mall.store.MallStore;
import com.valdavia.mall.store.mapper.StoreMapper;
import com.valdavia.mall.zone.mapper.ZoneMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mall/zone")
@RequiredArgsConstructor
public class ZoneController {

    private final ZoneMapper   mapper;
    private final StoreMapper  storeMapper;

    @GetMapping("/lookup")
    public ApiResponse<Map<String, Object>> lookup(@RequestParam String zip) {
        // May be null when the ZIP resolves to no coordinates; then every store's distanceMi below
        // is null.
        double[] origin = resolveZipCoords(zip);
        List<MallZone> zones = mapper.findByZip(zip);
        List<Map<String, Object>> stores = new ArrayList<>();
        for (MallZone z : zones) {
            MallStore s = storeMapper.findById(z.getStoreId());
            // Only an explicit FALSE excludes a store, so a null active flag counts as active.
            if (s == null || Boolean.FALSE.equals(s.getActive())) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("storeId",      s.getId());
            m.put("storeCode",    s.getCode());
            m.put("storeName",    s.getName());
            m.put("radiusMi",     z.getRadiusMi());
            m.put("sameDayCutoff", s.getSameDayCutoff());
            m.put("timezone",     s.getTimezone());
            // A store with a null coordinate is still listed, with a null distanceMi.
            m.put("distanceMi",   origin != null && s.getLat() != null && s.getLng() != null
                    ? distanceMi(origin, s) : null);
            stores.add(m);
        }
        // Null distances sort as Double.MAX_VALUE, so they go last; List.sort is stable, so ties
        // keep the zone order from findByZip.
        stores.sort(Comparator.comparingDouble(m -> {
            Object d = m.get("distanceMi");
            return d == null ? Double.MAX_VALUE : ((Number) d).doubleValue();
        }));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("zip",         zip);
        // True whenever at least one active store is mapped to the ZIP; the store's radius is not
        // checked here.
        out.put("deliverable", !stores.isEmpty());
        out.put("stores",      stores);
        return ApiResponse.ok(out);
    }

    /**
     * 사용자 위치(ZIP 또는 좌표)에서 가장 가까운 매장을 찾고, 그 매장이
     * 배달 가능한지(매장 반경 안에 있는지) 함께 알려준다.
     *
     * 응답 예:
     * {
     *   "origin":    { "lat": 34.07, "lng": -118.26, "source": "zip" },
     *   "nearest":   { "storeId": 1, "storeCode": "LA-01", "storeName": "...",
     *                  "distanceMi": 8.4, "radiusMi": 10, "deliverable": true,
     *                  "sameDayCutoff": "14:00" },
     *   "stores":    [ ...all stores sorted by distance... ]
     * }
     */
    @GetMapping("/nearest")
    public ApiResponse<Map<String, Object>> nearest(
            @RequestParam(required = false) String zip,
            @RequestParam(required = false) Double lat,
            @RequestParam(required = false) Double lng) {

        double[] origin = null;
        String source = null;
        // Coordinates win over a ZIP when both are sent, but they need both lat and lng; with only
        // one of them the ZIP path is tried.
        if (lat != null && lng != null) {
            origin = new double[]{lat, lng};
            source = "coords";
        } else if (zip != null && !zip.isBlank()) {
            origin = resolveZipCoords(zip);
            // source stays null if the ZIP does not resolve, and the check below then returns the
            // failure response.
            source = origin != null ? "zip" : null;
        }
        if (origin == null) {
            // 좌표가 없고 ZIP도 좌표로 풀리지 않으면 거리를 모름
            return ApiResponse.fail("위치를 확인할 수 없습니다. zip 또는 lat/lng를 제공하세요.");
        }

        // 좌표가 있는 활성 매장에 대해 거리 계산
        List<MallStore> all = storeMapper.findAll(true);
        List<Map<String, Object>> ranked = new ArrayList<>();
        for (MallStore s : all) {
            // Stores without coordinates cannot be measured, so they are left out of the ranking
            // entirely.
            if (s.getLat() == null || s.getLng() == null) continue;
            double dist = distanceMi(origin, s);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("storeId",      s.getId());
            m.put("storeCode",    s.getCode());
            m.put("storeName",    s.getName());
            m.put("city",         s.getCity());
            m.put("state",        s.getState());
            m.put("distanceMi",   round1(dist));
            m.put("radiusMi",     s.getDeliveryRadiusMi());
            // The comparison uses the already rounded distance, so a true 10.04 mi becomes 10.0
            // and counts as inside a 10 mi radius; a null radius is never deliverable.
            boolean deliverable = s.getDeliveryRadiusMi() != null && dist <= s.getDeliveryRadiusMi().doubleValue();
            m.put("deliverable",  deliverable);
            m.put("sameDayCutoff", s.getSameDayCutoff());
            ranked.add(m);
        }
        ranked.sort(Comparator.comparingDouble(m -> ((Number) m.get("distanceMi")).doubleValue()));

        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> originOut = new LinkedHashMap<>();
        originOut.put("lat", origin[0]);
        originOut.put("lng", origin[1]);
        originOut.put("source", source);
        out.put("origin",  originOut);
        // nearest is simply the closest store, which need not be deliverable; null when no store
        // has coordinates.
        out.put("nearest", ranked.isEmpty() ? null : ranked.get(0));
        out.put("stores",  ranked);
        return ApiResponse.ok(out);
    }

    /** 배달 영역 전체 — 고객용 */
    @GetMapping("/areas")
    public ApiResponse<List<MallDeliveryArea>> areas() {
        return ApiResponse.ok(mapper.findAllAreas());
    }

    /** 매장별 ZIP/반경 매핑 조회 — 관리자용 */
    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<List<MallZone>> list(@RequestParam(required = false) Long storeId) {
        // Without storeId every zone row is returned.
        return ApiResponse.ok(storeId != null ? mapper.findByStore(storeId) : mapper.findAll());
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<MallZone> create(@RequestBody MallZone z) {
        // The body is echoed back after the insert; the row count is not checked.
        mapper.insert(z);
        return ApiResponse.ok(z);
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN','MANAGER')")
    public ApiResponse<String> delete(@PathVariable Long id) {
        mapper.delete(id);
        return ApiResponse.ok("deleted");
    }

    // ---------- 내부 헬퍼 ----------

    /**
     * ZIP을 좌표로 풀어낸다. 우선 ZIP에 매치되는 배달 영역의 좌표를
     * 사용하고, 거기서 못 찾으면 그 ZIP에 매핑된 매장의 좌표를 백업으로 사용한다.
     */
    private double[] resolveZipCoords(String zip) {
        // Area coordinates are preferred, and an area missing either lat or lng is treated as no
        // match.
        MallDeliveryArea area = mapper.findAreaByZip(zip);
        if (area != null && area.getLat() != null && area.getLng() != null) {
            return new double[]{ area.getLat().doubleValue(), area.getLng().doubleValue() };
        }
        // 백업: ZIP에 매핑된 매장 → 해당 매장 좌표
        List<MallZone> zones = mapper.findByZip(zip);
        // The first store in findByZip order with both coordinates wins; its active flag is not
        // consulted.
        for (MallZone z : zones) {
            MallStore s = storeMapper.findById(z.getStoreId());
            if (s != null && s.getLat() != null && s.getLng() != null) {
                return new double[]{ s.getLat().doubleValue(), s.getLng().doubleValue() };
            }
        }
        // Null tells callers the ZIP has no usable location: lookup then lists stores without
        // distances, and nearest returns a failure.
        return null;
    }

    /**
     * Assumes the store has both coordinates; both callers check that first.
     */
    private double distanceMi(double[] origin, MallStore s) {
        return round1(haversineMi(origin[0], origin[1],
                                  s.getLat().doubleValue(), s.getLng().doubleValue()));
    }

    private static double haversineMi(double lat1, double lng1, double lat2, double lng2) {
        // Earth's mean radius in miles, so the result is in miles.
        final double R = 3958.7613; // 지구 평균 반지름 (마일)
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // a is the squared half-chord between the points; for a 1° latitude gap it is
        // sin²(0.0087266) ≈ 7.615e-5.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2)
                 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                 * Math.sin(dLng/2) * Math.sin(dLng/2);
        // atan2 gives the central angle, about 0.017453 rad for 1°, so the example comes to about
        // 69.1 mi.
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Scales by 10, rounds half up to a long, then scales back, e.g. 8.44 → 84 → 8.4 and 8.46 → 85
     * → 8.5.
     */
    private static double round1(double v) { return Math.round(v * 10) / 10.0; }
}
