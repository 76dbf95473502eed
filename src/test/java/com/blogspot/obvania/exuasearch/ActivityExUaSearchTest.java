/*
 * Drives the search screen under Robolectric through RunApp.launch and checks what a user sees:
 * the query box's starting text, word-by-word autocomplete, the clear button, result rows rebuilt
 * from preferences, and the notification that leads back. Rows are seeded by writing a string
 * under the "save_results_string" preference before launch. In that string pApAp ends each field
 * and rArAr ends each row, with fields for name, link, description and a background color integer.
 * ActivityExUaSearch.resultViews is static and keeps row views across activity instances, so each
 * test first clears it.
 */
package com.blogspot.obvania.exuasearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityExUaSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearCachedRows() {
        // Without this, a later test would get the row views built by an earlier test's activity
        // instead of rows from its own saved string.
        ActivityExUaSearch.resultViews.clear();
    }

    /**
     * Only works when the background is a ColorDrawable; any other drawable throws
     * ClassCastException and fails the test.
     */
    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private void saveResults(String saved) {
        // commit writes synchronously, so the activity launched right after already reads the
        // string.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("save_results_string", saved).commit();
    }

    @Test
    public void opensWithDefaultThenLastQueryAndNotification() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent comes from the manifest's MAIN/LAUNCHER entry, so this shows the app
        // icon opens this screen.
        assertEquals(ActivityExUaSearch.class.getName(), launcher.getComponent().getClassName());
        ActivityController<ActivityExUaSearch> first = RunApp.launch();
        MultiAutoCompleteTextView box = first.get().findViewById(R.id.MultiAutoCompleteTextView1);
        // With no saved query the box starts with "music", and the cursor sits after its 5
        // characters.
        assertEquals("music", box.getText().toString());
        assertEquals(5, box.getSelectionStart());
        assertEquals(View.GONE, first.get().findViewById(R.id.progressBar1).getVisibility());
        // The notification is already posted once startup finishes.
        assertEquals("Back to the searching", RunApp.notification().extras.getString(Notification.EXTRA_TITLE));
        first.destroy();

        // A saved "save" value wins over the default; "old query" is 9 characters, so selection
        // end 9 puts the cursor at its end.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("save", "old query").commit();
        box = RunApp.launch().get().findViewById(R.id.MultiAutoCompleteTextView1);
        assertEquals("old query", box.getText().toString());
        assertEquals(9, box.getSelectionEnd());
    }

    @Test
    public void autocompleteReplacesOnlyTheLastWord() throws InterruptedException {
        ActivityController<ActivityExUaSearch> controller = RunApp.launch();
        MultiAutoCompleteTextView box = controller.get().findViewById(R.id.MultiAutoCompleteTextView1);
        box.requestFocus();
        // With the cursor at 8 after "rock doc", only the last word "doc" is filtered, which
        // matches the single suggestion.
        box.setText("rock do");
        box.setSelection(7);
        box.append("c");
        // the adapter filters on its own thread, then hands the matches to the main looper
        for (int i = 0; i < 100 && box.getAdapter().getCount() != 1; i++) {
            // Up to 100 polls 20 ms apart, about 2 s; if the count never reaches 1, the assertion
            // below fails.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, box.getAdapter().getCount());
        assertEquals("documentary", box.getAdapter().getItem(0));
        // onCommitCompletion applies an item only while the popup is showing; position 0 picks the
        // one match.
        box.showDropDown();
        box.onCommitCompletion(new CompletionInfo(0, 0, "documentary"));
        // Only "doc" is replaced, "rock " is kept, and a trailing space is added for the next
        // word.
        assertEquals("rock documentary ", box.getText().toString());
    }

    @Test
    public void clearButtonEmptiesTheQuery() {
        MultiAutoCompleteTextView box = RunApp.launch().get().findViewById(R.id.MultiAutoCompleteTextView1);
        ((ViewGroup) box.getParent()).getChildAt(2).performClick();
        assertEquals("", box.getText().toString());
    }

    @Test
    public void tappingRowsOpensLinksAndGreysThem() {
        // Each row's color field is -1, which as ARGB is 0xFFFFFFFF, opaque white.
        saveResults("OnepApAphttp://www.ex.ua/1pApApfirstpApAp-1rArArTwopApAphttp://www.ex.ua/2pApApsecondpApAp-1rArAr");
        ActivityExUaSearch activity = RunApp.launch().get();
        LinearLayout results = activity.findViewById(R.id.ll_results);

        View row = results.getChildAt(0);
        // Tapping the link area opens the URL with ACTION_VIEW and greys that row: backgrounds
        // 0xFF999999, link text 0xFF333333.
        row.findViewById(R.id.ll_btn_with_link).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.ex.ua/1", view.getDataString());
        assertEquals(0xFF999999, color(row.findViewById(R.id.ll_btn_with_link)));
        assertEquals(0xFF999999, color(row.findViewById(R.id.tvPageNumber)));
        assertEquals(0xFF333333, ((TextView) row.findViewById(R.id.tvLink)).getCurrentTextColor());

        row = results.getChildAt(1);
        // The alternative button wraps the view intent in a titled chooser and sets the whole
        // row's background to 0xFF777777.
        row.findViewById(R.id.btn_alternative).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Open the link with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertEquals("http://www.ex.ua/2", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertEquals(0xFF777777, color(row));
    }

    @Test
    public void rowsAreRebuiltFromSavedStringAndSurviveRecreateAndRestart() {
        // The first row has an extra field after its color, and the middle row has a non-numeric
        // color. Only two rows come out, numbered 1 and 2, so the bad row is dropped without using
        // up a number.
        saveResults("OnepApAphttp://www.ex.ua/1%20xpApApfirstpApAp-100rArArbrokenrArAr"
                + "BadpApAphttp://www.ex.ua/9pApApbadpApApnot-a-colorrArArTwopApAphttp://www.ex.ua/2pApApsecondpApAp-200rArAr");
        ActivityController<ActivityExUaSearch> controller = RunApp.launch();
        LinearLayout results = controller.get().findViewById(R.id.ll_results);
        assertEquals(2, results.getChildCount());
        View first = results.getChildAt(0), second = results.getChildAt(1);
        assertEquals("1", RunApp.text(first, R.id.tvPageNumber));
        assertEquals("www.ex.ua/1", RunApp.text(first, R.id.tvLink));
        assertEquals(-100, color(first.findViewById(R.id.ll_btn_with_link)));
        assertEquals("2", RunApp.text(second, R.id.tvPageNumber));
        assertEquals("Two", RunApp.text(second, R.id.tvName));

        // recreate makes a new activity. assertSame shows the cached row views are reattached, not
        // rebuilt.
        controller.recreate();
        results = controller.get().findViewById(R.id.ll_results);
        assertEquals(2, results.getChildCount());
        assertSame(first, results.getChildAt(0));

        // Stop and restart keep the same activity and layout, so the old results reference stays
        // valid and no duplicate rows are appended.
        controller.pause().stop().restart().start().resume();
        assertEquals(2, results.getChildCount());
        assertSame(second, results.getChildAt(1));
    }

    @Test
    public void notificationReturnsToTheRunningScreenAndGoesWithIt() throws Exception {
        ActivityController<ActivityExUaSearch> controller = RunApp.launch();
        // getSavedIntent gives the intent held inside the notification's PendingIntent.
        Intent back = shadowOf(RunApp.notification().contentIntent).getSavedIntent();
        assertEquals(ActivityExUaSearch.class.getName(), back.getComponent().getClassName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(back.getComponent(), 0);
        // singleTask makes the notification bring back the running instance instead of stacking a
        // new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        controller.destroy();
        // Destroying the activity cancels notification id 1.
        assertNull(RunApp.notification());
    }
}
