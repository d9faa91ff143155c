/*
 * Drives MainActivity end to end under Robolectric, starting it with a "url" extra the way links
 * and notifications do. Views are found by their visible text through a depth-first search of the
 * window, clicked, and the main looper is idled so posted work and dialogs appear. Work the app
 * does on other threads (card sharing, feed download, ads) is awaited by polling with short
 * sleeps. Each test checks results at the platform boundary: started intents, scheduled alarms,
 * posted notifications, toasts, the clipboard and stored preferences. Words.english is static, so
 * tests that change it set it back.
 */
package in.marathi.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, from MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** As the device does before any activity: the manifest's Firebase provider starts Firebase. */
    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "in.marathi.calendar.firebaseinitprovider");
    }

    /**
     * setup() runs create, start and resume; idling afterwards runs anything the activity posted,
     * such as a month picker.
     */
    private ActivityController<MainActivity> start(String url) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("url", url)).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Returns the first shown TextView, buttons included, whose text contains the given piece; the
     * header and tab row come before the body, so "सण" finds the tab before any heading containing
     * that word.
     */
    private static TextView find(View view, String text) {
        // isShown skips hidden views, such as the search box on the calendar tab.
        if (view instanceof TextView found && found.isShown() && found.getText().toString().contains(text)) return found;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView child = find(group.getChildAt(i), text);
                if (child != null) return child;
            }
        }
        return null;
    }

    private static TextView find(MainActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View dialogView() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private static void click(View view) {
        // Asserting here makes a missing view fail the test with a clear error instead of a
        // NullPointerException.
        assertNotNull(view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static CalendarScreen screen(MainActivity activity) {
        // The menu button sits in the header, and the header's parent is the screen.
        return (CalendarScreen) find(activity, "⋮").getParent().getParent();
    }

    private static void menu(MainActivity activity, int item) {
        click(find(activity, "⋮"));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item found by id, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void monthGridShowsDayPanchangAndFestivals() {
        // The month URL opens January; text is checked in Marathi digits.
        MainActivity activity = start(CalendarConfig.monthUrl(0)).get();
        assertNotNull(find(activity, "जानेवारी २०२७"));
        click(find(activity, "१४"));
        assertNotNull(find(activity, "१४ जानेवारी २०२७ · गुरुवार"));
        assertNotNull(find(activity, "सूर्योदय"));
        assertEquals(14, screen(activity).day());
        assertNotNull(find(activity, "मकर संक्रांत"));
    }

    @Test
    public void monthPickerFromLinkAndMenu() {
        // The "#months" fragment makes the activity open the month picker at start.
        MainActivity activity = start("https://festivals.example/calendar/#months").get();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(12, picker.getListView().getAdapter().getCount());
        // Item 4 is May, month index 4.
        shadowOf(picker).clickOnItem(4);
        assertEquals(4, screen(activity).month());
        menu(activity, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        assertNotNull(find(activity, "नोव्हेंबर २०२७"));
    }

    @Test
    public void deepLinksOpenMonthsAndSendOtherPagesToTheBrowser() {
        // The "#festivals" fragment still opens month 8.
        ActivityController<MainActivity> controller = start(CalendarConfig.monthUrl(8) + "#festivals");
        assertEquals(8, screen(controller.get()).month());
        // A page on the site that is not a month page goes to the browser as ACTION_VIEW.
        controller.newIntent(new Intent().putExtra("url", "https://festivals.example/calendar/about/"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://festivals.example/calendar/about/", browser.getDataString());
        // A plain VIEW intent with a month path works like the extra: march gives index 2.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://festivals.example/calendar/2027/march/index.html")));
        assertEquals(2, screen(controller.get()).month());
    }

    @Test
    public void festivalListSearchesBothLanguages() {
        MainActivity activity = start(null).get();
        click(find(activity, "सण"));
        assertNotNull(find(activity, "गुढीपाडवा"));
        // Lower-case English finds the Marathi title, so each event's search text holds both
        // names; Gudhi Padwa drops out.
        findSearch(activity.getWindow().getDecorView()).setText("holi");
        ShadowLooper.idleMainLooper();
        assertNotNull(find(activity, "होळी"));
        assertNull(find(activity, "गुढीपाडवा"));
    }

    /**
     * Returns the first EditText: on the screen the search box, in the festival dialog the name
     * field.
     */
    private static EditText findSearch(View view) {
        if (view instanceof EditText text) return text;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText child = findSearch(group.getChildAt(i));
                if (child != null) return child;
            }
        }
        return null;
    }

    private View openFestival(MainActivity activity, String name) {
        click(find(activity, "सण"));
        click(find(activity, name));
        // Returns the dialog's window so the next lookups stay inside it.
        return dialogView();
    }

    @Test
    public void greetingIsSignedSharedCopiedAndLinked() throws Exception {
        MainActivity activity = start(null).get();
        View dialog = openFestival(activity, "दसरा");
        // Surrounding spaces are trimmed, so the signature line shows the name alone after the
        // dash.
        findSearch(dialog).setText("  Asha ");
        TextView message = find(dialog, "— Asha");
        assertNotNull(message);
        click(find(dialog, "कॉपी"));
        assertEquals(message.getText().toString(), activity.getSystemService(android.content.ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        click(find(dialog, "वेबसाइटवर"));
        // The site link for Dasara opens October, month index 9.
        assertEquals(CalendarConfig.monthUrl(9), shadowOf(app).getNextStartedActivity().getDataString());

        click(find(dialog, "शुभेच्छापत्र शेअर"));
        // The card is drawn off the main thread, so this waits up to 100 × 50 ms = 5 s for the
        // chooser.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Intent card = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = card.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The image goes out through the app's content provider authority, not as a raw file path.
        assertEquals("in.marathi.calendar.cards", uri.getAuthority());
        assertTrue(new File(activity.getCacheDir(), "greetings").listFiles()[0].length() > 0);

        // A fresh dialog is opened to test the text share on its own.
        dialog = openFestival(activity, "दसरा");
        click(find(dialog, "संदेश शेअर करा"));
        Intent text = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("दसऱ्याच्या"));
    }

    @Test
    public void favouritesAreKeptAndMarked() {
        MainActivity activity = start(null).get();
        click(find(openFestival(activity, "होळी"), "आवडते"));
        assertNotNull(find(activity, "★ होळी"));
        // The favourite id is the date and the English name joined by "|".
        assertTrue(app.getSharedPreferences("calendar_preferences", Context.MODE_PRIVATE)
                .getStringSet("favourites", null).contains("2027-03-22|Holi"));
    }

    @Test
    public void remindersAreSetListedFiredAndRescheduled() {
        // Granted first so reminders can schedule and post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start(null).get();
        click(find(openFestival(activity, "दसरा"), "सकाळी ९"));
        assertEquals("स्मरणपत्र जतन केले.", ShadowToast.getTextOfLatestToast());
        Reminders.Entry entry = Reminders.get(app, "2027-10-10|Dasara");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm fires exactly at the reminder's computed time.
        assertEquals(entry.when(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(find(activity, "सण"));
        assertNotNull(find(activity, "⏰ दसरा"));

        shadowOf(alarms).getScheduledAlarms().clear();
        // After a reboot the stored reminder is scheduled again, once.
        new Reminders().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        Intent fire = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Replays the alarm's saved intent as if it had fired.
        new Reminders().onReceive(app, fire);
        var posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(CalendarConfig.monthUrl(9) + "#festivals", open.getStringExtra("url"));
        // A fired reminder removes itself from storage.
        assertNull(Reminders.get(app, entry.id));
    }

    @Test
    public void pushOptInSubscribesAndMessagesArePosted() {
        // Stored as opted in while the notification permission is still not granted.
        app.getSharedPreferences("calendar_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("notifications_enabled", true).commit();
        MainActivity activity = start(null).get();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        // Opted in before, but notifications are blocked now: the bell shows off and offers to enable.
        click(find(activity, "🔕"));
        assertTrue(CalendarMessagingService.optedIn(app));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(CalendarMessagingService.optedIn(app));
        assertNotNull(find(activity, "🔔"));

        CalendarMessagingService service = Robolectric.setupService(CalendarMessagingService.class);
        // The host is not the site, so CalendarConfig.safeUrl replaces the link with the calendar
        // home page.
        service.onMessageReceived(new RemoteMessage.Builder("calendar")
                .addData("title", "Update").addData("url", "https://elsewhere.example/").build());
        var posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("https://festivals.example/calendar/",
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("url"));

        // Menu item 0 opts out, and posted notifications are cleared too.
        menu(activity, 0);
        assertFalse(CalendarMessagingService.optedIn(app));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void monthIsSharedAndOpenedInTheBrowser() {
        MainActivity activity = start(CalendarConfig.monthUrl(5)).get();
        menu(activity, 2);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(CalendarConfig.monthUrl(5),
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        menu(activity, 4);
        assertEquals(CalendarConfig.monthUrl(5), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadedUpdateLeadsToRestartPrompt() throws Exception {
        MainActivity activity = start(null).get();
        FakeAppUpdateManager fake = new FakeAppUpdateManager(activity);
        // The private update manager and its install listener are swapped by reflection so the
        // fake can drive the update flow.
        var field = MainActivity.class.getDeclaredField("updates");
        field.setAccessible(true);
        field.set(activity, fake);
        var listener = MainActivity.class.getDeclaredField("installListener");
        listener.setAccessible(true);
        fake.registerListener((com.google.android.play.core.install.InstallStateUpdatedListener) listener.get(activity));

        activity.checkUpdate(true);
        ShadowLooper.idleMainLooper();
        assertEquals("No eligible Play update found.", ShadowToast.getTextOfLatestToast());
        // A flexible update is offered; accepting, downloading and finishing it leads to the
        // restart prompt.
        fake.setUpdateAvailable(3, AppUpdateType.FLEXIBLE);
        activity.checkUpdate(true);
        ShadowLooper.idleMainLooper();
        assertTrue(fake.isConfirmationDialogVisible());
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        ShadowLooper.idleMainLooper();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(fake.isInstallSplashScreenVisible());
    }

    @Test
    public void languageSwitchIsKept() {
        ActivityController<MainActivity> controller = start(null);
        click(find(controller.get(), "English"));
        // Recreating the activity keeps English on, and the switch button then offers Marathi.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(Words.english);
        assertNotNull(find(controller.get(), "मराठी"));
        assertNotNull(find(controller.get(), "Calendar"));
        // Reset so the next activity and later tests start in Marathi, except as stored
        // preferences say otherwise; the fresh start still showing English proves the choice was
        // stored.
        Words.english = false;
        MainActivity again = start(null).get();
        assertNotNull(find(again, "Festivals"));
        Words.english = false;
    }

    @Test
    public void adsFollowConsentWithBannersAndPrivacyOptions() {
        MainActivity activity = start(null).get();
        // Ads load asynchronously; up to 50 idles are allowed before the checks.
        for (int i = 0; i < 50 && find(activity, "Test ad") == null; i++) ShadowLooper.idleMainLooper();
        assertNotNull(find(activity, "जाहिरात"));
        assertNotNull(find(activity, "Test ad"));
        // Menu item 5 opens the privacy options; the banner stays afterwards.
        menu(activity, 5);
        assertNotNull(find(activity, "Test ad"));
    }

    @Test
    public void feedRefreshReplacesTheListFromTheSite() throws Exception {
        // Mirrors the site's path to the festival file, with Holi's English name changed so the
        // new list can be told apart.
        Path site = Files.createTempDirectory("site");
        Files.createDirectories(site.resolve("assets/data"));
        String json = new String(app.getAssets().open("festivals-2027.json").readAllBytes(), StandardCharsets.UTF_8)
                .replace("\"english\":\"Holi\"", "\"english\":\"Holi Festival\"");
        Files.writeString(site.resolve("assets/data/festivals-2027.json"), json);
        var server = feed.FeedServer.start(site);
        try {
            MainActivity activity = start(null).get();
            click(find(activity, "सण"));
            click(find(activity, "यादी अद्ययावत करा"));
            // Waits up to 200 × 50 ms = 10 s for the success toast from the feed thread.
            for (int i = 0; i < 200 && !"सणांची यादी अद्ययावत झाली.".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("सणांची यादी अद्ययावत झाली.", ShadowToast.getTextOfLatestToast());
            List<CalendarEvent> cached = CalendarEvent.load(app);
            // The changed name changes the id, which proves the cached list was replaced.
            assertTrue(cached.stream().anyMatch(event -> event.id.equals("2027-03-22|Holi Festival")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void backClosesDayThenTabThenFinishes() {
        ActivityController<MainActivity> controller = start(CalendarConfig.monthUrl(3));
        MainActivity activity = controller.get();
        click(find(activity, "१४"));
        // Recreating keeps the month and the open day.
        controller.recreate();
        activity = controller.get();
        assertEquals(3, screen(activity).month());
        assertEquals(14, screen(activity).day());
        // The first back press closes the open day.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, screen(activity).day());
        click(find(activity, "सण"));
        controller.recreate();
        activity = controller.get();
        assertNotNull(find(activity, "सर्व सण"));
        // Back leaves the festivals tab, and a further back with nothing open finishes the
        // activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(find(activity, "या महिन्यातील सण"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsFollowAdConsent() throws Exception {
        start(null);
        var enabled = Metrics.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // Analytics are on after start, following the consent obtained then, and allow(false)
        // turns them off.
        assertTrue(enabled.getBoolean(null));
        Metrics.allow(app, false);
        assertFalse(enabled.getBoolean(null));
    }
}
