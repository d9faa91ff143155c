/*
 * Starts the app the way its host does (MainActivity created and resumed through Robolectric),
 * optionally with a deep link, and prints the texts on the screen.
 *   mvn -q test -Dtest=Start [-Durl=https://festivals.example/calendar/2027/march/]
 */
package in.marathi.calendar;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // The device starts the manifest's providers before the activity; Firebase's is one.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                "in.marathi.calendar.firebaseinitprovider");
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("url", System.getProperty("url"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) {
            System.out.println(text.getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
