// Stand-in for the ad service's request: what the app asks of a banner. No ad server is reached,
// so the builder's settings go nowhere.
package com.google.android.gms.ads;

public class AdRequest {

    /** Marks the emulator as a test device. */
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
