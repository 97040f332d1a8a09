/*
 * Stores, updates, deletes and reads call-recording history rows through the history provider's
 * selector, update builder and cursor. Writes build a HistoryUpdateBuilder and either insert a row
 * or update the rows matched by a HistorySelector on ids, while deletes go straight through a
 * selector. Reads walk a cursor, copy each row into a RecordingItem and refresh its labels. The
 * two grouping readers bucket those items by their stored day label in a Hashtable, load each
 * group's time label and sort the groups newest first. Every method is static and keeps no state
 * between calls.
 */
package com.dorrivio.callrecorder.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorrivio.callrecorder.model.RecordingGroup;
import com.dorrivio.callrecorder.model.RecordingItem;
import com.dorrivio.callrecorder.provider.history.HistoryCursor;
import com.dorrivio.callrecorder.provider.history.HistorySelector;
import com.dorrivio.callrecorder.provider.history.HistoryUpdateBuilder;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class RecordingManager {
    private static final String LOG_TAG = RecordingManager.class.getName();

    /**
     * @param context
     * delete recordings older than the configured retention period.
     */
    public static void deleteOldRecordings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The retention choice is stored as a string preference and parsed to an int that indexes
        // days below, so it must be 0 to 3; when unset, "3" selects the last entry, 365 days.
        int deletionType = Integer.parseInt(prefs.getString(context.getString(R.string.key_deletion_type), "3"));
        // Retention periods in days, one per preference index: 30, 90, 180 and 365.
        long days[] = {30, 30 * 3, 30 * 6, 365};

        for (int i = 0; i < days.length; i++) {
            // Converts days to milliseconds; the int factor is 86,400,000 and multiplying by the
            // long element keeps the result long, for example 365 days giving 31,536,000,000,
            // which would not fit in an int.
            days[i] = days[i] * (24 * 3600 * 1000);
        }

        // With preference "1", the cut-off is now minus 7,776,000,000 ms, which is 90 days.
        long thresholdDate = System.currentTimeMillis() - days[deletionType];

        // Rows matched by whereDateBefore for this cut-off are removed in one call.
        new HistorySelector().whereDateBefore(thresholdDate).delete(context);
    }


    /**
     * @param context
     * @param item
     * save new recording to database
     */
    public static void saveRecording(Context context, RecordingItem item) {
        // Each item field is copied into the row; the id is not set here.
        HistoryUpdateBuilder values = new HistoryUpdateBuilder();
        values.setDuration(item.duration);
        values.setDirection(item.direction);
        values.setFilename(item.fileName);
        values.setDate(item.date);
        // The day label stored here is the exact key that getGroupedRecordings and
        // getFavouriteGroups use to group rows.
        values.setTheday(item.getDateLabel());
        // Booleans are stored as 1 or 0, and the readers treat only 1 as true.
        values.setFavourite(item.favourite ? 1 : 0);
        values.setDrive(item.drive ? 1 : 0);
        values.insert(context);
    }


    /**
     * @param context
     * @param id
     * make the recordings specified as 'favourite'
     */
    public static void markFavourites(Context context, long[] id) {
        HistoryUpdateBuilder values = new HistoryUpdateBuilder();
        values.setFavourite(1);
        // Sets favourite to 1 on every row whose id is in the array; count is the number of rows
        // changed and is used only for the log.
        int count = values.update(context, new HistorySelector().whereId(id));

        Log.e(LOG_TAG, "Records favourite record:" + count);
    }

    /**
     * @param groups
     * This sort List<RecordingGroup>  in descending order of date.
     * Helper method.
     */
    private static void sortByDateDescending(List<RecordingGroup> groups) {
        Collections.sort(groups, new Comparator<RecordingGroup>() {
            @Override
            public int compare(RecordingGroup v1, RecordingGroup v2) {
                // Returning 1 when v1 is older puts larger timestamps first, so timestamps 100 and
                // 200 sort as 200, 100; equal timestamps return -1.
                return v1.timestamp < v2.timestamp ? 1 : -1;
            }
        });
    }


    /**
     * @param context
     * @param id
     * delete selected recording
     */
    public static void deleteRecordings(Context context, long[] id) {
        int count = new HistorySelector().whereId(id).delete(context);
        Log.e(LOG_TAG, "recordings removed:" + count);
    }


    /**
     * @param context
     * @return all the recordings in the database. One single list.
     */
    public static List<RecordingItem> getRecordings(Context context) {
        List<RecordingItem> list = new ArrayList<>();

        // Items keep the cursor's order, since the list is filled row by row.
        HistoryCursor cursor = new HistorySelector().orderByDate(true).queryAll(context);

        // A null cursor, or one with no rows, leads to an empty list; the cursor is closed on both
        // paths.
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                RecordingItem item = new RecordingItem();
                item.duration = cursor.getDuration();
                item.fileName = cursor.getFilename();
                item.date = cursor.getDate();
                item.direction = cursor.getDirection();
                item.id = cursor.getId();
                item.favourite = cursor.getFavourite() == 1;
                item.drive = cursor.getDrive() == 1;
                item.theDay = cursor.getTheday();
                // Labels are refreshed only after every field has been copied from the row.
                item.refreshLabels(context);

                list.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            Log.e(LOG_TAG, "No Recordings found!");
        }

        return list;
    }

    /**
     * @param context
     * @param id
     * change the 'favourite' status to 'normal'
     */
    public static void markNormal(Context context, long[] id) {
        HistoryUpdateBuilder values = new HistoryUpdateBuilder();
        values.setFavourite(0);
        int count = values.update(context, new HistorySelector().whereId(id));

        Log.e(LOG_TAG, "Records normal record:" + count);
    }

    /**
     * @param context
     * @return recordings grouped by day.
     */
    public static List<RecordingGroup> getGroupedRecordings(Context context) {
        List<RecordingGroup> list = new ArrayList<>();
        // Rows that carry the same stored day string share one group, whatever their exact dates.
        Hashtable<String, RecordingGroup> groupsByDay = new Hashtable<String, RecordingGroup>();
        HistoryCursor cursor = new HistorySelector().orderByDate(true).queryAll(context);

        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                RecordingItem item = new RecordingItem();
                item.duration = cursor.getDuration();
                item.fileName = cursor.getFilename();
                item.date = cursor.getDate();
                item.direction = cursor.getDirection();
                item.id = cursor.getId();
                item.favourite = cursor.getFavourite() == 1;
                item.drive = cursor.getDrive() == 1;
                item.theDay = cursor.getTheday();

                // The lookup uses the stored day label, so it matches what saveRecording wrote
                // through getDateLabel.
                RecordingGroup group = groupsByDay.get(cursor.getTheday());
                item.refreshLabels(context);

                if (group == null) {
                    group = new RecordingGroup();
                    // The group's timestamp is the date of the first row met for that day, so it
                    // depends on the cursor order.
                    group.timestamp = cursor.getDate();
                    group.dayLabel = cursor.getTheday();
                    group.count = 0;

                    groupsByDay.put(cursor.getTheday(), group);
                }
                group.items.add(item);
                // count is kept in step with the number of items added to the group.
                group.count++;

                cursor.moveToNext();
            }
            cursor.close();

            // Hashtable gives keys in no fixed order, which is why the list is sorted after it is
            // filled.
            Set<String> keys = groupsByDay.keySet();
            for (String key : keys) {
                RecordingGroup group = groupsByDay.get(key);
                group.loadTimeLabel(context);
                list.add(group);
            }
            sortByDateDescending(list);
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     * @param context
     * @return recordings which are marked as 'favourite' by the user.
     */
    public static List<RecordingGroup> getFavouriteGroups(Context context) {
        List<RecordingGroup> favourites = new ArrayList<>();
        Hashtable<String, RecordingGroup> groupsByDay = new Hashtable<String, RecordingGroup>();
        // Only rows whose favourite column equals 1 are read; grouping then works as in
        // getGroupedRecordings.
        HistoryCursor cursor = new HistorySelector().whereFavourite(new Integer[]{1}).orderByDate(true).queryAll(context);

        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                RecordingItem item = new RecordingItem();
                item.duration = cursor.getDuration();
                item.fileName = cursor.getFilename();
                item.date = cursor.getDate();
                item.direction = cursor.getDirection();
                item.id = cursor.getId();
                item.favourite = cursor.getFavourite() == 1;
                item.drive = cursor.getDrive() == 1;
                item.theDay = cursor.getTheday();
                item.refreshLabels(context);

                // item.theDay holds the same value as cursor.getTheday(), so the key matches the
                // one used in put.
                RecordingGroup group = groupsByDay.get(item.theDay);

                if (group == null) {
                    group = new RecordingGroup();
                    group.timestamp = cursor.getDate();
                    group.dayLabel = cursor.getTheday();
                    group.count = 0;
                    groupsByDay.put(cursor.getTheday(), group);
                }

                group.items.add(item);
                group.count++;

                cursor.moveToNext();
            }
            cursor.close();

            Set<String> keys = groupsByDay.keySet();
            for (String key : keys) {
                RecordingGroup group = groupsByDay.get(key);
                group.loadTimeLabel(context);
                favourites.add(group);
            }
            sortByDateDescending(favourites);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            Log.e(LOG_TAG, "No Records found!!!");
        }
        return favourites;
    }


}
