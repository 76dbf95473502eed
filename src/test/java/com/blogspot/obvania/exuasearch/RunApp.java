/*
 * Helpers shared by both test classes: start the screen from its launcher intent, run a search end
 * to end, and read the notification and row texts. A search clicks the Search button and takes the
 * service intent the screen started from the shadow application. It runs ServiceExUaSearch on the
 * test thread, then idles the main looper so results handed back reach the layout before
 * returning. The class annotations fix a 360x640 dp mdpi screen with native graphics, so run draws
 * real pixels.
 */
package com.blogspot.obvania.exuasearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric as a user would: mvn test -Dtest=RunApp [-Dquery=...].
 * Prints the screen and writes it to target/screen.png. Not a test: the normal run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RunApp {

    /** Starts the screen as the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    static ActivityController<ActivityExUaSearch> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume; idling afterwards runs whatever the activity
        // posted to the main looper during startup.
        ActivityController<ActivityExUaSearch> controller = Robolectric.buildActivity(ActivityExUaSearch.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Types the query, taps Search, runs the service with the intent the screen started, delivers the rows. */
    static void search(ActivityExUaSearch activity, String query) {
        TextView box = activity.findViewById(R.id.MultiAutoCompleteTextView1);
        box.setText(query);
        ((ViewGroup) box.getParent()).getChildAt(1).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Null when the screen started no service, as for an empty query; then nothing runs.
        if (intent != null) {
            // handleIntent calls the service's intent handler directly on this thread, so fetching
            // and parsing finish before the next line.
            Robolectric.buildIntentService(ServiceExUaSearch.class, intent).create().handleIntent();
        }
        // Delivers what the service posted to the main thread, so the rows exist when this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification notification() {
        Context app = RuntimeEnvironment.getApplication();
        // Notification id 1; returns null while none is active, as after the activity is
        // destroyed.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    static String text(View row, int id) {
        // Throws if the id is missing from the row or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws IOException {
        ActivityExUaSearch activity = launch().get();
        // Optional -Dquery; without it only the startup state is printed and saved.
        String query = System.getProperty("query");
        if (query != null) search(activity, query);

        System.out.println("Query box: " + ((TextView) activity.findViewById(R.id.MultiAutoCompleteTextView1)).getText());
        LinearLayout results = activity.findViewById(R.id.ll_results);
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            System.out.println(text(row, R.id.tvPageNumber) + ". " + text(row, R.id.tvName) + " | "
                    + text(row, R.id.tvLink) + " | " + text(row, R.id.tvDescription));
        }
        Notification n = notification();
        System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT));

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the screen qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and each run overwrites the file.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
