/*
 * Runs ad work only after the user messaging consent flow, initializes the Mobile Ads SDK once per
 * process, then loads banners and an interstitial only while the activity is resumed and consent
 * allows requests. start runs the consent update, afterConsent marks the instance ready once
 * initialization completes, and resume and pause toggle the resumed flag that every load path
 * checks. Banner views add themselves to a shared list when attached, so consent changes, pauses
 * and clearAds reach each one. A generation counter, bumped by clearAds, lets late callbacks from
 * an earlier consent state drop themselves.
 */
package in.marathi.calendar;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

final class CalendarAds {
  private static final String TAG = "CalendarAds";
  /**
   * Taken when the class loads, so the one-minute grace in afterGreetingShare counts from first
   * use of this class in the process, not from each activity.
   */
  private static final long STARTED = android.os.SystemClock.elapsedRealtime();
  /**
   * Static and computed once per process: true only when the stored flag was never written, so a
   * fresh install skips interstitials for the whole process even though the flag is written at
   * once.
   */
  private static Boolean firstSession;
  /**
   * Starts at minus three minutes so the cooldown never blocks the first break: with now at least
   * 0, now - (-180000) is at least 180000.
   */
  private static long lastBreak = -180_000;

  private final Activity activity;
  private final ConsentInformation consent;
  private final List<Banner> banners = new ArrayList<>();
  private InterstitialAd interstitial;
  private long loadedAt;
  private long consentRetryAt;
  private boolean ready, resumed, loading, showing;
  /**
   * Incremented by clearAds; async callbacks capture it and ignore themselves once it has changed.
   */
  private int generation;

  CalendarAds(Activity activity) {
    this.activity = activity;
    consent = UserMessagingPlatform.getConsentInformation(activity);
    // Later instances in the same process reuse the first answer instead of reading the flag
    // again.
    if (firstSession == null) {
      var prefs = activity.getSharedPreferences("calendar_preferences", Context.MODE_PRIVATE);
      firstSession = !prefs.getBoolean("adsLaunched", false);
      prefs.edit().putBoolean("adsLaunched", true).apply();
    }
  }

  void start() {
    // Cleared first so that a failing update can schedule a fresh retry in afterConsent.
    consentRetryAt = 0;
    // On success the form is shown only if consent requires it; the form result and an update
    // failure both end in afterConsent.
    consent.requestConsentInfoUpdate(activity,
        new ConsentRequestParameters.Builder().build(),
        () -> {
          if (active()) UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, this::afterConsent);
        }, this::afterConsent);
  }

  boolean needsPrivacyOptions() {
    return consent.getPrivacyOptionsRequirementStatus()
        == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
  }

  /** Shows the privacy options form, then reapplies the resulting consent. */
  void privacyOptions() {
    UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
      if (!active()) return;
      // Ads loaded under the old choice are dropped before the new consent is applied.
      clearAds();
      afterConsent(error);
    });
  }

  private boolean active() {
    return !activity.isFinishing() && !activity.isDestroyed();
  }

  private void afterConsent(FormError error) {
    if (!active()) return;
    if (error != null) Log.w(TAG, "Consent update: " + error.getMessage());
    Metrics.allow(activity, consent.canRequestAds());
    if (!consent.canRequestAds()) {
      clearAds();
      // Only a failed update schedules a retry, 60 seconds later, which resume acts on; a refusal
      // without an error is not retried.
      if (error != null) consentRetryAt = android.os.SystemClock.elapsedRealtime() + 60_000;
      return;
    }
    // Static, so the SDK is initialized once per process on a worker thread; the future completes
    // when the SDK reports status, and later activities chain onto the same future.
    if (initialization == null) {
      var context = activity.getApplicationContext();
      var future = initialization = new CompletableFuture<>();
      new Thread(() -> MobileAds.initialize(context, status -> future.complete(null)),
          "AdMob-init").start();
    }
    // If clearAds runs before initialization finishes, the captured generation no longer matches
    // and the queued work does nothing.
    var current = generation;
    // thenRun may run on whichever thread completed the future, so the state changes are posted
    // back to the UI thread.
    initialization.thenRun(() -> activity.runOnUiThread(() -> {
      if (active() && current == generation && consent.canRequestAds()) {
        ready = true;
        loadVisibleAds();
      }
    }));
  }

  private static CompletableFuture<Void> initialization;

  private void loadVisibleAds() {
    // Called after readiness and on every resume; any missing condition makes it a no-op until the
    // next event that supplies it calls again.
    if (!ready || !resumed || !consent.canRequestAds()) return;
    for (var banner : banners) banner.load();
    preload();
  }

  void resume() {
    resumed = true;
    // Repeats a failed consent update once its 60-second wait has passed.
    if (consentRetryAt != 0 && android.os.SystemClock.elapsedRealtime() >= consentRetryAt) start();
    // Only banners currently shown are resumed; hidden ones stay paused until setForegroundBanner
    // brings them back.
    for (var banner : banners) if (banner.ad != null && banner.isShown()) banner.ad.resume();
    loadVisibleAds();
  }

  void pause() {
    resumed = false;
    for (var banner : banners) if (banner.ad != null) banner.ad.pause();
  }

  void clearAds() {
    // Invalidates pending initialization and interstitial callbacks; ready stays false until
    // afterConsent succeeds again.
    generation++;
    loading = ready = false;
    interstitial = null;
    for (var banner : banners) banner.release();
  }

  View banner() {
    return new Banner(false);
  }

  /** A list banner only loads while it is on screen. */
  View listBanner() {
    return new Banner(true);
  }

  /**
   * A vertical container holding a label and at most one AdView; load is attempted on attach,
   * width change, scroll, foreground switch and retry timers, and gates itself.
   */
  private final class Banner extends LinearLayout {
    private final TextView label;
    private AdView ad;
    private int widthDp, retries;
    private long retryAt;
    private final Runnable retry = this::load;
    private final ViewTreeObserver.OnScrollChangedListener onScroll = this::load;
    private final boolean lazy;

    Banner(boolean lazy) {
      super(activity);
      this.lazy = lazy;
      setOrientation(VERTICAL);
      setGravity(Gravity.CENTER_HORIZONTAL);
      label = new TextView(activity);
      label.setText(Words.l("जाहिरात", "Advertisement"));
      label.setGravity(Gravity.CENTER);
      label.setTextSize(12);
      label.setTextColor(Words.night(activity) ? 0xffaecac0 : 0xff50645a);
      // 12 dp above the label and a third of that below; after a load, the container's bottom
      // padding reuses the top value.
      int pad = Math.round(12 * getResources().getDisplayMetrics().density);
      label.setPadding(0, pad, 0, pad / 3);
      label.setVisibility(GONE);
      addView(label);
      addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        // The adaptive size depends on width, so only a width change reloads; posting runs load
        // after the current layout pass.
        if (right - left != oldRight - oldLeft) post(this::load);
      });
    }

    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // A banner attaching under a different root view hides and pauses banners in other roots, so
      // only the newest root shows ads.
      for (var banner : banners) {
        if (banner.getRootView() != getRootView()) banner.setForegroundBanner(false);
      }
      getViewTreeObserver().addOnScrollChangedListener(onScroll);
      banners.add(this);
      post(this::load);
    }

    @Override protected void onDetachedFromWindow() {
      getViewTreeObserver().removeOnScrollChangedListener(onScroll);
      // After removal, the root of the most recently attached remaining banner becomes visible
      // again and every banner under it is restored.
      banners.remove(this);
      release();
      if (!banners.isEmpty()) {
        var visible = banners.get(banners.size() - 1).getRootView();
        for (var banner : banners) if (banner.getRootView() == visible) banner.setForegroundBanner(true);
      }
      super.onDetachedFromWindow();
    }

    private void setForegroundBanner(boolean foreground) {
      // INVISIBLE keeps the slot's space; load returns early for any banner that is not VISIBLE.
      setVisibility(foreground ? VISIBLE : INVISIBLE);
      if (foreground) {
        if (resumed && ad != null) ad.resume();
        post(this::load);
      } else if (ad != null) {
        ad.pause();
      }
    }

    void load() {
      if (!isAttachedToWindow()) return;
      if (getVisibility() != VISIBLE || !ready || !resumed || !consent.canRequestAds()) return;

      // Width in dp; for example 1080 px at density 3.0 gives 360.
      int width = (int) (getWidth() / getResources().getDisplayMetrics().density);
      if (BuildConfig.BANNER_ID.isEmpty()) return;
      // Unchanged width with no retry due means nothing to do; a width change always continues.
      if (width == widthDp && (retryAt == 0 || android.os.SystemClock.elapsedRealtime() < retryAt)) return;
      // Due retries are also position-checked, so timers don't request ads for rows scrolled away.
      if (lazy || retryAt != 0) {
        // Skip loading while the slot is off screen.
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        // Off screen means the top edge lies more than one view height above the screen or below
        // the display height.
        if (loc[1] < -getHeight() || loc[1] > getResources().getDisplayMetrics().heightPixels) return;
      }
      // Reached with an unchanged width only when a retry is due, so the existing AdView is reused
      // and simply asked again.
      if (width == widthDp && ad != null) {
        retryAt = 0;
        removeCallbacks(retry);
        ad.loadAd(new AdRequest.Builder().build());
        return;
      }
      // A new width or first load discards the old view; a width of 0, as before layout, leaves
      // the slot empty until the layout listener reports a real width.
      release();
      if (width <= 0) return;
      widthDp = width;
      var view = ad = new AdView(activity);
      view.setAdUnitId(BuildConfig.BANNER_ID);
      // Inline adaptive banner for this width in dp, with 100 dp as the maximum height.
      view.setAdSize(com.google.android.gms.ads.AdSize.getInlineAdaptiveBannerAdSize(width, 100));
      view.setAdListener(new AdListener() {
        @Override public void onAdLoaded() {
          // Ignores callbacks from a view that has since been replaced or released.
          if (view != ad) return;
          removeCallbacks(retry);
          retryAt = 0;
          // Setting 2 means a later failure of this same view schedules no retry, since retrying
          // needs retries < 2.
          retries = 2;
          label.setVisibility(VISIBLE);
          setPadding(0, 0, 0, label.getPaddingTop());
          if (!BuildConfig.BUILD_TYPE.equals("release")) Log.d(TAG, "Banner loaded at " + width + "dp");
        }

        @Override public void onAdFailedToLoad(LoadAdError error) {
          if (view != ad) return;
          label.setVisibility(GONE);
          setPadding(0, 0, 0, 0);
          Log.w(TAG, "Banner " + error.getCode() + ": " + error.getMessage());
          // A new view retries at most twice, and never for invalid requests: the first failure
          // sets retries to 1 and waits 60000 ms, the second sets 2 and waits 120000 ms, a third
          // stops.
          if (retries < 2 && error.getCode() != AdRequest.ERROR_CODE_INVALID_REQUEST) {
            long delay = 60_000L * ++retries;
            retryAt = android.os.SystemClock.elapsedRealtime() + delay;
            postDelayed(retry, delay);
          }
        }
      });
      addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      view.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Resets width and retry state so the next load builds a new AdView; the view is removed
     * before it is destroyed.
     */
    void release() {
      removeCallbacks(retry);
      retryAt = 0;
      retries = widthDp = 0;
      label.setVisibility(GONE);
      setPadding(0, 0, 0, 0);
      var old = ad;
      if (old == null) return;
      ad = null;
      removeView(old);
      old.destroy();
    }
  }

  private void preload() {
    // Also skips while a load is pending, an ad is showing, or a held ad is under an hour old; an
    // hour-old ad falls through and is replaced.
    if (BuildConfig.INTERSTITIAL_ID.isEmpty()
        || firstSession || !ready || !resumed || showing || loading || !consent.canRequestAds()
        || interstitial != null
        && android.os.SystemClock.elapsedRealtime() - loadedAt < 60L * 60_000) return;
    interstitial = null;
    loading = true;
    // Results that arrive after clearAds are discarded through the captured generation.
    var current = generation;
    InterstitialAd.load(activity, BuildConfig.INTERSTITIAL_ID, new AdRequest.Builder().build(),
        new InterstitialAdLoadCallback() {
          @Override public void onAdLoaded(InterstitialAd ad) {
            if (current != generation) return;
            loading = false;
            interstitial = ad;
            loadedAt = android.os.SystemClock.elapsedRealtime();
            if (!BuildConfig.BUILD_TYPE.equals("release")) Log.d(TAG, "Interstitial loaded");
          }

          @Override public void onAdFailedToLoad(LoadAdError error) {
            if (current != generation) return;
            loading = false;
            Log.w(TAG, "Interstitial " + error.getCode() + ": " + error.getMessage());
          }
        });
  }

  /** Shows a loaded interstitial after a greeting is shared, when allowed. */
  void afterGreetingShare() {
    long now = android.os.SystemClock.elapsedRealtime();
    if (!active() || !ready || !resumed || firstSession || !consent.canRequestAds()
        || now - STARTED < 60_000 || now - lastBreak < 3 * 60_000) return;
    var ad = interstitial;
    // An ad held an hour or longer is not shown; preload replaces it on its next call.
    if (ad == null || now - loadedAt >= 60L * 60_000) return;
    // Cleared before showing so one ad object is never shown twice; dismissal or a show failure
    // clears showing and preloads the next.
    interstitial = null;
    showing = true;
    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override public void onAdShowedFullScreenContent() {
        // Static, so the cooldown counts from when an ad actually appeared and spans activities.
        lastBreak = android.os.SystemClock.elapsedRealtime();
        Metrics.log(activity, "ad_break", "interstitial");
      }

      @Override public void onAdDismissedFullScreenContent() {
        showing = false;
        preload();
      }

      @Override public void onAdFailedToShowFullScreenContent(AdError error) {
        Log.w(TAG, "Presentation: " + error.getMessage());
        showing = false;
        preload();
      }
    });
    ad.show(activity);
  }
}
