/*
 * Shows or cancels one notification with id 1 that reopens ActivityExUaSearch when tapped and
 * shows the current query as its text. Each show call replaces the previous notification with the
 * same id.
 */
package com.blogspot.obvania.exuasearch;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class MyNotification {

    public static void myShowNotification(Context context, String searchString) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
        nBuilder.setSmallIcon(R.drawable.ic_launcher);
        nBuilder.setContentTitle(context.getResources().getString(R.string.back_to_the_searching));
        nBuilder.setContentText(searchString);
        nBuilder.setWhen(0);
        // Request code 0 and flags 0; tapping starts ActivityExUaSearch from the given context.
        nBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ActivityExUaSearch.class), 0));

        notificationManagerCompat.notify(1, nBuilder.build());
    }

    public static void myHideNotification(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Removes the notification posted by myShowNotification, as both use id 1.
        notificationManagerCompat.cancel(1);
    }
}
