/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry): only the members the app
 * calls. It serves no ads and reaches no network.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

/** An ad request; the stand-in only keeps what the builder was given. */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        /** Marks a test device; the stand-in has no devices to mark. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        /**
         * Drops the extras; the SDK's request carries them.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
