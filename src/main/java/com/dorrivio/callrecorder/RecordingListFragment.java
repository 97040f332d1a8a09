/*
 * Shows the recording groups returned by RecordingManager.getFavouriteGroups in an expandable
 * list, loaded off the main thread and bound to an inner adapter that can narrow the groups by a
 * search query. Group rows can be checked through a selection callback. It collects the checked
 * groups and their file names, feeds the names into a multi-file share intent, and supplies item
 * ids to the delete and unfavourite actions, which then reload the list. Tapping a child row opens
 * a separate action mode with a player bar that prepares and plays that file and moves a seek bar
 * once a second. recordings holds the whole loaded list and filteredRecordings the list the
 * adapter currently shows.
 */
package com.dorrivio.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivio.callrecorder.manager.RecordingManager;
import com.dorrivio.callrecorder.util.ListSelection;
import com.dorrivio.callrecorder.model.RecordingGroup;
import com.dorrivio.callrecorder.model.RecordingItem;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RecordingListFragment extends ListFragment {
    /**
     * Full list from the last load; the background task replaces it, and the filter searches this
     * list in both its branches.
     */
    private List<RecordingGroup> recordings = new ArrayList<>();
    /**
     * The groups the adapter shows. The adapter constructor points it at recordings, and each
     * published filter result replaces it; every adapter count and lookup reads this list.
     */
    private List<RecordingGroup> filteredRecordings;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * The player action mode started by a child row click, cleared when that mode is destroyed; it
     * is separate from the actionMode field of the selection listener.
     */
    private ActionMode actionMode;
    /**
     * File name of the child row last tapped; the player callback opens it when its mode is
     * created, so it must be set before startSupportActionMode is called.
     */
    private String selectedPath;
    /**
     * File names of the checked groups' items in check order, rebuilt into the share intent on
     * each check change; a name held by two checked groups appears twice.
     */
    private Vector<String> selectedFiles = new Vector<>();
    /**
     * The checked groups. Delete and unfavourite act on their items. This is replaced with an
     * empty list when the selection mode ends.
     */
    private List<RecordingGroup> selectedSets = new ArrayList<>();

    /**
     * The load in progress, or null once a load finishes uncancelled; onDetach cancels it.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    private RecordingSelectionListener selectionListener;

    /**
     * Returned by ListSelection.createSelection; this class only uses it to save its state.
     */
    private ListSelection.ChoiceModeListener selectionManager;
    private final String logTag = "RecordingListFragment";

    private RecordingListAdapter adapter;

    /**
     * Setting a new adapter replaces the one the list showed before.
     */
    private void bindAdapter(BaseExpandableListAdapter adapter) {
        getExpandableListView().setAdapter(adapter);
    }

    /**
     * The ids are each item's id, the same value getChildId reports, taken from every
     * group in selectedSets. With no selection the result is an empty array.
     */
    private long[] getSelectedRecordingIds() {
        // Example: two checked groups with 2 and 3 items give an array of 5 ids, ordered by check
        // order and then by item order.
        List<RecordingItem> items = new ArrayList<>();
        for (RecordingGroup set : selectedSets) {
            items.addAll(set.items);
        }
        long[] result = new long[items.size()];
        int i = 0;
        for (RecordingItem item : items) {
            result[i++] = item.id;
        }

        return result;
    }

    /**
     * Callback for the multi-select mode over group rows; its own actionMode, set in
     * onCreateActionMode, is separate from the fragment's player actionMode.
     */
    private class RecordingSelectionListener implements ListSelection.SelectionCallback {
        ShareActionProvider shareProvider;
        TextView titleView;
        ActionMode actionMode;

        /**
         * Starting intent for the share provider before anything is checked: a send of the audio
         * type with no stream attached.
         */
        private Intent createShareIntent() {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/3gpp");
            return shareIntent;
        }

        /**
         * Builds a multi-send intent with one file URI per entry in selectedFiles, in that order,
         * and hands it to the provider; it needs the shareProvider set in onCreateActionMode.
         */
        private void updateShareIntent() {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> files = new ArrayList<Uri>();
            for (String filePath : selectedFiles) {
                Log.e(logTag, "file:" + filePath + ",URI:" + Uri.fromFile(new File(filePath)));
                files.add(Uri.fromFile(new File(filePath)));
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            shareIntent.setType("audio/3gpp");
            shareProvider.setShareIntent(shareIntent);

        }

        /**
         * actionMode stays null until onCreateActionMode has run, so calling this before any
         * selection does nothing.
         */
        public void finishActionMode() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        @Override
        public void onItemCheckedChanged(ActionMode mode, int position, long id, boolean checked) {
            // Only group rows change the selection. Checking a child row leaves selectedSets and
            // selectedFiles as they were.
            Object item = getExpandableListView().getItemAtPosition(position);
            if (item instanceof RecordingGroup) {
                // Checking adds the group and appends its files; unchecking removes them again.
                if (checked) {
                    selectedSets.add((RecordingGroup) item);
                    for (RecordingItem file : ((RecordingGroup) item).items) {
                        selectedFiles.add(file.fileName);
                    }
                } else {
                    // remove drops one matching entry per name, so a file name also added by
                    // another checked group stays listed while that group is still checked.
                    selectedSets.remove(item);
                    for (RecordingItem file : ((RecordingGroup) item).items) {
                        selectedFiles.remove(file.fileName);
                    }
                }

            }
            // titleView and shareProvider both come from onCreateActionMode, so this method
            // depends on it having run; the title is cleared on every change, checked or not.
            titleView.setText("");

            updateShareIntent();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Contextual menu clicks go through the fragment's options handler, so delete and
            // unfavourite behave the same from either menu.
            return RecordingListFragment.this.onOptionsItemSelected(item);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The inflated menu must contain action_share, since the provider is attached to that
            // item below.
            getActivity().getMenuInflater().inflate(R.menu.favourite_list, menu);

            mode.setCustomView(((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.context_title, null));

            titleView = (TextView) mode.getCustomView().findViewById(R.id.tvTitle);

            // A new provider is made for each mode, starting from the empty send intent until
            // updateShareIntent replaces it.
            shareProvider = new ShareActionProvider(getActivity());
            MenuItemCompat.setActionProvider(menu.findItem(R.id.action_share), shareProvider);

            shareProvider.setShareIntent(createShareIntent());
            actionMode = mode;
            // Picking a share target ends the selection mode and asks the Home activity to refresh
            // its recordings.
            shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    finishActionMode();
                    ((Home) getActivity()).refreshRecordings();
                    return false;
                }
            });
            return true;


        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A new empty Vector and list reset the share list and the groups for the next
            // selection.
            selectedFiles = new Vector<>();
            selectedSets = new ArrayList<>();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    }

    /**
     * Each call creates and starts a new task and stores it in loadTask, which onDetach cancels.
     */
    private void loadRecordings() {
        loadTask = createLoadTask();
        loadTask.execute((Void) null);

    }

    private AsyncTask<Void, Void, Void> createLoadTask() {
        return new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Runs off the main thread and replaces recordings with a new list; onPostExecute
                // then builds a new adapter so it picks this list up.
                recordings = RecordingManager.getFavouriteGroups(getContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A cancelled task, as after onDetach, skips all view work.
                if (!isCancelled()) {
                    // An empty result shows the empty view and a toast, but the adapter is still
                    // built and bound below.
                    if (recordings.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), "No Recordings found!", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e(logTag, "" + recordings.size());
                    }
                    progressBar.setVisibility(View.GONE);
                    // A new adapter is needed because its constructor is what points
                    // filteredRecordings at the newly loaded recordings list.
                    adapter = new RecordingListAdapter();
                    bindAdapter(adapter);
                    // Clearing loadTask leaves onDetach nothing to cancel once the load is done.
                    loadTask = null;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The empty view is hidden and the spinner shown before loading; onPostExecute
                // hides the spinner again.
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

        };
    }

    /**
     * Base-class code and this fragment get the same view; the layout's list must be an
     * ExpandableListView or the cast in getExpandableListView fails.
     */
    @Override
    public ListView getListView() {
        return getExpandableListView();
    }

    /**
     * Left empty because child clicks are handled by listeners set on each child view in
     * getChildView.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public ExpandableListView getExpandableListView() {
        return (ExpandableListView) super.getListView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((Home) getActivity()).refreshDayWise();
        getExpandableListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        selectionListener = new RecordingSelectionListener();
        selectionManager = ListSelection.createSelection(getExpandableListView(),
                (AppCompatActivity) getActivity(), selectionListener);
        // An adapter exists before the first load ends so the search listener has one to filter;
        // onPostExecute then replaces it.
        this.adapter = new RecordingListAdapter();
        loadRecordings();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,
                inflater);
        inflater.inflate(R.menu.main, menu);
        // Select all is hidden in this list.
        menu.findItem(R.id.action_select_all).setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search item's action view must be a support SearchView or this cast fails.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // filter the list as the query text changes
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change of the query text reruns the adapter's filter; an empty query brings
                // back the full list.
                adapter.getFilter().filter(newText);
                return true;
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Delete and unfavourite act on the ids of every item in the checked groups, then
                // end the selection and reload the list; with nothing checked an empty array is
                // passed.
                RecordingManager.deleteRecordings(getContext(), getSelectedRecordingIds());
                selectionListener.finishActionMode();
                loadRecordings();
                return true;
            case R.id.action_unfavourite:
                RecordingManager.markNormal(getContext(), getSelectedRecordingIds());
                selectionListener.finishActionMode();
                loadRecordings();
                return true;
            // These items are consumed with no action here; sharing goes through the action
            // provider.
            case R.id.action_sync:
                return true;
            case R.id.action_share:
                return true;
            case R.id.action_search:
                return true;
            case R.id.action_settings:
                ((Home) getActivity()).openSettings();
                return true;
            case R.id.action_help:
                ((Home) getActivity()).openHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout needs a list with android.R.id.list, plus R.id.progress and
        // android.R.id.empty, which the load task shows and hides.
        View rootView = inflater.inflate(
                R.layout.recording_set_list, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        // Enables onCreateOptionsMenu, which adds the main menu and the search view.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectionManager is null until onActivityCreated, so a save before then skips it.
        if (selectionManager != null) {
            selectionManager.saveState(outState);
        }
    }


    /**
     * Caches a child row's views in its tag so recycled rows skip findViewById.
     */
    private static class RecordingViewHolder {
        TextView nameView;
        TextView numberView;
        TextView durationView;
        TextView dateView;
        ImageView iconView;
        ImageView starView;
        ImageView dropboxView;
    }

    /**
     * Caches a group row's views in its tag in the same way.
     */
    private static class RecordingSetViewHolder {
        TextView nameView;
        TextView numberView;
        TextView countView;
        TextView dateView;
    }


    /**
     * Player action mode for the file in selectedPath. onCreateActionMode opens and prepares it
     * and wires the play button, progressHandler polls the position once a second until pause,
     * completion or destroy, and onDestroyActionMode stops and releases the player. Each mode gets
     * a new MediaPlayer.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {


        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Empties the menu so the bar shows only the custom player view.
            menu.clear();
            mode.setCustomView(((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.player_bar, null));

            playButton = (ImageButton) mode.getCustomView().findViewById(R.id.btnPlay);
            seekBar = (SeekBar) mode.getCustomView().findViewById(R.id.seekBar);

            try {
                // Everything from opening the file to prepare sits in one try, so a failure at any
                // step reaches the catch below.
                Uri myUri = Uri.fromFile(new File(selectedPath));
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(getActivity().getApplicationContext(), myUri);
                mediaPlayer.setVolume(1, 1);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        progressHandler.removeMessages(progressMessage);
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Starts playback, sets the seek bar range to the duration in
                        // milliseconds, swaps the icon to pause and starts the progress loop.
                        mediaPlayer.start();
                        ((Home) getActivity()).refreshFavourites();

                        seekBar.setMax(mp.getDuration());
                        playButton.setImageResource(android.R.drawable.ic_media_pause);
                        progressHandler.sendEmptyMessage(progressMessage);
                    }
                });
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Any info event refreshes the seek bar's maximum from the current
                        // duration.
                        seekBar.setMax(mp.getDuration());
                        return false;
                    }
                });
                // Returning false makes the player also call its completion listener, which stops
                // the progress loop.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        playButton.setEnabled(false);
                        playButton.setClickable(false);
                        Toast.makeText(getActivity(), "Can not play the recording!", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });
                mediaPlayer.prepare();

            } catch (Exception e) {
                e.printStackTrace();
                // A file that cannot be opened or prepared leaves the player bar disabled.
                playButton.setEnabled(false);
                Toast.makeText(getActivity(), "Can not play the recording!", Toast.LENGTH_SHORT).show();
            }
            // The click listener is attached even after a failure; it toggles between pause and
            // resume, and the seek bar stops updating while paused.
            playButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  if (mediaPlayer.isPlaying()) {
                                                      mediaPlayer.pause();
                                                      playButton.setImageResource(android.R.drawable.ic_media_play);
                                                      progressHandler.removeMessages(progressMessage);
                                                  } else {
                                                      mediaPlayer.start();
                                                      playButton.setImageResource(android.R.drawable.ic_media_pause);
                                                      progressHandler.sendEmptyMessage(progressMessage);
                                                  }
                                              }

                                          }
            );
            return true;
        }


        ImageButton playButton;
        SeekBar seekBar;
        MediaPlayer mediaPlayer;
        // Message code that drives the progress loop; removeMessages with it stops the loop.
        private final int progressMessage = 1010;
        // updates the seek bar with the playback position every second
        protected Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case progressMessage: {
                        Log.e(logTag, seekBar.getProgress() + "/" + seekBar.getMax());
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());

                        // Posting the next message from inside the handler keeps the loop going
                        // after one sendEmptyMessage; only the pending message is cancelled by
                        // removeMessages.
                        sendMessageDelayed(obtainMessage(progressMessage), 1000);
                        break;
                    }
                }
            }
        };

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode lets the next child click start a fresh player mode.
            actionMode = null;
            // Stopping the loop first keeps the handler from reading the position of a released
            // player.
            progressHandler.removeMessages(progressMessage);
            // An exception from stopping the player, as in its error state, is only logged, and
            // the player is released either way.
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                mediaPlayer.release();
            }

        }
    };

    /**
     * Adapter over filteredRecordings: groups are RecordingGroup entries and children are their
     * items. getFilter narrows the groups by query text, and publishing a result swaps
     * filteredRecordings and notifies the list.
     */
    private class RecordingListAdapter extends BaseExpandableListAdapter implements Filterable {

        Filter filter;
        /**
         * Built when the adapter is created, so the fragment must be attached to an activity by
         * then.
         */
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
        }

        RecordingListAdapter() {
            super();
            // Shares the fragment's recordings list without a copy, so the adapter shows the full
            // list until a filter result is published.
            filteredRecordings = RecordingListFragment.this.recordings;
        }

        /**
         * Requires each group to hold at least one item, or get(0) throws.
         */
        @Override
        public long getGroupId(int groupPosition) {
            // A group's id is the row id of its first recording, so it stays with the group when
            // filtering reorders or drops groups.
            return filteredRecordings.get(groupPosition).items.get(0).id;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            RecordingItem item = filteredRecordings.get(groupPosition).items.get(childPosition);
            return item.id;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from item ids rather than positions, which is what stable ids require.
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return filteredRecordings.get(groupPosition).items.get(childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return filteredRecordings.get(groupPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final RecordingGroup recordingGroup = (RecordingGroup) getGroup(groupPosition);
            RecordingSetViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.recording_set_item, null);
                viewHolder = new RecordingSetViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvName);
                viewHolder.numberView = (TextView) convertView.findViewById(R.id.tvNumber);
                viewHolder.countView = (TextView) convertView.findViewById(R.id.tvCount);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.tvDate);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RecordingSetViewHolder) convertView.getTag();
            }

            // The day label fills the name slot and the time label the date slot; these two labels
            // are also what the filter searches.
            viewHolder.nameView.setText(recordingGroup.dayLabel);
            viewHolder.numberView.setText(recordingGroup.contact);
            // The count gets a fixed suffix, so 3 shows as "3 Recording".
            viewHolder.countView.setText(recordingGroup.count + " Recording");
            viewHolder.dateView.setText(recordingGroup.timeLabel);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final RecordingItem item = (RecordingItem) getChild(groupPosition, childPosition);
            RecordingViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.recording_item, null);
                viewHolder = new RecordingViewHolder();
                // Padding is set only when the row is first inflated, indenting child rows 30
                // pixels; recycled rows keep it.
                convertView.setPadding(30, 0, 0, 0);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvName);
                viewHolder.numberView = (TextView) convertView.findViewById(R.id.tvNumber);
                viewHolder.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.tvDate);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
                viewHolder.starView = (ImageView) convertView.findViewById(R.id.ivStar);
                viewHolder.dropboxView = (ImageView) convertView.findViewById(R.id.ivDropbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RecordingViewHolder) convertView.getTag();
            }
            // A new listener is set on every bind, so a recycled row plays the item it now shows.
            // A click stores the file name, finishes any open player mode, whose destroy releases
            // its player, and starts a new one.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPath = item.fileName;
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    actionMode = ((Home) getActivity()).startSupportActionMode(actionModeCallback);
                }
            });
            // The name slot shows the formatted time and the number slot the day.
            viewHolder.nameView.setText(item.formatTime());
            viewHolder.numberView.setText(item.theDay);
            viewHolder.durationView.setText(item.durationLabel);
            viewHolder.dateView.setText(item.timeLabel);
            viewHolder.starView.setVisibility(item.favourite ? View.VISIBLE : View.GONE);
            viewHolder.dropboxView.setVisibility(item.drive ? View.VISIBLE : View.GONE);
            // Direction 1 picks the incoming icon; any other value shows outgoing.
            viewHolder.iconView.setImageResource(item.direction == 1 ? android.R.drawable.sym_call_incoming : android.R.drawable.sym_call_outgoing);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return filteredRecordings.get(groupPosition).items.size();
        }

        @Override
        public int getGroupCount() {
            return filteredRecordings.size();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public Filter getFilter() {
            // The filter is made on first use and reused for every later query.
            if (filter != null) {
                return filter;
            } else {
                filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();

                        // Matching ignores case because both the query and the labels are
                        // uppercased. Example: the query "mon" becomes "MON" and keeps any group
                        // whose day or time label contains "mon" in any case.
                        String filterString = constraint.toString().toUpperCase();

                        if (constraint == null || constraint.length() == 0) {

                            //no constraint given, just return all the data. (no search)
                            results.values = recordings;
                            results.count = recordings.size();

                        } else {

                            List<RecordingGroup> searchedList = new ArrayList<RecordingGroup>();
                            for (RecordingGroup set : recordings) {
                                // A group matches when its day label or time label contains the
                                // query; contact and items are not searched.
                                if (set.dayLabel.toUpperCase().contains(filterString) || set.timeLabel.toUpperCase().contains(filterString))
                                    searchedList.add(set);
                            }
                            results.values = searchedList;
                            results.count = searchedList.size();

                        }
                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint,
                                                  FilterResults results) {
                        // Runs on the main thread; the result becomes the adapter's data and the
                        // list redraws.
                        filteredRecordings = (List<RecordingGroup>) results.values;
                        notifyDataSetChanged();
                        Log.e(logTag, "Results updated");
                    }


                };
            }
            return filter;


        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            // With no groups the list shows its empty view.
            return getGroupCount() == 0;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
