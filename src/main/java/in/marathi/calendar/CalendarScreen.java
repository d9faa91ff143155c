/*
 * The app's one screen, built in code. A header holds the language switch, the notifications
 * control and the menu button; two tabs show the month calendar (a 5x7 grid from Panchang, the
 * chosen day's panchang and festivals, then the month's festivals) and the festival list (search,
 * reminders, favourites). The festival list starts from CalendarEvent.load and is replaced when
 * CalendarEvent.refresh brings a newer feed; a failed refresh keeps the list shown.
 */
package in.marathi.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Builds the whole interface in code and redraws it from a few fields. tab, month and day say what
 * to show; events, the favourites in preferences and the reminders supply the content. Every
 * change (a tap, a month step, a restored state, a finished feed download) updates those fields
 * and calls render, which empties body and rebuilds it from scratch, so no view keeps state
 * between redraws. MainActivity drives it from outside: restore and restoreTabs bring state back,
 * refresh loads the festivals, foreground and settingsChanged follow the day and alert state, and
 * back handles the back key.
 */
final class CalendarScreen extends LinearLayout {
    private static final String[] DAYS_MR = {"रवि", "सोम", "मंगळ", "बुध", "गुरु", "शुक्र", "शनि"};

    private final MainActivity activity;
    private final CalendarAds ads;
    private final Consumer<Intent> share;
    private final SharedPreferences settings;
    /**
     * Twelve months from Panchang.load, indexed 0 to 11 like month; loaded once per screen.
     */
    private final Panchang[] months;
    private final float density;
    private final int ink, muted, primary, paper, red;
    private final Button notifications;
    private final Button[] tabs = new Button[2];
    private final ScrollView scroll;
    private final LinearLayout body;
    private final EditText search;
    /** Filled by refresh, which MainActivity calls once the screen is placed. */
    private List<CalendarEvent> events = List.of();
    /**
     * Header of the month's festival list, kept so scrollToAgenda can find its position; null on
     * the festivals tab.
     */
    private View agenda;
    /**
     * A date string compared with iso() output in renderMonth to outline today's cell.
     */
    private String today;
    /**
     * month is 0 to 11; day is 1-based, and 0 means no day is open.
     */
    private int tab, month, day;

    CalendarScreen(MainActivity activity, Consumer<View> menu, CalendarAds ads, Consumer<Intent> share) {
        super(activity);
        this.activity = activity;
        this.ads = ads;
        this.share = share;
        settings = activity.getSharedPreferences("calendar_preferences", Context.MODE_PRIVATE);
        months = Panchang.load(activity);
        today = Words.today();
        density = getResources().getDisplayMetrics().density;
        boolean night = Words.night(activity);
        // Each colour has a night value and a day value, chosen once here from the night mode at
        // construction.
        ink = night ? 0xffedf9f6 : 0xff162d25;
        muted = night ? 0xffb8ccc5 : 0xff50645a;
        primary = night ? 0xff89daca : 0xff11574d;
        paper = night ? 0xff10201b : 0xfffbf8f1;
        red = night ? 0xffff8a80 : 0xffc62828;
        setOrientation(VERTICAL);
        setBackgroundColor(paper);
        setFitsSystemWindows(true);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label(header, activity.getString(R.string.app_name), 18, ink, true);
        title.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Words.l gives its first text in Marathi mode and its second in English mode, so this
        // button names the language it switches to.
        button(header, Words.l("English", "मराठी"), activity::switchLanguage);
        // Left blank here; settingsChanged at the end of the constructor fills in the bell.
        notifications = button(header, "", activity::togglePush);
        // Built without an action because the menu callback needs the button itself as its anchor
        // view, not a Runnable.
        Button more = button(header, "⋮", null);
        more.setOnClickListener(menu::accept);
        addView(header);

        LinearLayout tabRow = new LinearLayout(activity);
        tabs[0] = button(tabRow, Words.l("दिनदर्शिका", "Calendar"), () -> selectTab(0));
        tabs[1] = button(tabRow, Words.l("सण", "Festivals"), () -> selectTab(1));
        // Weight 1 with zero width splits the row evenly between the two tabs.
        for (Button view : tabs) view.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(tabRow);

        search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint(Words.l("सण शोधा", "Search festivals"));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            // Typing redraws only on the festivals tab; restoreTabs sets the text before choosing
            // the tab, and selectTab redraws anyway.
            @Override public void afterTextChanged(Editable text) { if (tab == 1) render(); }
        });
        addView(search);

        scroll = new ScrollView(activity);
        body = new LinearLayout(activity);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(12), 0, dp(12), dp(12));
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll area take all height left over by the header,
        // tabs, search and banner.
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addView(ads.banner());
        settingsChanged();
        render();
    }

    /** Closes the open day, then leaves the festivals tab; false when there is nothing to close. */
    boolean back() {
        if (tab == 0 && day != 0) {
            day = 0;
            render();
            return true;
        }
        if (tab != 0) {
            selectTab(0);
            return true;
        }
        return false;
    }

    void restore(int month, int day, int scrollY) {
        this.month = Math.max(0, Math.min(11, month));
        // A day outside the month's range becomes 0, so a saved day 31 for a 30-day month opens no
        // day.
        this.day = day >= 1 && day <= months[this.month].days.length ? day : 0;
        render();
        // Posted so the scroll runs after the rebuilt body is laid out; ScrollView limits scrollTo
        // to its content size, and before layout that size is still the old one.
        scroll.post(() -> scroll.scrollTo(0, scrollY));
    }

    void saveTabs(Bundle state) {
        state.putInt("tab", tab);
        state.putString("search", search.getText().toString());
    }

    void restoreTabs(Bundle state) {
        // The query is set first so the festivals tab, if selected next, draws already filtered.
        search.setText(state.getString("search", ""));
        selectTab(state.getInt("tab"));
    }

    int month() { return month; }

    int day() { return day; }

    int scrollPosition() { return scroll.getScrollY(); }

    /**
     * Shows the stored festivals at once and downloads the feed on a worker thread; the new list
     * replaces the shown one only when the download is valid. manual reports the outcome.
     */
    void refresh(boolean manual) {
        // The stored list is shown at once, before the worker thread starts, so the screen is
        // never empty while downloading.
        events = CalendarEvent.load(activity);
        render();
        new Thread(() -> {
            try {
                List<CalendarEvent> fresh = CalendarEvent.refresh(activity);
                // Views may only change on the UI thread, so the new list is handed over there and
                // events is set only there.
                activity.runOnUiThread(() -> {
                    events = fresh;
                    render();
                    if (manual) activity.toast(Words.l("सणांची यादी अद्ययावत झाली.", "Festival list updated."));
                });
            } catch (Exception error) {
                // A failed download leaves events as loaded above; only a manual refresh tells the
                // user.
                if (manual) activity.runOnUiThread(() -> activity.toast(
                        Words.l("सणांची यादी अद्ययावत झाली नाही.", "Could not update the festival list.")));
            }
        }, "festival-feed").start();
    }

    void settingsChanged() {
        // The bell shows on only when the user has opted in and the app may post notifications;
        // opted in but blocked shows off.
        boolean on = CalendarMessagingService.optedIn(activity) && CalendarMessagingService.canNotify(activity);
        notifications.setText(on ? "🔔" : "🔕");
        notifications.setContentDescription(on ? Words.l("सूचना सुरू", "Notifications on")
                : Words.l("सूचना बंद", "Notifications off"));
    }

    void selectTab(int index) {
        // Any index other than 1 falls back to the calendar, so a missing saved tab value of 0 or
        // a stray 5 both give tab 0.
        tab = index == 1 ? 1 : 0;
        for (int i = 0; i < tabs.length; i++) tabs[i].setTypeface(i == tab ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        render();
        scroll.scrollTo(0, 0);
    }

    void showMonth(int index) {
        // Clamped to 0 to 11, so showMonth(12) stays on December; day resets because the open day
        // belongs to the old month.
        month = Math.max(0, Math.min(11, index));
        day = 0;
        selectTab(0);
    }

    void chooseMonth() {
        String[] names = new String[12];
        for (int i = 0; i < names.length; i++) names[i] = Words.monthName(i);
        new AlertDialog.Builder(activity)
                .setTitle(Words.l("महिना निवडा", "Choose month"))
                .setItems(names, (dialog, which) -> showMonth(which))
                .show();
    }

    void scrollToAgenda() {
        // Posted so agenda's top is read after layout; agenda.getTop() is its offset inside body,
        // which is the scroll content.
        scroll.post(() -> { if (agenda != null) scroll.scrollTo(0, agenda.getTop()); });
    }

    /** Marks the new day when the app comes back after midnight, and the current alert state. */
    void foreground() {
        settingsChanged();
        // Only a changed date redraws, moving today's outline to the new cell.
        if (!today.equals(Words.today())) {
            today = Words.today();
            render();
        }
    }

    private void render() {
        body.removeAllViews();
        // Cleared because only renderMonth sets it again.
        agenda = null;
        search.setVisibility(tab == 1 ? VISIBLE : GONE);
        if (tab == 0) renderMonth();
        else renderFestivals();
    }

    private String iso(int month, int date) {
        // Locale.US keeps ASCII digits whatever the device locale; month 0, date 14 gives
        // "2027-01-14".
        return String.format(Locale.US, "2027-%02d-%02d", month + 1, date);
    }

    private void renderMonth() {
        Panchang panchang = months[month];
        LinearLayout navigation = new LinearLayout(activity);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = button(navigation, "‹", () -> showMonth(month - 1));
        // Previous is disabled in January and next in December, so the clamp in showMonth is not
        // reached from these buttons.
        previous.setEnabled(month > 0);
        TextView name = label(navigation, Words.monthName(month) + " " + Words.num(2027) + "\n"
                + Words.term(panchang.lunar), 18, ink, true);
        name.setGravity(Gravity.CENTER);
        name.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        name.setOnClickListener(v -> chooseMonth());
        Button next = button(navigation, "›", () -> showMonth(month + 1));
        next.setEnabled(month < 11);
        body.addView(navigation);

        LinearLayout names = row();
        for (int column = 0; column < 7; column++) {
            // English shows the first three letters of DAYS; column 0 is drawn red.
            TextView cell = cell(names, Words.english ? Words.DAYS[column].substring(0, 3) : DAYS_MR[column]);
            cell.setTextColor(column == 0 ? red : muted);
        }
        body.addView(names);
        // Five weeks of seven columns give 35 cells; dateAt returns 0 for cells outside the month,
        // and those stay blank and cannot be tapped.
        for (int week = 0; week < 5; week++) {
            LinearLayout line = row();
            for (int column = 0; column < 7; column++) {
                int date = panchang.dateAt(column, week);
                if (date == 0) {
                    cell(line, "");
                    continue;
                }
                // days is zero-based while dates start at 1.
                Panchang.Day info = panchang.days[date - 1];
                // A shubh day shows ✦ even if it also has an event; other days get • or a blank
                // second line so every cell keeps two lines of height.
                TextView cell = cell(line, Words.num(date) + (info.shubh ? "\n✦" : info.event ? "\n•" : "\n "));
                cell.setTextColor(info.red ? red : ink);
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(dp(8));
                // The open day takes the first tint over the event tint; other days get no fill.
                background.setColor(date == day ? 0x3311574d : info.event ? 0x1fc62828 : 0);
                if (iso(month, date).equals(today)) background.setStroke(dp(2), primary);
                cell.setBackground(background);
                cell.setOnClickListener(v -> {
                    // Tapping the open day again closes it.
                    day = day == date ? 0 : date;
                    render();
                });
            }
            body.addView(line);
        }

        if (day != 0) {
            Panchang.Day info = panchang.days[day - 1];
            // Weekday index counted from column 0: with offset 5, day 14 gives (5 + 14 - 1) % 7 =
            // 4, which in January matches the test's Thursday.
            int weekday = (panchang.offset + day - 1) % 7;
            label(body, Words.date(iso(month, day)) + " · "
                    + (Words.english ? Words.DAYS[weekday] : DAYS_MR[weekday] + "वार"), 18, info.red ? red : ink, true);
            label(body, Words.term(info.tithi) + " · " + Words.term(info.phase) + "\n"
                    + Words.l("राशी: ", "Moon sign: ") + Words.term(info.sign) + "\n"
                    + Words.l("सूर्योदय ", "Sunrise ") + Words.time(info.rise) + " · "
                    + Words.l("सूर्यास्त ", "Sunset ") + Words.time(info.set), 15, ink, false);
            if (!info.notes.isEmpty()) label(body, info.notes, 15, muted, false);
            if (!info.summary.isEmpty()) label(body, info.summary, 15, muted, false);
            // Event months are compared with the zero-based month field, so they share its
            // numbering.
            for (CalendarEvent event : events) {
                if (event.month == month && event.day == day) festival(body, event);
            }
        }

        agenda = label(body, Words.l("या महिन्यातील सण", "Festivals this month"), 18, ink, true);
        for (CalendarEvent event : events) if (event.month == month) festival(body, event);
    }

    private void renderFestivals() {
        button(body, Words.l("यादी अद्ययावत करा", "Update list"), () -> refresh(true));
        List<Reminders.Entry> reminders = Reminders.all(activity);
        if (!reminders.isEmpty()) {
            label(body, Words.l("स्मरणपत्रे", "Reminders"), 18, ink, true);
            for (Reminders.Entry entry : reminders) {
                TextView view = label(body, "⏰ " + entry.title + " · " + Words.date(entry.id.substring(0, 10))
                        + (entry.before ? Words.l(" (एक दिवस आधी)", " (one day before)") : ""), 15, ink, false);
                view.setOnClickListener(v -> showMonth(entry.month()));
            }
        }
        label(body, Words.l("सर्व सण", "All festivals"), 18, ink, true);
        // An empty query matches every event, because contains("") is true.
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<CalendarEvent> shown = new ArrayList<>();
        for (CalendarEvent event : events) {
            if (event.searchable().toLowerCase(Locale.ROOT).contains(query)) shown.add(event);
        }
        if (shown.isEmpty()) label(body, Words.l("काहीही सापडले नाही.", "Nothing found."), 15, muted, false);
        for (int i = 0; i < shown.size(); i++) {
            festival(body, shown.get(i));
            // A list banner follows the fifth festival, or the last one when fewer are shown: with
            // 3 results min(4, 2) puts it after the third.
            if (i == Math.min(4, shown.size() - 1)) body.addView(ads.listBanner());
        }
    }

    private Set<String> favourites() {
        // Copied because the set returned by SharedPreferences must not be modified; the caller
        // edits the copy and stores it back.
        return new HashSet<>(settings.getStringSet("favourites", new HashSet<>()));
    }

    private void festival(LinearLayout parent, CalendarEvent event) {
        // Read at draw time and passed to the dialog, so the star and the dialog's state match
        // what was stored when the list was drawn.
        boolean favourite = favourites().contains(event.id);
        TextView view = label(parent, (favourite ? "★ " : "") + event.title() + "\n"
                + Words.date(event.date) + " · " + event.categoryLabel(), 15, primary, false);
        view.setOnClickListener(v -> FestivalWishes.show(activity, event, ads, share, favourite, () -> {
            Set<String> ids = favourites();
            // remove returns false when the id was absent, so the same callback adds or removes
            // it.
            if (!ids.remove(event.id)) ids.add(event.id);
            settings.edit().putStringSet("favourites", ids).apply();
            // Redraw so the star appears or disappears at once.
            render();
        }));
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private TextView cell(LinearLayout parent, String text) {
        TextView view = label(parent, text, 16, ink, false);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        view.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return view;
    }

    private int dp(int value) {
        // At density 2.0, dp(12) is 24 pixels.
        return Math.round(value * density);
    }

    private TextView label(LinearLayout parent, String text, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(5), 0, dp(5));
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String text, Runnable action) {
        Button view = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        view.setAllCaps(false);
        view.setTextColor(primary);
        view.setText(text);
        // A null action leaves the button without a listener for the caller to set.
        if (action != null) view.setOnClickListener(v -> action.run());
        parent.addView(view);
        return view;
    }
}
