/*
 * The calendar site's addresses and month names. Links are trusted only when they are https links
 * under the site's calendar path; anything else is replaced by the calendar home page.
 */
package in.marathi.calendar;

import android.net.Uri;

final class CalendarConfig {
    private static final String HOME = "https://festivals.example/calendar/";

    /** URL slugs of the months, zero-based like Calendar.MONTH. */
    static final String[] MONTHS = {
            "january", "february", "march", "april", "may", "june",
            "july", "august", "september", "october", "november", "december"
    };

    static final String[] MONTHS_MR = {
            "जानेवारी", "फेब्रुवारी", "मार्च", "एप्रिल", "मे", "जून",
            "जुलै", "ऑगस्ट", "सप्टेंबर", "ऑक्टोबर", "नोव्हेंबर", "डिसेंबर"
    };

    static String safeUrl(String url) {
        if (url == null || url.isEmpty()) return HOME;
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        boolean onSite = "https".equals(uri.getScheme()) && "festivals.example".equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null
                && path != null && path.startsWith("/calendar/") && !path.contains("..");
        return onSite ? url : HOME;
    }

    static String monthUrl(int month) {
        return HOME + "2027/" + MONTHS[month] + "/";
    }
}
