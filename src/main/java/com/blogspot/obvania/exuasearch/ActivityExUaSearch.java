/*
 * Runs the search screen: it restores the last query and any earlier results, starts
 * ServiceExUaSearch with a new query, and shows each result as a view that arrives through the
 * public static handler. The static fields hold the current activity's layout, progress bar and
 * context, so the callback and openLink always work on the most recently created instance.
 * resultViews keeps the built views across activity recreation so they can be re-added instead of
 * rebuilt. When both the layout and that cache are empty, results are rebuilt from the string
 * saved in preferences and posted through the same handler.
 */
package com.blogspot.obvania.exuasearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blogspot.obvania.lib_my_pac_ads.MyAds;

import java.util.ArrayList;
import java.util.Random;

public class ActivityExUaSearch extends Activity {

    private MultiAutoCompleteTextView autoCompleteText;
    private String searchString;
    SharedPreferences sp;
    /**
     * Created in onCreate and used only to pick a random horizontal padding for each result view.
     */
    static Random random;
    /**
     * Assigned in onCreate and built on callback, so each message's obj must be an inflated
     * part_result view.
     */
    public static Handler handler;
    static LinearLayout ll_results;
    static Context context;
    static ProgressBar progressBar;

    /**
     * Static, so it outlives a rotated or recreated activity; myRestoreResults re-adds these views
     * to the new layout.
     */
    static ArrayList<View> resultViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = this;
        setContentView(R.layout.lay_global_search);
        overridePendingTransition(0, 0);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        random = new Random();
        handler = new Handler(callback);
        autoCompleteText = (MultiAutoCompleteTextView) findViewById(R.id.MultiAutoCompleteTextView1);

        // Restores the query saved under "save" by clickSearch, or the default start string the
        // first time.
        autoCompleteText.setText(sp.getString("save", getResources().getString(R.string.start_search_string)));
        autoCompleteText.setSelection(autoCompleteText.getText().length());

        // Suggestions appear once the current token, as chosen by the tokenizer, has at least 3
        // characters.
        autoCompleteText.setThreshold(3);
        MyAutoComplite.setAutocompleteText(this, autoCompleteText);

        ll_results = (LinearLayout) findViewById(R.id.ll_results);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);   // hide it

        myRestoreResults();
        MyAds.myStartAdWithDayCountPause(this, R.id.fl_ad, getResources().getString(R.string.ads_id), 7);

        // show notification
        MyNotification.myShowNotification(this, "");
    }

    /**
     * Acts only when the layout is empty. With no cached views it rebuilds from preferences;
     * otherwise it re-adds the cache. For example, after a rotation the new layout has 0 children
     * and the cache holds 5 views, so those 5 are added again.
     */
    void myRestoreResults() {
        if (ll_results.getChildCount() == 0) {
            if (resultViews.size() == 0) {
                myPrepareBtnFromSaved();
            } else {
                myFillLayoutIfNeed();
            }
        }
    }

    private void myFillLayoutIfNeed() {
        Log.d("ax", "fill list from array");
        runOnUiThread(new Runnable() {
            public void run() {
                for (View v : resultViews) {
                    ll_results.addView(v);
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        myRestoreResults();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyAds.myAdonDestroy();
        // Detaching the views lets the next instance add the cached views to its own layout,
        // because a view that still has a parent cannot be added elsewhere.
        ll_results.removeAllViews();
        MyNotification.myHideNotification(this);
        Log.d("ax", "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyAds.myAdonPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
        MyAds.myAdonResume();
    }

    /**
     * Clears the saved results before anything else, even for an empty query, so a later rebuild
     * from preferences shows no results from an older search.
     */
    public void clickSearch(View v) {
        // clear results in shared
        sp.edit().putString("save_results_string", "").commit();

        sp.edit().putString("save", autoCompleteText.getText().toString()).commit();
        searchString = autoCompleteText.getText().toString();
        if (searchString.length() != 0) {

            // run service, send search_string
            ll_results.removeAllViews();
            resultViews.clear();
            progressBar.setVisibility(View.VISIBLE);
            ll_results.removeAllViews();
            Log.d("ax", searchString);
            // The query goes to the service as the "search_string" extra; the results come back as
            // views posted to handler.
            startService(new Intent(this, ServiceExUaSearch.class).putExtra("search_string", searchString));

            // hide progress bar after a timeout
            progressBar.postDelayed(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            }, 20000);  // 20s

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(autoCompleteText.getWindowToken(), 0);

            MyNotification.myShowNotification(this, searchString);
        }
    }

    public void clickClear(View v) {
        autoCompleteText.setText("");
    }

    /**
     * With isNormal true the link opens directly; otherwise a chooser lets the user pick the app.
     * Uses the static context of the latest activity.
     */
    public static void openLink(Uri link, boolean isNormal) {
        Intent i = new Intent(Intent.ACTION_VIEW, link);
        if (isNormal) {
            context.startActivity(i);
        } else {
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.what_use_to_open_link)));
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On Enter key-up the text loses newlines and outer spaces before the search, e.g. "
        // cats\n" becomes "cats"; the event still goes on to super.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                    String s = autoCompleteText.getText().toString();
                    s = s.replace("\n", "");
                    s = s.trim();
                    autoCompleteText.setText(s);
                    autoCompleteText.setSelection(autoCompleteText.getText().length());
                    clickSearch(null);
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // receives a result view, wires its click listeners and adds it to the results list
    private static Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final View vi = (View) msg.obj;
            FrameLayout llClick = (FrameLayout) vi.findViewById(R.id.ll_btn_with_link);
            llClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String link = v.getTag().toString();
                    openLink(Uri.parse(link), true);
                    // Marks the result as visited: grey, with darker text.
                    v.setBackgroundColor(0xFF999999);
                    vi.findViewById(R.id.tvPageNumber).setBackgroundColor(0xFF999999);
                    ((TextView) v.findViewById(R.id.tvLink)).setTextColor(0xFF333333);
                    ((TextView) v.findViewById(R.id.tvName)).setTextColor(Color.BLACK);
                }
            });

            Button btn_alternative = (Button) vi.findViewById(R.id.btn_alternative);
            btn_alternative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vb) {
                    String link = vb.getTag().toString();
                    openLink(Uri.parse(link), false);
                    ((View) vb.getParent()).setBackgroundColor(0xFF777777);
                }
            });

            // Horizontal padding always totals 20 but is split at random, e.g. 7 gives 7 left and
            // 13 right.
            int randPadding = random.nextInt(20);
            vi.setPadding(randPadding, 0, 20 - randPadding, 0);

            ll_results.addView(vi);
            resultViews.add(vi);  // add to array to restore view after rotate

            // A count of 1 means this is the first result of the current list.
            if (ll_results.getChildCount() == 1) {
                progressBar.setVisibility(View.GONE);   // hide progress bar
            }
            // Returning false also lets the Handler's own handleMessage run after this callback.
            return false;
        }
    };

    /**
     * Records in the saved string are separated by "rArAr" and fields by "pApAp", in the order
     * name, link, description, integer colour. A record that has fewer than four fields or a
     * non-integer colour is logged and skipped, and its page number is not used. An empty saved
     * string yields one empty record, which fails on arrTemp[1], so nothing is added.
     */
    void myPrepareBtnFromSaved() {
        Log.d("ax", "get results from saved");

        String resultsString = sp.getString("save_results_string", "");
        String[] resStrings = resultsString.split("rArAr");

        int pageNumber = 1;
        for (int i = 0; i < resStrings.length; i++) {
            try {
                String[] arrTemp = resStrings[i].split("pApAp");
                String name = arrTemp[0];
                String link = arrTemp[1];
                String description = arrTemp[2];
                int btnResultColor = Integer.parseInt(arrTemp[3]);

                View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.part_result, null);
                TextView tvName = (TextView) v.findViewById(R.id.tvName);
                TextView tvLink = (TextView) v.findViewById(R.id.tvLink);
                TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);
                TextView tvPageNumber = (TextView) v.findViewById(R.id.tvPageNumber);
                FrameLayout ll_btn_with_link = (FrameLayout) v.findViewById(R.id.ll_btn_with_link);
                Button btn_alternative = (Button) v.findViewById(R.id.btn_alternative);

                String linkForView = link.replace("http://", "");
                if (linkForView.contains("%"))
                    linkForView = linkForView.split("%")[0];

                tvLink.setText(linkForView);
                tvName.setText(name);
                tvDescription.setText(description);
                tvPageNumber.setText("" + pageNumber);

                // The click listeners in callback read the link back from these tags.
                ll_btn_with_link.setTag(link);
                btn_alternative.setTag(link);

                ll_btn_with_link.setBackgroundColor(btnResultColor);
                tvPageNumber.setBackgroundColor(btnResultColor);

                // The view is added to the layout and cache by callback when the message is
                // handled, not here.
                Message msg = handler.obtainMessage(0, v);
                handler.sendMessage(msg);
                pageNumber++;
            } catch (Exception e) {
                Log.e("ax", "myPrepareBtnFromSaved->" + e);
            }
        }
    }

}
