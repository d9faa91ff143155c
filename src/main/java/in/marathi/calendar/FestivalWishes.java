/*
 * Builds and shows one dialog for a calendar event. It holds the event header, a favourite
 * checkbox, a name field that signs the greeting on a styled card, and share and copy actions.
 * Below those come a banner, reminder controls and a website link. The constructor does all the
 * work and ends by showing the dialog, and show keeps no reference to it. The card view is both
 * the preview and the source of the shared PNG. The bitmap is drawn on the UI thread, written to a
 * file on a worker thread, and handed back to the UI thread for sharing. Every text action reads
 * message, so it sends exactly what the card currently shows.
 */
package in.marathi.calendar;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.util.function.Consumer;

/** Editable greeting text and the corresponding shareable card image. */
final class FestivalWishes {
    private final MainActivity activity;
    private final CalendarEvent event;
    private final float density;
    private final int ink;
    private final int muted;
    private final int primary;
    private final LinearLayout page;
    /**
     * Label and button compare their parent against card and page by identity to pick gravity and
     * layout params.
     */
    private final LinearLayout card;
    private final TextView message;

    private FestivalWishes(
            MainActivity activity,
            CalendarEvent event,
            CalendarAds ads,
            Consumer<Intent> share,
            boolean favourite,
            Runnable onFavourite) {
        this.activity = activity;
        this.event = event;
        density = activity.getResources().getDisplayMetrics().density;

        boolean night = Words.night(activity);
        // The palette is read once at construction, so a night-mode change while the dialog is
        // open does not recolour it.
        ink = night ? 0xffedf9f6 : 0xff162d25;
        muted = night ? 0xffb8ccc5 : 0xff50645a;
        primary = night ? 0xff89daca : 0xff11574d;

        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(18), dp(16), dp(18), dp(12));
        label(page, event.title(), 23, ink, true);
        label(page, Words.date(event.date) + " · " + event.other(), 14, muted, false);
        label(page, event.details(), 16, ink, false);

        CheckBox save = new CheckBox(activity);
        save.setText(Words.l("आवडते", "Favourite"));
        save.setChecked(favourite);
        save.setOnClickListener(v -> onFavourite.run());
        page.addView(save);

        label(page, Words.l("शुभेच्छा संदेश", "Greeting message"), 18, ink, true);
        EditText name = new EditText(activity);
        name.setSingleLine(true);
        // Eighty characters at most, which limits how tall the signed card can grow before it is
        // rendered.
        name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
        name.setHint(Words.l("तुमचे नाव (ऐच्छिक)", "Your name (optional)"));
        page.addView(name);

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(15), dp(16), dp(15));
        GradientDrawable paper = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] {0xff165e51, 0xff0d3831});
        paper.setCornerRadius(dp(16));
        card.setBackground(paper);
        // Card colours are fixed regardless of night mode, because the card is what gets rendered
        // and shared.
        label(card, "✦   ✧   ✦", 20, 0xffffd790, true);
        label(card, event.title(), 20, 0xffffffff, true);
        message = label(card, event.greeting(), 16, 0xffffffff, false);
        message.setLineSpacing(dp(3), 1);
        label(card, "calendar.example", 12, 0xffffd790, true);
        page.addView(card);

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // The message is rebuilt from the event greeting on every edit instead of
                // appended, so deletions never leave stale text. A name of only spaces trims to
                // empty and drops the signature line, while " A " becomes greeting + "\n— A".
                String value = sequence.toString().trim();
                message.setText(event.greeting()
                        + (value.isEmpty() ? "" : "\n— " + value));
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        // The dialog is built before the buttons because their actions dismiss it, and it is shown
        // only after every view is added.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(scroll)
                .setNegativeButton(Words.l("बंद", "Close"), null)
                .create();

        button(page, Words.l("संदेश शेअर करा", "Share message"), () -> {
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message.getText().toString());
            dialog.dismiss();
            share.accept(Intent.createChooser(intent, Words.l("शुभेच्छा शेअर करा", "Share greeting")));
        });

        LinearLayout row = new LinearLayout(activity);
        page.addView(row);
        button(row, Words.l("कॉपी", "Copy"), () -> {
            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
            clipboard.setPrimaryClip(ClipData.newPlainText("Greeting", message.getText().toString()));
            activity.toast(Words.l("संदेश कॉपी झाला.", "Copied."));
        });
        button(row, Words.l("शुभेच्छापत्र शेअर", "Share card"), () -> {
            // Returns null when the card has no size yet, for example before layout, and the tap
            // then does nothing.
            Bitmap image = renderCard();
            if (image == null) return;
            // Child 1 is the Share card button, since Copy was added to the row first. It stays
            // disabled while the worker writes the file, which blocks repeat taps.
            row.getChildAt(1).setEnabled(false);
            new Thread(() -> {
                Intent intent = cardIntent(image);
                activity.runOnUiThread(() -> {
                    // If the dialog was closed or the activity is ending, the finished result is
                    // dropped.
                    if (!dialog.isShowing() || activity.isDestroyed() || activity.isFinishing()) return;
                    row.getChildAt(1).setEnabled(true);
                    if (intent == null) {
                        activity.toast(Words.l("शुभेच्छापत्र तयार झाले नाही.",
                                "Could not create the greeting card."));
                        return;
                    }
                    // Logged only after a card intent was built successfully.
                    Metrics.log(activity, "share", event.english);
                    dialog.dismiss();
                    share.accept(Intent.createChooser(intent, Words.l("शुभेच्छापत्र शेअर", "Share card")));
                });
            }, "greeting-png").start();
        });
        page.addView(ads.banner());
        reminderControls();

        button(page, Words.l("वेबसाइटवर अधिक माहिती ↗", "More on the website ↗"), () ->
                activity.openExternal(Uri.parse(CalendarConfig.monthUrl(event.month))));
        dialog.show();
    }

    static void show(
            MainActivity activity,
            CalendarEvent event,
            CalendarAds ads,
            Consumer<Intent> share,
            boolean favourite,
            Runnable onFavourite) {
        new FestivalWishes(activity, event, ads, share, favourite, onFavourite);
    }

    private void reminderControls() {
        label(page, Words.l("स्मरणपत्र", "Reminder"), 18, ink, true);
        // Whether to offer the settings shortcut is decided once, when the dialog is built.
        if (!CalendarMessagingService.canNotify(activity)) {
            button(
                    page,
                    Words.l("सूचना सेटिंग्ज", "Notification settings"),
                    activity::notificationSettings);
        }

        CheckBox day = new CheckBox(activity);
        day.setText(Words.l("एक दिवस आधी", "One day before"));
        page.addView(day);
        // Created with empty text and no action; refresh sets the text and the listener is
        // attached below.
        Button remind = button(page, "", null);
        // Rereads the stored reminder each time. With one saved, the checkbox is locked to its
        // saved before flag and the button cancels it. Without one, the checkbox is editable and
        // the button offers to set a reminder.
        Runnable refresh = () -> {
            Reminders.Entry saved = Reminders.get(activity, event.id);
            day.setEnabled(saved == null);
            day.setChecked(saved != null && saved.before);
            remind.setText(saved == null
                    ? Words.l("सकाळी ९ वाजता स्मरणपत्र", "Remind me at 9 AM")
                    : Words.l("स्मरणपत्र रद्द करा", "Cancel reminder"));
        };
        refresh.run();
        remind.setOnClickListener(v -> {
            Reminders.Entry saved = Reminders.get(activity, event.id);
            if (saved != null) {
                Reminders.remove(activity, saved);
                refresh.run();
                return;
            }
            // Saving happens only inside the callback given to requestReminder, and it reads the
            // checkbox state at that moment. The text returned by save is shown as a toast.
            activity.requestReminder(() -> {
                activity.toast(Reminders.save(activity, event, day.isChecked()));
                refresh.run();
            });
        });
    }

    private Bitmap renderCard() {
        int sourceWidth = card.getWidth();
        int sourceHeight = card.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) return null;

        // Picks the largest uniform scale that keeps the image within 1080 wide and 4096 tall, so
        // it can also enlarge. A 360×480 card gives min(3.0, 8.53) = 3, producing 1080×1440.
        float scale = Math.min(1_080f / sourceWidth, 4_096f / sourceHeight);
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, Math.round(sourceWidth * scale)),
                Math.max(1, Math.round(sourceHeight * scale)),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is scaled so the card draws in its own view coordinates yet fills the larger
        // bitmap.
        canvas.scale(scale, scale);
        card.draw(canvas);
        return bitmap;
    }

    private Intent cardIntent(Bitmap image) {
        try {
            java.io.File directory = new java.io.File(activity.getCacheDir(), "greetings");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new java.io.IOException("No card directory");
            }
            // Each share deletes files older than 86,400,000 ms (one day), which keeps the cache
            // bounded while leaving recent files for apps still reading them.
            java.io.File[] old = directory.listFiles();
            if (old != null) {
                for (java.io.File stale : old) {
                    if (stale.lastModified() < System.currentTimeMillis() - 86_400_000L) {
                        stale.delete();
                    }
                }
            }
            // A unique temp name keeps a new card from overwriting one a receiving app may still
            // be reading.
            java.io.File file = java.io.File.createTempFile("card-", ".png", directory);
            try (java.io.FileOutputStream stream = new java.io.FileOutputStream(file)) {
                if (!image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw new java.io.IOException("Encoding failed");
                }
            }
            // The authority is the package name plus ".cards", and FileProvider resolves the file
            // only under a provider registered with that authority.
            Uri uri = FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".cards", file);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), "Greeting", uri));
            return intent;
        } catch (java.io.IOException failure) {
            return null;
        } finally {
            // The bitmap is recycled on every path, so callers must not use it after this call.
            image.recycle();
        }
    }

    /**
     * Converts density-independent units to pixels, rounded; at density 2.75, dp(16) is 44.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }

    private TextView label(LinearLayout parent, String text, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(5), 0, dp(5));
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        // Only card text is centred; page text keeps default gravity.
        if (parent == card) view.setGravity(Gravity.CENTER);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String text, Runnable action) {
        Button view = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        view.setAllCaps(false);
        view.setTextColor(primary);
        view.setText(text);
        if (action != null) view.setOnClickListener(v -> action.run());
        // Page children take their natural width, while row children get zero width and weight 1,
        // so they share the row equally.
        if (parent == page) {
            parent.addView(view);
        } else {
            parent.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return view;
    }
}
