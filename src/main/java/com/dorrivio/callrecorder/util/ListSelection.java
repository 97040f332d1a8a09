/*
 * Adds long-press multi-selection to a ListView using a support action mode. A long click
 * remembers the pressed row and starts the mode. Once the SelectionCallback accepts creation, this
 * listener takes over item clicks, switches the list to multiple choice and replays the remembered
 * row as checked. Each click reports the new checked state and ends the mode when no row stays
 * checked. Destroying the mode unchecks every row, restores the earlier click listener and later
 * resets the choice mode.
 */
package com.dorrivio.callrecorder.util;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashSet;

public class ListSelection {

    public static ChoiceModeListener createSelection(ListView listView,
                                                     AppCompatActivity activity, SelectionCallback callback) {
        return ChoiceModeListener.create(listView, activity, callback);
    }

    /**
     * Receives every action-mode event plus one call per change to a row's checked state.
     */
    public interface SelectionCallback extends ActionMode.Callback {
        public void onItemCheckedChanged(ActionMode aMode, int pos, long id, boolean checked);
    }


    public static class ChoiceModeListener implements ActionMode.Callback,
            AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        private Handler handler = new Handler();
        private ActionMode actionMode;
        private ListView listView = null;

        private AppCompatActivity activity = null;
        private SelectionCallback callback = null;

        private AdapterView.OnItemClickListener originalClickListener;
        /**
         * Position and id pairs recorded at the long click and replayed as checked when the mode
         * is created.
         */
        private HashSet<Pair<Integer,Long>> selectedItems;

        /**
         * Runnable that resets the choice mode to "no item selected".
         */
        private Runnable resetChoiceModeTask = new Runnable() {

            @Override
            public void run() {
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }

        };


        private ChoiceModeListener() {
            super();
        }

        public static ChoiceModeListener create(ListView listView, AppCompatActivity activity,
                                                SelectionCallback callback) {
            ChoiceModeListener result = new ChoiceModeListener();
            result.listView = listView;
            result.activity = activity;
            result.callback = callback;

            // Only the long-click listener is set now; the item-click listener is swapped in just
            // while the mode is active.
            listView.setOnItemLongClickListener(result);

            return result;
        }

        private String getStateKey() {
            // The list view's id is part of the key, so several lists can save into one Bundle
            // without clashing.
            return ListSelection.class.getSimpleName() + "_" + listView.getId();
        }

        public boolean saveState(Bundle outState) {
            // Checked ids are saved only while a mode is active, and ListView returns valid
            // checked ids only when the adapter has stable ids.
            if (actionMode != null
                    && listView.getAdapter().hasStableIds()) {
                long[] checkedItems = listView.getCheckedItemIds();
                outState.putLongArray(this.getStateKey(), checkedItems);
                return true;
            }
            return false;
        }


        @Override
        public boolean onActionItemClicked(ActionMode aMode, MenuItem item) {
            return callback.onActionItemClicked(aMode, item);
        }

        @Override
        public boolean onCreateActionMode(ActionMode aMode, Menu menu) {
            if (callback.onCreateActionMode(aMode, menu)) {
                actionMode = aMode;

                // The earlier listener is kept so onDestroyActionMode can put it back.
                originalClickListener = listView.getOnItemClickListener();
                listView.setOnItemClickListener(this);
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                // Cancels a reset still pending from an earlier destroy, which would otherwise
                // switch the list back to no choice while the new mode is running.
                handler.removeCallbacks(resetChoiceModeTask);

                if (selectedItems != null)
                    for (Pair<Integer,Long> item : selectedItems) {
                        listView.setItemChecked(item.first, true);
                        callback.onItemCheckedChanged(actionMode, item.first, item.second, true);
                    }

                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode aMode) {
            callback.onDestroyActionMode(aMode);

            SparseBooleanArray selectedItems = listView.getCheckedItemPositions();
            if (selectedItems != null)
                for (int i = 0; i < selectedItems.size(); i++) {
                    // Every checked position is cleared before the listener and the mode are
                    // dropped.
                    listView.setItemChecked(selectedItems.keyAt(i), false);
                }

            listView.setOnItemClickListener(originalClickListener);

            actionMode = null;

            // Switch back to choice mode "none" on a later pass of the message loop.
            handler.post(resetChoiceModeTask);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In multiple-choice mode ListView toggles the row before calling this listener, so
            // this reads the state after the click.
            boolean checked = listView.isItemChecked(position);
            callback.onItemCheckedChanged(actionMode, position, id, checked);

            int checkedItemCount = 0;
            SparseBooleanArray positions = listView.getCheckedItemPositions();
            if (positions != null) {
                for (int i = 0; i < positions.size(); i++) {
                    // The array can hold false entries for positions that were unchecked, so only
                    // true values are counted.
                    if (positions.valueAt(i))
                        checkedItemCount++;
                }
            }

            if (checkedItemCount <= 0) {
                actionMode.finish();
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false leaves the long click unhandled while a mode is already running.
            if (actionMode != null)
                return false;
            selectedItems = new HashSet<Pair<Integer,Long>>();
            selectedItems.add(new Pair<Integer,Long>(position,id));
            // The returned mode is null when the callback declines creation, so the next long
            // click can try again.
            actionMode = activity.startSupportActionMode(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode aMode, Menu menu) {
            if (callback.onPrepareActionMode(aMode, menu)) {
                actionMode = aMode;
                return true;
            }
            return false;
        }

    }
}
