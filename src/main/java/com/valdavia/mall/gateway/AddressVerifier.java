package com.valdavia.mall.gateway;

import java.util.List;
import java.util.Map;

/**
 * Exactly one implementation is active, chosen by mall.address.provider; mock is used when the
 * property is unset.
 */
public interface AddressVerifier {
    /** 주소 검증 → { valid: bool, normalized: ..., lat: ..., lng: ... } */
    Map<String, Object> verify(String address, String zip);
    /** 배달 경로 → { ordered: [ {address, lat, lng, eta}, ... ] } */
    Map<String, Object> route(List<String> addresses, String origin);
    String provider();
}
