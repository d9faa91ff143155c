/*
 * Hosts the calendar screen and connects it to the platform: notification permission and opt-in,
 * Firebase topic subscription, Play in-app updates, deep links, sharing and language switching.
 * onCreate first reads the stored language into Words.english, then builds CalendarAds and
 * CalendarScreen. On a fresh start it opens the "url" extra as a deep link; after recreation it
 * restores month, day, scroll and tabs from the saved Bundle. Notification actions pass through
 * permission, system settings or a confirmation dialog before writing the "notifications_enabled"
 * preference and syncing the "calendar_updates" topic. Play update checks run on every resume, and
 * a downloaded update leads to a restart prompt.
 */
package in.marathi.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupMenu;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.WindowCompat;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;

public class MainActivity extends ComponentActivity {

    /**
     * Created in onCreate; the result callbacks and menu handlers use it and assume onCreate has
     * already run.
     */
    private CalendarScreen screen;
    private CalendarAds ads;
    /**
     * Holds the action passed to requestReminder while the POST_NOTIFICATIONS request is in
     * flight; it is read only by the localPermission callback.
     */
    private Runnable pendingReminder;

    private AppUpdateManager updates;
    /**
     * Limits the automatic update dialog from checkUpdate(false); it is only ever set to true in
     * this class, so that dialog appears at most once per activity instance.
     */
    private boolean updatePromptVisible;

    /**
     * Launchers are registered as field initializers because the androidx API requires
     * registration before the activity reaches STARTED. The pending action is cleared before it
     * runs, so it can run at most once. A denial, or a grant with no stored action, falls through
     * to the settings prompt.
     */
    private final ActivityResultLauncher<String> localPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
        Runnable reminder = pendingReminder;
        pendingReminder = null;
        if (granted && reminder != null) reminder.run();
        else notificationSettingsPrompt();
    });

    /**
     * The result code is ignored, so a cancelled share also triggers the ad hook; it is posted to
     * the screen's queue rather than run inside the callback.
     */
    private final ActivityResultLauncher<Intent> greetingShare =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> screen.post(ads::afterGreetingShare));

    /**
     * Kept separate from localPermission: this one finishes the opt-in flow started in
     * askNotifications, while the other resumes a single reminder action.
     */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) enableNotifications();
                else toast(Words.l("सूचना परवानगी दिलेली नाही.", "Notifications permission denied."));
            });

    /**
     * Only non-OK results are reported; when the user accepts, download progress is picked up by
     * installListener.
     */
    private final ActivityResultLauncher<IntentSenderRequest> updateLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK) {
                    toast("App update not completed.");
                }
            });

    /**
     * runOnUiThread ensures the restart dialog is built on the main thread, whichever thread
     * delivers the install state.
     */
    private final InstallStateUpdatedListener installListener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) runOnUiThread(this::promptRestart);
    };

    /**
     * Three cases: the action runs at once if notifications can be posted; on API 33+ without the
     * runtime permission it is stored and the permission is requested; otherwise (permission held
     * or pre-33, yet notifications still blocked) only system settings can help, so the user is
     * pointed there.
     */
    void requestReminder(Runnable action) {
        if (CalendarMessagingService.canNotify(this)) {
            action.run();
        } else if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            pendingReminder = action;
            localPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            notificationSettingsPrompt();
        }
    }

    /**
     * Offers the user a route to the system notification settings when a reminder cannot be
     * posted; the Close button does nothing.
     */
    private void notificationSettingsPrompt() {
        new AlertDialog.Builder(this)
                .setMessage(Words.l("स्मरणपत्रांसाठी सूचना सुरू करा.",
                        "Enable notifications to receive reminders."))
                .setPositiveButton(Words.l("सेटिंग्ज उघडा", "Open settings"),
                        (dialog, which) -> notificationSettings())
                .setNegativeButton(Words.l("बंद", "Close"), null)
                .show();
    }

    /**
     * ACTION_APP_NOTIFICATION_SETTINGS exists from API 26 (O); older versions get the general
     * app-details page via a package: URI.
     */
    void notificationSettings() {
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Stores the inverse of the current language. recreate then reruns onCreate, which reads the
     * flag back into Words.english, so every label is rebuilt. apply updates the in-memory
     * preferences at once, so the new value is already visible when onCreate reads it.
     */
    void switchLanguage() {
        SharedPreferences settings =
                getSharedPreferences("calendar_preferences", MODE_PRIVATE);
        settings.edit().putBoolean("english", !Words.english).apply();
        recreate();
    }

    /**
     * settingsChanged runs immediately even though askNotifications may only open a dialog;
     * enableNotifications calls it again once the opt-in is actually saved. Like menu item 0, an
     * opt-in whose notifications are blocked counts as off, so the tap offers to enable them.
     */
    void togglePush() {
        if (CalendarMessagingService.optedIn(this)
                && CalendarMessagingService.canNotify(this)) disableNotifications();
        else askNotifications();
        screen.settingsChanged();
    }

    @Override
    @SuppressWarnings({"deprecation", "InlinedApi"})
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Read before any view is built so that every Words.l call made while constructing the
        // screen uses the stored language; the default is Marathi (false).
        Words.english = getSharedPreferences("calendar_preferences", MODE_PRIVATE)
                .getBoolean("english", false);
        CalendarMessagingService.createChannel(this);
        // Draws edge to edge. Status-bar icons are dark in day mode and light when Words.night
        // reports night mode.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(!Words.night(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightNavigationBars(!Words.night(this));
        } else {
            // Light navigation-bar icons need API 26, so older versions instead get a fixed dark
            // bar colour behind the default light icons.
            getWindow().setNavigationBarColor(0xFF162D25);
        }

        ads = new CalendarAds(this);
        screen = new CalendarScreen(this, this::showMenu, ads, greetingShare::launch);
        setContentView(screen);
        // Back goes to the screen first; screen.back() returning false means it had nothing to
        // close, so the activity finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (!screen.back()) finish();
            }
        });

        // The deep link is applied only on a fresh start. After recreation (rotation or a language
        // switch) the saved position wins, so the link is not reapplied.
        if (saved == null) openLink(getIntent().hasExtra("url")
                ? getIntent().getStringExtra("url") : getIntent().getDataString());
        else {
            screen.restore(saved.getInt("month"), saved.getInt("day"),
                    saved.getInt("scroll"));
            screen.restoreTabs(saved);
        }
        // Runs after both the deep-link path and the restore path.
        screen.refresh(false);

        // The install listener is registered once here and removed in onDestroy.
        updates = AppUpdateManagerFactory.create(this);
        updates.registerListener(installListener);
        ads.start();

        // Do not prompt on first launch. A permission request appears only after the
        // user taps Enable. Re-establish the token only for users who already opted in.
        if (CalendarMessagingService.optedIn(this)
                && CalendarMessagingService.canNotify(this)) {
            // Re-subscribes on each launch for opted-in users, so a subscription that failed
            // earlier is retried.
            syncSubscription(true);
        }
    }

    /**
     * Always switches to the first tab. The code expects the sanitised path to begin with
     * "/calendar" and strips those 9 characters. "/" shows the initial month, and a "months"
     * fragment also opens the picker. "/2027/<slug>", with or without a trailing "/" or
     * "/index.html", shows that month; a "festivals" fragment scrolls to the agenda. For example,
     * "/calendar/2027/" + MONTHS[3] + "/" shows month 3. Any other path goes to openExternal,
     * which ignores non-https URIs.
     */
    private void openLink(String deepLink) {
        screen.selectTab(0);
        Uri uri = Uri.parse(CalendarConfig.safeUrl(deepLink));
        String path = uri.getPath().substring("/calendar".length());
        if ("/".equals(path)) {
            screen.showMonth(initialMonth());
            if ("months".equals(uri.getFragment())) screen.chooseMonth();
            return;
        }
        for (int month = 0; month < CalendarConfig.MONTHS.length; month++) {
            String slug = CalendarConfig.MONTHS[month];
            if (("/2027/" + slug).equals(path)
                    || ("/2027/" + slug + "/").equals(path)
                    || ("/2027/" + slug + "/index.html").equals(path)) {
                screen.showMonth(month);
                if ("festivals".equals(uri.getFragment())) {
                    screen.scrollToAgenda();
                }
                return;
            }
        }
        openExternal(uri);
    }

    /**
     * Clamps to the 2027 calendar: any earlier year gives January (0), any later year December
     * (11), and during 2027 the current 0-based month from Words.india(). A date in March 2027
     * therefore gives 2.
     */
    private int initialMonth() {
        Calendar today = Words.india();
        int year = today.get(Calendar.YEAR);
        if (year < 2027) return 0;
        if (year > 2027) return 11;
        return today.get(Calendar.MONTH);
    }

    /**
     * The enabled state is captured once when the menu is built, so item 0 does what its label
     * said. Item ids equal their array positions 0–4. Id 5 is added only when the ads require
     * privacy options, so the switch's case 5 is reachable only then.
     */
    private void showMenu(View anchor) {
        boolean enabled = CalendarMessagingService.optedIn(this)
                && CalendarMessagingService.canNotify(this);
        PopupMenu menu = new PopupMenu(this, anchor);
        String[] labels = {
                enabled ? Words.l("सूचना बंद करा", "Disable notifications")
                        : Words.l("सणांच्या सूचना सुरू करा", "Enable festival alerts"),
                Words.l("महिना निवडा", "Choose month"),
                Words.l("महिना शेअर करा", "Share month"),
                Words.l("ॲप अपडेट तपासा", "Check for update"),
                Words.l("ब्राउझरमध्ये उघडा", "Open in browser")
        };
        // The arguments are group, item id, order and title; using the index for both id and order
        // keeps the display order equal to the switch cases.
        for (int i = 0; i < labels.length; i++) menu.getMenu().add(0, i, i, labels[i]);
        if (ads.needsPrivacyOptions()) {
            menu.getMenu().add(0, 5, 5, Words.l("जाहिरात गोपनीयता पर्याय",
                    "Ad privacy choices"));
        }
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0: if (enabled) disableNotifications(); else askNotifications(); return true;
                case 1: screen.chooseMonth(); return true;
                case 2: sharePage(); return true;
                case 3: checkUpdate(true); return true;
                case 4: openExternal(Uri.parse(CalendarConfig.monthUrl(screen.month()))); return true;
                case 5: ads.privacyOptions(); return true;
                default: return false;
            }
        });
        menu.show();
    }

    /**
     * Shares the URL of the month currently shown, as plain text through the system chooser.
     */
    private void sharePage() {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, CalendarConfig.monthUrl(screen.month()));
        startActivity(Intent.createChooser(text, Words.l("शेअर करा", "Share")));
    }

    /**
     * URIs whose scheme is not https are dropped silently; if no app can open the URI, the user
     * gets a toast instead of a crash.
     */
    void openExternal(Uri uri) {
        if (!"https".equalsIgnoreCase(uri.getScheme())) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException exception) {
            toast(Words.l("ब्राउझर उपलब्ध नाही.", "No browser available."));
        }
    }

    /**
     * True once at least one FirebaseApp is initialised for this context; every messaging call
     * here is guarded by it.
     */
    boolean firebaseReady() {
        return !FirebaseApp.getApps(this).isEmpty();
    }

    /**
     * The Enable branch mirrors requestReminder. On API 33+ without the permission it asks through
     * notificationPermission. If the permission is held but notifications are still blocked, it
     * opens settings and saves no opt-in. Only otherwise does it enable at once.
     */
    private void askNotifications() {
        if (!firebaseReady()) {
            toast("Firebase setup required to enable notifications.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(Words.l("सणांच्या सूचना", "Festival alerts"))
                .setMessage(Words.l("सण, व्रते आणि दिनदर्शिका अपडेटसाठी सूचना मिळवा. "
                                + "Firebase डिव्हाइस नोंदणी टोकन वापरते. सूचना कधीही बंद करू शकता.",
                        "Receive festival and calendar updates. Firebase uses a device token. "
                                + "You can turn alerts off at any time."))
                .setPositiveButton(Words.l("सुरू करा", "Enable"), (dialog, which) -> {
                    if (Build.VERSION.SDK_INT >= 33
                            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } else if (!CalendarMessagingService.canNotify(this)) {
                        notificationSettings();
                    } else {
                        enableNotifications();
                    }
                })
                .setNegativeButton(Words.l("नको", "Cancel"), null)
                .show();
    }

    /**
     * The opt-in is saved before subscribing. A failed subscription only shows a toast and the
     * flag stays true, so onCreate re-subscribes on a later launch.
     */
    private void enableNotifications() {
        getSharedPreferences("calendar_preferences", MODE_PRIVATE)
                .edit().putBoolean("notifications_enabled", true).apply();
        syncSubscription(true);
        screen.settingsChanged();
        toast(Words.l("सूचना सुरू करण्याची विनंती केली.", "Requested festival alerts."));
    }

    /**
     * cancelAll also clears notifications already on screen. The flag is saved as false even
     * without Firebase; the topic is left only when Firebase is ready.
     */
    private void disableNotifications() {
        getSharedPreferences("calendar_preferences", MODE_PRIVATE)
                .edit().putBoolean("notifications_enabled", false).apply();
        getSystemService(NotificationManager.class).cancelAll();
        if (firebaseReady()) syncSubscription(false);
        screen.settingsChanged();
        toast(Words.l("सूचना बंद केल्या.", "Online alerts disabled."));
    }

    /**
     * Subscribing turns token auto-init on and joins "calendar_updates", reporting failure only as
     * a toast. Unsubscribing turns auto-init off and leaves the topic with no failure handling.
     */
    private void syncSubscription(boolean subscribe) {
        if (!firebaseReady()) return;
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        if (subscribe) {
            messaging.setAutoInitEnabled(true);
            messaging.subscribeToTopic("calendar_updates")
                    .addOnFailureListener(error -> toast(Words.l(
                            "सूचना नोंदणी प्रलंबित आहे. इंटरनेट तपासा.",
                            "Registration pending. Check your connection.")));
        } else {
            messaging.setAutoInitEnabled(false);
            messaging.unsubscribeFromTopic("calendar_updates");
        }
    }

    /**
     * manual marks a user-initiated check: it starts the flexible flow directly and shows toasts
     * for "no update" and for failure. Automatic checks from onResume stay silent and instead show
     * one prompt whose Update button reruns the check as manual. A download that has finished but
     * is not yet installed leads to the restart prompt in both modes.
     */
    void checkUpdate(boolean manual) {
        if (updates == null) return;
        updates.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                promptRestart();
            } else if (info.updateAvailability()
                    == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                if (manual) {
                    updates.startUpdateFlowForResult(info, updateLauncher,
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build());
                } else if (!updatePromptVisible) {
                    updatePromptVisible = true;
                    new AlertDialog.Builder(this)
                            .setTitle(Words.l("नवीन App update", "App update"))
                            .setMessage(Words.l("नवीन आवृत्ती Google Play वर उपलब्ध आहे.",
                                    "A new version is available on Google Play."))
                            .setPositiveButton("Update", (dialog, which) -> checkUpdate(true))
                            .setNegativeButton(Words.l("नंतर", "Later"), null)
                            .show();
                }
            } else if (manual) {
                toast("No eligible Play update found.");
            }
        }).addOnFailureListener(error -> {
            if (manual) toast("Play update unavailable. Install through Google Play to check.");
        });
    }

    /**
     * Skipped while the activity is finishing or destroyed, because the dialog needs a live
     * window. completeUpdate restarts the app to install the downloaded update.
     */
    private void promptRestart() {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle(Words.l("Update तयार आहे", "Update ready"))
                .setMessage(Words.l("नवीन आवृत्ती वापरण्यासाठी App पुन्हा सुरू करा.",
                        "Restart the app to use the new version."))
                .setPositiveButton("Restart", (dialog, which) -> updates.completeUpdate())
                .setNegativeButton(Words.l("नंतर", "Later"), null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ads.resume();
        screen.foreground();
        // Every return to the foreground triggers a silent update check.
        if (updates != null) checkUpdate(false);
    }

    @Override
    protected void onPause() {
        // Ads are paused before the superclass call, while the activity is still in its resumed
        // state.
        ads.pause();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent. Only intents carrying a
        // "url" extra or a link (VIEW) change the screen.
        setIntent(intent);
        if (intent.hasExtra("url")) openLink(intent.getStringExtra("url"));
        else if (intent.getData() != null) openLink(intent.getDataString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The "month", "day" and "scroll" keys must match the ones onCreate reads back.
        screen.saveTabs(outState);
        outState.putInt("month", screen.month());
        outState.putInt("day", screen.day());
        outState.putInt("scroll", screen.scrollPosition());
        super.onSaveInstanceState(outState);
    }

    void toast(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // The install listener refers to this activity, so it is unregistered before destruction.
        ads.clearAds();
        if (updates != null) updates.unregisterListener(installListener);
        super.onDestroy();
    }
}
