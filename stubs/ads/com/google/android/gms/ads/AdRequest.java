/*
 * Stand-in for Google Mobile Ads' AdRequest (the ads SDK is not served here). No ad network: a
 * request only carries the test devices it was given.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();

        /**
         * Adds a test device.
         */
        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        /**
         * Builds the request.
         */
        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
