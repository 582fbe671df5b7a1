// Stand-in for Google Mobile Ads 19.x com.google.android.gms.ads.AdRequest (the SDK is not
// available here): an empty request.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The SDK's code for a request that found no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
