/* Stand-in for the Google Mobile Ads SDK, which is not served here: no ad network, plain placeholders. */
package com.google.android.gms.ads;

public final class AdSize {
    final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Width in dp; the stand-in takes a standard 50 dp banner height, capped by maxHeight. */
    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
        return new AdSize(width, Math.min(50, maxHeight));
    }
}
