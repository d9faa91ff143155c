/*
 * Stores festival reminders in a private preferences file, schedules a wake-up alarm for each, and
 * posts a notification when one fires. save rejects a past time or a 61st entry, schedules the
 * alarm, then writes a JSON array of title, before flag and language under the event id. Each
 * alarm Intent carries the id in its data URI, so remove and onReceive can rebuild an equal
 * PendingIntent or look the entry back up. onReceive uses FIRE to tell a fired reminder from any
 * other broadcast, which instead re-arms every stored reminder.
 */
package in.marathi.calendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public final class Reminders extends BroadcastReceiver {
    /**
     * Any action other than this one makes onReceive reschedule all stored reminders instead of
     * posting.
     */
    private static final String FIRE = "in.marathi.calendar.REMIND";

    static final class Entry {
        final String id, title;
        final boolean before, english;

        Entry(String id, String title, boolean before, boolean english) {
            this.id = id;
            this.title = title;
            this.before = before;
            this.english = english;
        }

        /**
         * Zero-based month taken from characters 5 and 6 of the id; an id beginning "2027-03-14"
         * gives 2.
         */
        int month() { return Integer.parseInt(id.substring(5, 7)) - 1; }

        /** 09:00 on the festival day, or on the day before. */
        long when() {
            Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
            // clear() zeroes seconds and milliseconds, so the result is exactly 09:00:00.000 in
            // the device's default time zone.
            c.clear();
            // The year is fixed at 2027; only month and day come from the id.
            c.set(2027, month(), Integer.parseInt(id.substring(8, 10)), 9, 0);
            // add rolls across month ends: a 1 March festival with before set gives 28 February at
            // 09:00.
            if (before) c.add(Calendar.DATE, -1);
            return c.getTimeInMillis();
        }

        String body() {
            // english picks the language, then before picks the tomorrow or today word, followed
            // by the title.
            return (english ? before ? "Tomorrow" : "Today" : before ? "उद्या" : "आज") + " · " + title;
        }

        PendingIntent alarm(Context context) {
            Intent intent = new Intent(context, Reminders.class)
                    .setAction(FIRE)
                    .setData(new Uri.Builder().scheme("calendar-reminder").authority("festival").appendPath(id).build());
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        void schedule(Context context) {
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            // Scheduling an id again replaces its alarm because the PendingIntent is equal;
            // setAndAllowWhileIdle may run in Doze but is not exact.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when(), alarm(context));
        }
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("festival_reminders", Context.MODE_PRIVATE);
    }

    static Entry get(Context context, String id) {
        // A missing key or a value that is not a JSON array of string, boolean, boolean gives
        // null.
        String value = store(context).getString(id, null);
        if (value == null) return null;
        try {
            JSONArray item = new JSONArray(value);
            return new Entry(id, item.getString(0), item.getBoolean(1), item.getBoolean(2));
        } catch (JSONException error) {
            return null;
        }
    }

    static List<Entry> all(Context context) {
        List<Entry> result = new ArrayList<>();
        for (String id : store(context).getAll().keySet()) {
            Entry entry = get(context, id);
            if (entry != null) result.add(entry);
        }
        // Earliest firing time first; entries that failed to parse are already dropped.
        result.sort(Comparator.comparingLong(Entry::when));
        return result;
    }

    static String save(Context context, CalendarEvent event, boolean before) {
        Entry entry = new Entry(event.id, event.title(), before, Words.english);
        // With before set for a festival tomorrow, the alarm is today at 09:00, so saving at 10:00
        // today is refused.
        if (entry.when() <= System.currentTimeMillis())
            return Words.l("स्मरणपत्राची वेळ निघून गेली आहे.", "That reminder time has passed.");

        // The count includes an entry already stored under this id, so replacing one at the cap is
        // refused too.
        if (all(context).size() >= 60)
            return Words.l("कमाल ६० स्मरणपत्रे जतन करता येतात.", "You can save up to 60 reminders.");

        // The language is captured now, so the notification keeps it even if Words.english changes
        // later.
        String value = new JSONArray().put(entry.title).put(before).put(entry.english).toString();
        // Scheduling happens before the write; putString overwrites an existing entry with the
        // same id.
        entry.schedule(context);
        store(context).edit().putString(entry.id, value).apply();
        return Words.l("स्मरणपत्र जतन केले.", "Reminder saved.");
    }

    static void remove(Context context, Entry entry) {
        context.getSystemService(AlarmManager.class).cancel(entry.alarm(context));
        store(context).edit().remove(entry.id).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!FIRE.equals(intent.getAction())) {
            // Future reminders are re-armed from storage; ones whose time has passed are deleted
            // without a notification.
            for (Entry entry : all(context))
                if (entry.when() > System.currentTimeMillis()) entry.schedule(context);
                else remove(context, entry);
            return;
        }

        // Intents without data, or whose id is no longer stored, are ignored.
        if (intent.getData() == null) return;
        Entry entry = get(context, intent.getData().getLastPathSegment());
        if (entry == null) return;
        // The entry is deleted before the permission check, so a fired reminder is used up even
        // when nothing is shown.
        store(context).edit().remove(entry.id).apply();
        if (!CalendarMessagingService.canNotify(context)) return;

        CalendarMessagingService.createChannel(context);
        // Opens the reminder's month page at its festivals anchor, reusing an existing
        // MainActivity on top instead of stacking a new one.
        Intent open = new Intent(context, MainActivity.class)
                .putExtra("url", CalendarConfig.monthUrl(entry.month()) + "#festivals")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // These Intents differ only in extras, so a per-id request code keeps UPDATE_CURRENT from
        // rewriting another reminder's pending URL.
        PendingIntent pending = PendingIntent.getActivity(context, entry.id.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, "calendar_updates")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(entry.english ? "Festival reminder" : "सणाचे स्मरणपत्र")
                .setContentText(entry.body())
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        // Tagging with the id gives each reminder its own notification; a repeat for the same id
        // replaces it.
        context.getSystemService(NotificationManager.class).notify(entry.id, 1, notification);
    }
}
