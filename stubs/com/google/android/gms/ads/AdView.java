/* Stand-in for the Google Mobile Ads SDK, which is not served here: no ad network, plain placeholders. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** Shows a plain grey "Test ad" box of the requested size once loadAd is called. */
public class AdView extends TextView {
    private String unitId;
    private AdSize size;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdUnitId(String unitId) { this.unitId = unitId; }

    public void setAdSize(AdSize size) { this.size = size; }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        post(() -> {
            if (destroyed || listener == null) return;
            if (unitId == null || unitId.isEmpty() || size == null || size.width <= 0) {
                listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                        "Missing ad unit or size"));
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            setMinimumWidth(Math.round(size.width * density));
            setMinimumHeight(Math.round(size.height * density));
            setText("Test ad");
            listener.onAdLoaded();
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() { destroyed = true; }
}
