/*
 * Checks, under Robolectric, the calendar rules that the app's jobs depend on. A cached feed must
 * be used only when every entry in it is valid. The January grid must wrap late dates into its top
 * row. Links must fall back to the home address unless they are HTTPS links under the site's
 * calendar path. Dates, times and terms must follow the chosen language. Words.english is shared
 * static state, so any test that flips it relies on the @After method to restore Marathi.
 */
package in.marathi.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: feed checks, the month grid, safe links and text in two languages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String HOME = "https://festivals.example/calendar/";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void marathi() {
        // Runs after every test because the language test sets the flag to true, and test order is
        // not fixed.
        Words.english = false;
    }

    /** Caches the bundled feed with Holi renamed and one more change; true when load takes the cache. */
    private boolean cacheAccepted(String from, String to) throws Exception {
        String bundled = new String(app.getAssets().open("festivals-2027.json").readAllBytes(), StandardCharsets.UTF_8);
        // The Holi rename is the marker: load returns "Holi Festival" only if it took the cache.
        // The second replace injects the change under test, and empty from and to leave the feed
        // valid.
        String feed = bundled.replace("\"english\":\"Holi\"", "\"english\":\"Holi Festival\"").replace(from, to);
        Files.writeString(new File(app.getCacheDir(), "2-festivals-2027.json").toPath(), feed);
        return CalendarEvent.load(app).stream().anyMatch(event -> event.english.equals("Holi Festival"));
    }

    @Test
    public void cachedFeedIsRejectedWholeForAnyInvalidEntry() throws Exception {
        // Baseline: the rename alone must be accepted, so each false result below comes from its
        // injected change.
        assertTrue(cacheAccepted("", ""));
        // An impossible date, a date in the wrong year and December dates moved into November must
        // each make the whole cache be rejected.
        assertFalse(cacheAccepted("2027-03-22", "2027-02-30"));
        assertFalse(cacheAccepted("2027-03-22", "2026-03-22"));
        assertFalse(cacheAccepted("2027-12-", "2027-11-"));
        assertFalse(cacheAccepted("\"english\":\"Holi Festival\"", "\"english\":\" \""));
    }

    @Test
    public void gridWrapsLastDatesToTheTopRow() {
        Panchang january = Panchang.load(app)[0];
        // The first cell holds 31, a wrapped late date, while the 1st of January sits at (5, 0).
        assertEquals(31, january.dateAt(0, 0));
        assertEquals(0, january.dateAt(1, 0));
        assertEquals(1, january.dateAt(5, 0));
        assertEquals(30, january.dateAt(6, 4));
    }

    @Test
    public void onlySiteLinksOverHttpsAreKept() {
        assertEquals(HOME + "2027/may/", CalendarConfig.safeUrl(HOME + "2027/may/"));
        // Another host, plain http, a path outside /calendar/, an explicit port, a dot-dot
        // segment, text that is not a link and null all fall back to HOME.
        assertEquals(HOME, CalendarConfig.safeUrl("https://elsewhere.example/calendar/2027/may/"));
        assertEquals(HOME, CalendarConfig.safeUrl("http://festivals.example/calendar/2027/may/"));
        assertEquals(HOME, CalendarConfig.safeUrl("https://festivals.example/other/"));
        assertEquals(HOME, CalendarConfig.safeUrl("https://festivals.example:8443/calendar/"));
        assertEquals(HOME, CalendarConfig.safeUrl("https://festivals.example/calendar/../admin"));
        assertEquals(HOME, CalendarConfig.safeUrl("not a link"));
        assertEquals(HOME, CalendarConfig.safeUrl(null));
    }

    @Test
    public void digitsDatesAndTermsFollowTheLanguage() {
        assertEquals("५ मार्च २०२७", Words.date("2027-03-05"));
        assertEquals("६:०५", Words.time("६:०५"));
        assertEquals("चैत्र शु. प्रतिपदा", Words.term("चैत्र शु. प्रतिपदा"));
        Words.english = true;
        assertEquals("5 March 2027", Words.date("2027-03-05"));
        // In English mode, Devanagari digits become ASCII digits, and terms are transliterated
        // with their numbers converted.
        assertEquals("6:05", Words.time("६:०५"));
        assertEquals("Chaitra Sh. Pratipada 1", Words.term("चैत्र शु. प्रतिपदा १"));
    }
}
