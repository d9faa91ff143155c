/*
 * Holds the app-wide language switch and the text helpers that read it. The static english flag
 * decides, at each call, whether l, num, time, date, monthName and term produce Marathi or English
 * output. Reminders.save also reads it. Dates are handled as "yyyy-MM-dd" strings, and today comes
 * from an India-time calendar, not the device zone.
 */
package in.marathi.calendar;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class Words {
    /**
     * Mutable and read on every call, so changing it changes all later formatting and newly saved
     * reminders.
     */
    static boolean english;

    /**
     * Zero-based like Calendar.MONTH and shares indexes with CalendarConfig.MONTHS_MR.
     */
    static final String[] MONTHS = {
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
    };
    static final String[] DAYS = {
            "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    };

    /**
     * Both texts are evaluated by the caller; only the returned one depends on the flag.
     */
    static String l(String marathi, String eng) { return english ? eng : marathi; }
    static String monthName(int index) { return l(CalendarConfig.MONTHS_MR[index], MONTHS[index]); }
    /** Devanagari numerals only in Marathi; English stays readable with ASCII numerals. */
    static String num(int value) {
        String ascii = Integer.toString(value);
        return english ? ascii : Panchang.localDigits(ascii);
    }

    /** In English, turns Devanagari digits into ASCII digits; other characters stay. */
    static String time(String value) {
        if (!english) return value;
        StringBuilder out = new StringBuilder();
        for (char ch : value.toCharArray())
            out.append(ch >= '०' && ch <= '९' ? (char) ('0' + (ch - '०')) : ch);
        return out.toString();
    }

    static boolean night(Context context) {
        // The mask keeps only the night bits; an undefined night mode counts as day.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Fixed to Asia/Kolkata whatever the device zone, unlike Reminders.when, which uses the
     * default zone.
     */
    static Calendar india() { return Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"), Locale.US); }

    static String today() {
        Calendar now = india();
        // Locale.US keeps ASCII digits; 5 March 2027 becomes "2027-03-05".
        return String.format(Locale.US, "%04d-%02d-%02d",
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE));
    }

    static String date(String iso) {
        // parseInt drops leading zeros: "2027-03-05" becomes "5 March 2027" in English; a longer
        // string makes substring(8) unparseable.
        return num(Integer.parseInt(iso.substring(8))) + ' '
                + monthName(Integer.parseInt(iso.substring(5, 7)) - 1) + ' '
                + num(Integer.parseInt(iso.substring(0, 4)));
    }

    /** In English, translates known Marathi calendar terms; other parts only get their digits converted. */
    static String term(String value) {
        if (!english) return value;
        StringBuilder out = new StringBuilder();
        // The zero-width lookarounds split around each space or slash and keep them as parts:
        // "चैत्र शु. प्रतिपदा" gives five parts and "Chaitra Sh. Pratipada".
        for (String part : value.split("(?=[ /])|(?<=[ /])")) {
            switch (part) {
                case "आषाढ": out.append("Ashadh"); break;
                case "मेष": out.append("Aries"); break;
                case "वृषभ": out.append("Taurus"); break;
                case "मिथुन": out.append("Gemini"); break;
                case "कर्क": out.append("Cancer"); break;
                case "सिंह": out.append("Leo"); break;
                case "कन्या": out.append("Virgo"); break;
                case "तूळ": out.append("Libra"); break;
                case "वृश्चिक": out.append("Scorpio"); break;
                case "धनु": out.append("Sagittarius"); break;
                case "मकर": out.append("Capricorn"); break;
                case "कुंभ": out.append("Aquarius"); break;
                case "मीन": out.append("Pisces"); break;
                case "वैशाख": out.append("Vaishakh"); break;
                case "ज्येष्ठ": out.append("Jyeshtha"); break;
                case "श्रावण": out.append("Shravan"); break;
                case "भाद्रपद": out.append("Bhadrapad"); break;
                case "आश्विन": out.append("Ashwin"); break;
                case "कार्तिक": out.append("Kartik"); break;
                case "मार्गशीर्ष": out.append("Margashirsha"); break;
                case "पौष": out.append("Paush"); break;
                case "माघ": out.append("Magh"); break;
                case "फाल्गुन": out.append("Phalgun"); break;
                case "चैत्र": out.append("Chaitra"); break;
                case "शु.": out.append("Sh."); break;
                case "कृ.": out.append("Kr."); break;
                case "शुक्ल": out.append("Shukla"); break;
                case "कृष्ण": out.append("Krishna"); break;
                case "प्रतिपदा": out.append("Pratipada"); break;
                case "द्वितीया": out.append("Dwitiya"); break;
                case "तृतीया": out.append("Tritiya"); break;
                case "चतुर्थी": out.append("Chaturthi"); break;
                case "पंचमी": out.append("Panchami"); break;
                case "षष्ठी": out.append("Shashthi"); break;
                case "सप्तमी": out.append("Saptami"); break;
                case "अष्टमी": out.append("Ashtami"); break;
                case "नवमी": out.append("Navami"); break;
                case "दशमी": out.append("Dashami"); break;
                case "एकादशी": out.append("Ekadashi"); break;
                case "द्वादशी": out.append("Dwadashi"); break;
                case "त्रयोदशी": out.append("Trayodashi"); break;
                case "चतुर्दशी": out.append("Chaturdashi"); break;
                case "पौर्णिमा": out.append("Purnima"); break;
                case "अमावस्या": out.append("Amavasya"); break;
                // Unmatched parts, including separators, keep their text but get Devanagari digits
                // turned into ASCII.
                default: out.append(time(part));
            }
        }
        return out.toString();
    }
}
