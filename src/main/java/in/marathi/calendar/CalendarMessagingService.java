/*
 * Shows pushed calendar messages as notifications only when the user has opted in through the
 * stored preference and the system allows posting. Data fields take precedence over the
 * notification payload, with fallback text when both are blank, and the link goes through
 * CalendarConfig.safeUrl before it is put on the tap intent that opens MainActivity. Token
 * refreshes subscribe to the updates topic again under the same conditions.
 */
package in.marathi.calendar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives push notifications. */
public class CalendarMessagingService extends FirebaseMessagingService {
  static void createChannel(Context context) {
    // Channels exist only from API 26; creating one that already exists is allowed and keeps its
    // user settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    var channel = new NotificationChannel("calendar_updates", "सण आणि दिनदर्शिका सूचना",
        NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("Festival reminders and calendar announcements");
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  static boolean optedIn(Context context) {
    return context.getSharedPreferences("calendar_preferences", MODE_PRIVATE)
        .getBoolean("notifications_enabled", false);
  }

  static boolean canNotify(Context context) {
    // From Android 13 posting needs the runtime permission, even when notifications are enabled in
    // settings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
    return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  @Override public void onNewToken(String token) {
    if (optedIn(this) && canNotify(this)) {
      // A new token needs the topic subscription again; users who have not opted in stay
      // unsubscribed.
      FirebaseMessaging.getInstance().subscribeToTopic("calendar_updates");
    }
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    if (!optedIn(this) || !canNotify(this)) return;
    createChannel(this);
    var data = message.getData();
    var title = data.get("title");
    var body = data.get("body");
    if (message.getNotification() != null) {
      if (title == null) title = message.getNotification().getTitle();
      if (body == null) body = message.getNotification().getBody();
    }
    if (title == null || title.trim().isEmpty()) title = getString(R.string.app_name);
    if (body == null || body.trim().isEmpty()) body = "नवीन दिनदर्शिका सूचना पहा.";
    var safeUrl = CalendarConfig.safeUrl(data.get("url"));
    // The hash serves as both notification id and request code, so separate messages get separate
    // notifications and tap intents; without an id the current time truncated to int is used.
    int id = message.getMessageId() == null
        ? (int) System.currentTimeMillis()
        : message.getMessageId().hashCode();
    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top, delivering the url
    // through onNewIntent instead of starting another copy.
    var intent = new Intent(this, MainActivity.class).putExtra("url", safeUrl)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_UPDATE_CURRENT replaces the extras if the same request code is reused.
    var tap = PendingIntent.getActivity(this, id, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    var builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, "calendar_updates") : new Notification.Builder(this);
    builder.setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
        .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
        .setContentIntent(tap).setAutoCancel(true).setColor(0xff164e47);
    getSystemService(NotificationManager.class).notify(id, builder.build());
  }
}
