/*
 * Loads the 2027 festival list from a cached copy of a remote JSON feed, falls back to the bundled
 * asset, and downloads fresh copies on demand. Each entry becomes an immutable event after field
 * checks, and a feed is accepted only if every entry is valid, ids are unique and all twelve
 * months appear. refresh writes the cache only after the downloaded bytes parse, through
 * AtomicFile, so a failed write leaves the previous copy in place.
 */
package in.marathi.calendar;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CalendarEvent {
  private static final String FILE = "festivals-2027.json";

  final String date;
  final int month, day;
  final String name, english, category, description, wish, descriptionEn, wishEn, id;

  private CalendarEvent(JSONObject item) throws JSONException {
    date = item.getString("date");
    // The pattern fixes year and shape; 2027-03-05 gives month 2 (zero-based, as GregorianCalendar
    // expects) and day 5.
    if (!date.matches("2027-[0-9]{2}-[0-9]{2}")) throw new JSONException("Invalid date");
    month = Integer.parseInt(date.substring(5, 7)) - 1;
    day = Integer.parseInt(date.substring(8));
    var calendar = new GregorianCalendar(2027, month, day);
    // With leniency off, getTimeInMillis throws IllegalArgumentException for impossible dates such
    // as 2027-02-30 instead of rolling them into March; its result is unused.
    calendar.setLenient(false);
    calendar.getTimeInMillis();
    name = item.getString("name");
    english = item.getString("english");
    // Joining date and English name allows one name on several dates but makes a repeat on the
    // same date a duplicate.
    id = date + "|" + english;
    category = item.getString("category");
    description = item.getString("description");
    wish = item.getString("wish");
    // English description and wish fall back to the primary fields when absent.
    descriptionEn = item.optString("descriptionEn", description);
    wishEn = item.optString("wishEn", wish);
    // Blank names or wishes and overlong text reject the whole feed, not just this entry.
    if (name.trim().isEmpty() || english.trim().isEmpty() || wish.trim().isEmpty()
        || wish.length() > 2_000 || wishEn.length() > 2_000
        || name.length() > 200 || english.length() > 200) throw new JSONException("Invalid festival");
  }

  String title() { return Words.l(name, english); }
  String other() { return Words.l(english, name); }
  String details() { return Words.l(description, descriptionEn); }
  String greeting() { return Words.l(wish, wishEn); }

  String categoryLabel() {
    if (!Words.english) return category;
    return switch (category) {
      case "सण" -> "Festival";
      case "राष्ट्रीय दिन" -> "National day";
      case "स्मृतिदिन" -> "Remembrance day";
      case "व्रत" -> "Vrat (fast)";
      default -> category;
    };
  }

  /**
   * Both languages' month names are included so a search matches either.
   */
  String searchable() {
    return name + " " + english + " " + category + " " + categoryLabel() + " "
        + CalendarConfig.MONTHS_MR[month] + " " + Words.MONTHS[month];
  }

  private static android.util.AtomicFile cache(Context context) {
    // The prefix versions the cache file.
    return new android.util.AtomicFile(new File(context.getCacheDir(), "2-" + FILE));
  }

  private static List<CalendarEvent> parse(byte[] bytes) throws JSONException {
    var root = new JSONArray(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
    // The whole feed is rejected above 500 entries.
    if (root.length() > 500) throw new JSONException("Too many events");
    var events = new ArrayList<CalendarEvent>();
    var ids = new HashSet<String>();
    var months = new HashSet<Integer>();
    for (int i = 0; i < root.length(); i++) {
      var event = new CalendarEvent(root.getJSONObject(i));
      if (!ids.add(event.id)) throw new JSONException("Duplicate event");
      months.add(event.month);
      events.add(event);
    }
    // Requires at least one event in each of the 12 months.
    if (months.size() != 12) throw new JSONException("Incomplete calendar");
    // Dates all share one zero-padded format, so string order is date order.
    events.sort(Comparator.comparing(event -> event.date));
    return events;
  }

  private static byte[] read(InputStream input) throws IOException {
    try (input) {
      var output = new ByteArrayOutputStream();
      var buffer = new byte[8_192];
      for (int read; (read = input.read(buffer)) != -1; ) {
        // Checked before writing, so the buffer never grows past 1,000,000 bytes.
        if (output.size() + read > 1_000_000) throw new IOException("Feed too large");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  static List<CalendarEvent> load(Context context) {
    try {
      return parse(read(cache(context).openRead()));
    } catch (IOException | JSONException | IllegalArgumentException ignored) {
      try {
        return parse(read(context.getAssets().open(FILE)));
      } catch (IOException | JSONException error) {
        throw new IllegalStateException("Invalid bundled festivals", error);
      }
    }
  }

  /** Downloads the feed, validates it and stores it in the cache. */
  static List<CalendarEvent> refresh(Context context) throws IOException, JSONException {
    var connection = (HttpURLConnection) new URL("https://festivals.example/calendar/assets/data/" + FILE)
        .openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    // With redirects not followed, a redirect response fails the HTTP 200 check.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/json");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Feed unavailable");
      var bytes = read(connection.getInputStream());
      var events = parse(bytes);
      var cache = cache(context);
      // finishWrite replaces the old cache only on success; failWrite discards the partial write.
      var output = cache.startWrite();
      try {
        output.write(bytes);
        cache.finishWrite(output);
      } catch (IOException error) {
        cache.failWrite(output);
        throw error;
      }
      return events;
    } finally {
      connection.disconnect();
    }
  }
}
