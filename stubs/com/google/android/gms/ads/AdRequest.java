// Stand-in for the ad service's request (the ad service is not served here).
package com.google.android.gms.ads;

public class AdRequest {
    /** There is no ad network here, so every load ends with this error. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
