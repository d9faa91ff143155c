/* Stand-in for the User Messaging Platform SDK, which is not served here: no consent server or form. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Answers as for a user under privacy rules who gave consent at once: after an update, ads may be
 * requested and privacy options are offered. The forms show nothing and report no error.
 */
public final class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    private static final class Info implements ConsentInformation {
        private boolean updated;

        @Override public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            updated = true;
            activity.runOnUiThread(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override public boolean canRequestAds() { return updated; }

        @Override public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return updated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
        }
    }

    private static Info info;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) info = new Info();
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        activity.runOnUiThread(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        activity.runOnUiThread(() -> listener.onConsentFormDismissed(null));
    }
}
