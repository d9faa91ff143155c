/*
 * Parses the bundled asset panchang-2027.json, a JSON array whose first twelve objects each become
 * one Panchang. Each holds a "lunar" string, a grid "offset" and one Day per date. load reads the
 * whole asset and turns any read or parse error into an IllegalStateException, so a bad asset
 * fails loudly rather than producing a partial calendar. dateAt uses the offset to place dates in
 * a 35-cell month grid.
 */
package in.marathi.calendar;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Panchang {

    static final class Day {
        final String tithi;
        final String phase;
        final String sign;
        final String rise;
        final String set;
        final String notes;
        final String summary;
        final boolean red;
        final boolean event;
        final boolean shubh;

        /**
         * Every key is required: a missing key or a wrong type throws JSONException, which load
         * wraps. Only rise and set are converted to Devanagari digits; the other strings are kept
         * exactly as stored.
         */
        Day(JSONObject json) throws JSONException {
            tithi = json.getString("tithi");
            phase = json.getString("phase");
            sign = json.getString("sign");
            rise = localDigits(json.getString("rise"));
            set = localDigits(json.getString("set"));
            notes = json.getString("notes");
            summary = json.getString("summary");
            red = json.getBoolean("red");
            event = json.getBoolean("event");
            shubh = json.getBoolean("shubh");
        }
    }

    final String lunar;
    final int offset;
    final Day[] days;

    private Panchang(JSONObject json) throws JSONException {
        lunar = json.getString("lunar");
        offset = json.getInt("offset");
        JSONArray array = json.getJSONArray("days");
        days = new Day[array.length()];
        for (int i = 0; i < days.length; i++) days[i] = new Day(array.getJSONObject(i));
    }

    // Maps a cell of the 5x7 month grid to a date, or 0 for an empty cell.
    int dateAt(int column, int cell) {
        // Adding 35 keeps the operand non-negative, because Java's % keeps the sign of the
        // dividend. Dates past cell 35 wrap to the top row. With offset 5 and 31 days, date 31
        // falls at index 35, which wraps to cell 0, column 0: (0 + 0 - 5 + 35) % 35 + 1 = 31. In
        // the same month, cell 0, column 1 gives 32, which exceeds 31, so 0 is returned.
        int date = (cell * 7 + column - offset + 35) % 35 + 1;
        return date <= days.length ? date : 0;
    }

    // Replaces ASCII digits with Devanagari digits.
    static String localDigits(String value) {
        char[] characters = value.toCharArray();
        for (int i = 0; i < characters.length; i++) {
            // U+0966 is Devanagari zero, so adding its distance from '0' shifts each digit to the
            // matching Devanagari digit; for example "6:05" becomes "६:०५", while ':' and other
            // characters are left unchanged.
            if (characters[i] >= '0' && characters[i] <= '9') characters[i] += '\u0966' - '0';
        }
        return new String(characters);
    }

    static Panchang[] load(Context context) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("panchang-2027.json"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
            // readLine drops the line breaks, which is harmless because JSON allows newlines only
            // as whitespace between tokens.
            JSONArray months = new JSONArray(text.toString());
            // Exactly twelve months are read. A shorter array throws, and any extra entries are
            // ignored.
            Panchang[] result = new Panchang[12];
            for (int i = 0; i < result.length; i++) result[i] = new Panchang(months.getJSONObject(i));
            return result;
        } catch (IOException | JSONException exception) {
            throw new IllegalStateException("Unable to read bundled calendar panchang-2027.json",
                    exception);
        }
    }
}
