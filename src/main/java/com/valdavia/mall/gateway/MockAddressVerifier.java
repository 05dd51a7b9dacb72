/*
 * Default address verifier, active when mall.address.provider is mock or unset, that fabricates
 * results without any outside call. verify judges validity only by a five-digit zip and a
 * non-blank address, and it derives coordinates from the zip's hash. route numbers the addresses
 * in input order and gives each evenly spaced coordinates and ETAs.
 */
package com.valdavia.mall.gateway;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "mall.address.provider", havingValue = "mock", matchIfMissing = true)
public class MockAddressVerifier implements AddressVerifier {

    @Override
    public Map<String, Object> verify(String address, String zip) {
        // The whole zip must be five digits: "10001" passes, while "1000" and "10001-1234" fail.
        boolean valid = zip != null && zip.matches("\\d{5}") && address != null && !address.isBlank();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("provider", "mock");
        out.put("valid", valid);
        out.put("normalized", address == null ? "" : address.trim());
        // For "10001" the hashCode is 46730162, so the remainder 162 gives lat 40.0162 and lng
        // -74.0162. A negative hash makes the remainder negative and puts lat below 40, while
        // Math.abs keeps lng at or west of -74.
        out.put("lat", 40.0 + (zip == null ? 0.0 : (zip.hashCode() % 1000) / 10000.0));
        out.put("lng", -74.0 - (zip == null ? 0.0 : (Math.abs(zip.hashCode()) % 1000) / 10000.0));
        return out;
    }

    @Override
    public Map<String, Object> route(List<String> addresses, String origin) {
        List<Map<String, Object>> ordered = new ArrayList<>();
        int seq = 1;
        // The third stop gets lat 40.03, lng -74.03 and eta "45 min".
        for (String a : addresses) {
            Map<String, Object> stop = new LinkedHashMap<>();
            stop.put("seq", seq);
            stop.put("address", a);
            stop.put("lat", 40.0 + seq * 0.01);
            stop.put("lng", -74.0 - seq * 0.01);
            stop.put("eta", (seq * 15) + " min");
            ordered.add(stop);
            seq++;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("provider", "mock");
        out.put("origin", origin);
        out.put("ordered", ordered);
        return out;
    }

    @Override public String provider() { return "mock"; }
}
