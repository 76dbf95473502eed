package com.blogspot.obvania.lib_my_pac_ads;

import android.app.Activity;

/**
 * Stand-in for the maker's ad library, an ad service that can't be had here: it shows no ad and
 * only keeps the calls the app makes working. Not the real library.
 */
public class MyAds {

    /** The real library would put an ad into the frame adFrameId after dayCountPause days. */
    public static void myStartAdWithDayCountPause(Activity activity, int adFrameId, String adId, int dayCountPause) {
    }

    public static void myAdonPause() {
    }

    public static void myAdonResume() {
    }

    public static void myAdonDestroy() {
    }
}
