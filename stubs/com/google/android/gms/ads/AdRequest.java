/* Stand-in for the Google Mobile Ads SDK, which is not served here: no ad network, plain placeholders. */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
