/*
 * Posts the app's call-recording status notifications and offers two small text helpers. Both
 * status messages are built from the app string resource and passed to showNotification. That
 * method posts under the fixed id 100 with a tap action that opens Home, so each new status
 * replaces the last one. The class also reads an asset file into one string and formats timestamps
 * for display.
 */
package com.dorrivio.callrecorder.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.dorrivio.callrecorder.Home;
import com.phoneutils.crosspromotion.Utility;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

public class RecordingNotifications extends Utility {


    /**
     * @param context
     *                show the status of recorded call recording
     */
    public static void showRecordingNotification(Context context) {
        RecordingNotifications.showNotification(context, context.getResources().getString(R.string.app) + " Call is being Recorded!", R.drawable.ic_launcher);
    }


    /**
     * @param context
     *                show the status of failed call recording
     */
    public static void showFailedNotification(Context context) {
        RecordingNotifications.showNotification(context, "Failed to Record " + context.getResources().getString(R.string.app) + " Call!", R.drawable.ic_launcher);
    }


    /**
     * @param context
     * @param message
     * @param icon
     *                show the notification
     */
    public static void showNotification(Context context, String message, int icon) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message);

        Intent intent = new Intent(context, Home.class);
        // The activity is started from a notification, outside any existing task, so it gets a new
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and updates
        // its extras instead of adding another.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 100 means a later call replaces the shown notification rather than adding a
        // second one.
        notificationManager.notify(100, mBuilder.build());
    }


    /**
     * @param context
     *                cancel all notifications of the app
     */
    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, including the one with id 100.
        notificationManager.cancelAll();
    }


    /**
     * @param mgr
     * @param path
     * @return read string file
     */
    public static String readAssetFile(AssetManager mgr, String path) {
        // Stays empty if opening or reading fails before the first line is read.
        String contents = "";

        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = mgr.open(path);
            reader = new BufferedReader(new InputStreamReader(is));
            // The first line is taken without a leading newline and later lines are joined with
            // '\n', so a trailing newline is dropped: "a\nb\n" reads as "a\nb". An empty file
            // makes readLine return null, so null is returned.
            contents = reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                contents += '\n' + line;
            }
        } catch (final Exception e) {
            // Any failure is printed, and whatever was read up to then is returned.
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return contents;
    }


    /**
     * @param time
     * @return Date as String
     */
    public static String formatDate(long time) {
        // Day, short month name and year, then a 12-hour time with an AM/PM marker, using the
        // default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a");
        // format accepts the boxed long as milliseconds since the epoch.
        return sdf.format(time);
    }

}
