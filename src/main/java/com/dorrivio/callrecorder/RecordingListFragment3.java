/*
 * Shows call recordings as an expandable list of groups, each holding its recordings, loads them
 * on a background thread and filters them from a search box. onActivityCreated sets up
 * single-choice selection through ListSelection and starts the load task. That task replaces
 * allGroups and binds a fresh adapter, which draws from visibleGroups; the search filter swaps
 * visibleGroups between allGroups and a filtered copy. Groups checked in the selection action mode
 * fill selectedGroups and selectedPaths, which drive share, delete and mark-favourite; delete and
 * favourite close the mode and reload. Tapping a child recording stores its path and opens a
 * second action mode whose player bar creates, prepares and plays a MediaPlayer, releasing it when
 * that mode ends.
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
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivio.callrecorder.manager.RecordingManager;
import com.dorrivio.callrecorder.model.RecordingGroup;
import com.dorrivio.callrecorder.model.RecordingItem;
import com.dorrivio.callrecorder.util.ListSelection;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RecordingListFragment3 extends ListFragment
{
    /**
     * Shared by every Log.e call in this class, including those in the inner classes and the load
     * task.
     */
    private final String logTag = "RecordingListFragment";
    /**
     * Holds the player action mode while it is open. The player callback's onDestroyActionMode
     * sets it back to null, so a child click knows whether an open player must be finished first.
     */
    private ActionMode actionMode;

    private ProgressBar progressBar;
    private TextView emptyView;
    private RecordingExpandableAdapter adapter;
    /**
     * Result of the last load. It starts empty so the adapter and filter have a list before the
     * first load finishes, and the load task replaces it with a new list rather than changing it.
     */
    private List<RecordingGroup> allGroups = new ArrayList<>();
    /**
     * The list the adapter actually draws. Every adapter constructor points it at allGroups, and
     * each search result replaces it.
     */
    private List<RecordingGroup> visibleGroups;

    private ListSelection.ChoiceModeListener selectionHelper;
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Groups checked in the selection mode; getSelectedIds flattens them into ids. It is replaced
     * with a new empty list when that mode is destroyed.
     */
    private List<RecordingGroup> selectedGroups = new ArrayList<>();
    // path of the recording opened in the player bar
    private String selectedPath;
    /**
     * ExpandableListView has its own setAdapter for expandable adapters, so the adapter is bound
     * on the view directly rather than through ListFragment.setListAdapter.
     */
    private void bindAdapter(BaseExpandableListAdapter adapter)
    {
        getExpandableListView().setAdapter(adapter);
    }
    /**
     * Flattens every recording of every checked group into one id array, ordered by group
     * selection and then by item order. For example, checked groups of 2 and 3 recordings give a
     * 5-element array; with nothing checked the array is empty.
     */
    private long[] getSelectedIds()
    {
        List<RecordingItem> items = new ArrayList<>();
        for(RecordingGroup group:selectedGroups)
            items.addAll(group.items);
        long[] ids = new long[items.size()];
        int i = 0;
        for(RecordingItem recordingItem:items)
        {
            ids[i] = recordingItem.id;
            i++;
        }
        return  ids;
    }

    /**
     * A new task is created on each call because an AsyncTask can run only once. The reference is
     * kept so onDetach can cancel it.
     */
    private void startLoading()
    {
        loadTask = createLoadTask();
        loadTask.execute((Void) null);
    }
    private AsyncTask<Void, Void, Void> createLoadTask()
    {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Hides the empty message during loading so an earlier "nothing found" state does
                // not show beside the spinner.
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            protected Void loadGroups(Void... params) {
                // Runs on the worker thread and swaps in a whole new allGroups; the UI reads it
                // only after onPostExecute.
                allGroups =RecordingManager.getGroupedRecordings(getContext());
                return null;
            }

            // Runs on the main thread by way of onPostExecute, so it can touch views.
            protected void applyResult(Void result) {
                super.onPostExecute(result);


                // Skips all view work for a cancelled task, because onDetach cancels the task when
                // the fragment is going away.
                if (!isCancelled()) {

                    // With zero groups the empty view and a toast appear; otherwise only the group
                    // count is logged.
                    if (allGroups.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(),"No Recordings found!",Toast.LENGTH_SHORT).show();

                    }
                    else
                    {
                        Log.e(logTag, "" + allGroups.size());

                    }
                    progressBar.setVisibility(View.GONE);

                    // A new adapter is built because its constructor resets visibleGroups to the
                    // freshly loaded allGroups, so the full list is shown.
                    adapter = new RecordingExpandableAdapter();
                    bindAdapter(adapter);
                    // Clearing the reference after a finished load leaves onDetach nothing to
                    // cancel.
                    loadTask = null;
                }
            }

            @Override
            protected Void doInBackground(Void... params)
            {
                return loadGroups(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                applyResult(result);
            }

        };
    }
    /**
     * Left empty because child taps are handled by the click listener that getChildView sets on
     * each child row.
     */
    @Override
    public  void onListItemClick(ListView listView,
                                  View view,
                                  int position,
                                  long id){

    }

    /**
     * Returns the same view typed as an ExpandableListView. The layout's list must really be an
     * ExpandableListView, or the cast in getExpandableListView throws ClassCastException.
     */
    @Override
    public ListView getListView()
    {
        return getExpandableListView();
    }
    public ExpandableListView getExpandableListView() {

        return (ExpandableListView) super.getListView();
    }
    /**
     * Runs after onCreateView, so the list, progress bar and empty view already exist.
     * selectionCallback must be assigned before it is passed to ListSelection and before
     * onOptionsItemSelected calls finishActionMode on it.
     */
    @Override

    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        ((Home)getActivity()).refreshRecordings();

        getExpandableListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
         selectionCallback=new SelectionCallback();
        selectionHelper =  ListSelection.createSelection(getExpandableListView(), (AppCompatActivity)getActivity(), selectionCallback);
        // An adapter exists from the start so the search listener's adapter.getFilter() has a
        // target. It is bound to the list only when the load task completes.
        adapter = new RecordingExpandableAdapter();
        startLoading();


    }
    private SelectionCallback selectionCallback;
    /**
     * Callback for the multi-item action mode that ListSelection starts. It tracks checked groups
     * and their file paths, keeps the share intent matched to them, and sends menu clicks to the
     * fragment's onOptionsItemSelected.
     */
    private class SelectionCallback implements ListSelection.SelectionCallback
    {
        ShareActionProvider shareProvider;
        TextView shareTitleView;
        ActionMode selectionMode;
        /**
         * The null check covers delete or favourite chosen before any selection mode was ever
         * created.
         */
        public void finishActionMode()
        {
            if(selectionMode != null)
                selectionMode.finish();
        }
        /**
         * Placeholder intent attached when the mode opens. It sets a type but no streams until
         * something is checked.
         */
        private Intent createShareIntent()
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/3gpp");
            return shareIntent;
        }

        /**
         * Rebuilds the multi-file intent from selectedPaths on every check change, turning each
         * path into a file Uri. For example, checking groups of 1 and 2 recordings sends three
         * streams.
         */
        private void updateShareIntent()
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> files = new ArrayList<Uri>();

            for (String path : selectedPaths)
            {

                Log.e(logTag, "file:" + path + ",URI:" + Uri.fromFile(new File(path)));
                files.add(Uri.fromFile(new File(path)));
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            shareIntent.setType("audio/3gpp");
            shareProvider.setShareIntent(shareIntent);
        }

        @Override
        public void onItemCheckedChanged(ActionMode mode, int position, long id, boolean checked)
        {
            // getItemAtPosition maps a flat list position to a group or a child. Only group rows
            // change the selection, but the title and share intent are refreshed for any row.
            Object item = getExpandableListView().getItemAtPosition(position);
            if( item instanceof RecordingGroup)
            {
                if(checked)
                {
                    selectedGroups.add((RecordingGroup)item);
                    for (RecordingItem recordingItem:((RecordingGroup)item).items)
                        selectedPaths.add(recordingItem.fileName);
                }
                else
                {
                    selectedGroups.remove(item);
                    for (RecordingItem recordingItem:((RecordingGroup)item).items)
                        selectedPaths.remove(recordingItem.fileName);
                }

            }
            shareTitleView.setText("");
            updateShareIntent();


        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // Delete and favourite in the context menu reuse the fragment's option handling, which
            // reads selectedGroups.
            return onOptionsItemSelected(item);
        }

        /**
         * Inflates the context menu, hides select-all, installs a custom title view and attaches a
         * ShareActionProvider to the share item. onItemCheckedChanged depends on shareProvider and
         * shareTitleView being assigned here.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            ((Home)getActivity()).getMenuInflater().inflate(R.menu.context_home, menu);
            MenuItem selectAllItem = menu.findItem(R.id.action_select_all);
            MenuItem item = menu.findItem(R.id.action_share);
            selectAllItem.setVisible(false);
            mode.setCustomView(((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.context_title, null));
            shareTitleView = (TextView)mode.getCustomView().findViewById(R.id.tvTitle);
            shareProvider = new ShareActionProvider(getActivity());
             MenuItemCompat.setActionProvider(item,shareProvider);

            shareProvider.setShareIntent(createShareIntent());
            selectionMode = mode;
            // After a share target is picked, the mode is closed and the host activity is asked to
            // refresh its recordings.
            shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    finishActionMode();
                    ((Home)getActivity()).refreshRecordings();
                    return false;
                }
            });
            return true;

        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Both selections are replaced with empty collections so the next selection mode
            // starts clean.
            selectedPaths=new Vector<String>();
            selectedGroups=new ArrayList<>();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // False tells the action mode that the menu was not changed.
            return false;
        }
    }

    /**
     * Search text is filtered live through the adapter on each change. Submit returns false,
     * leaving the SearchView to handle it as usual.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
        ((SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.action_search))).setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // The filter runs asynchronously; its results arrive in publishResults, which
                // replaces visibleGroups.
                adapter.getFilter().filter(newText);
                return true;
            }
        });


        // Select-all is hidden in the main menu as well as in the context menu.
        MenuItem item = menu.findItem(R.id.action_select_all);
        item.setVisible(false);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.recording_set_list, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        emptyView = (TextView)view.findViewById(android.R.id.empty);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        return  view;

    }
    @Override
    public void onDetach() {
        super.onDetach();
        // A non-null task is still loading; cancelling it stops its result from reaching views
        // after detach.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
    /**
     * Used by both the options menu and the selection mode. Delete and favourite act on
     * getSelectedIds, which gives an empty array when nothing is checked. Both then close the
     * mode, which clears the selection, and reload so the list shows the change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_delete:
                RecordingManager.deleteRecordings(getContext(),getSelectedIds());
                selectionCallback.finishActionMode();
                startLoading();
                return  true;
            case R.id.action_add_to_favourite:
                RecordingManager.markFavourites(getContext(),getSelectedIds());
                selectionCallback.finishActionMode();
                startLoading();
                return true;
            // Search, share and sync are consumed here; search works through its SearchView and
            // share through its provider.
            case R.id.action_search:
                return true;
            case R.id.action_share:
                return true;
            case R.id.action_settings:
                ((Home)getActivity()).openSettings();
                return true;
            case R.id.action_sync:
                return  true;
            case R.id.action_help:
                ((Home)getActivity()).openHelp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // selectionHelper is still null if state is saved before onActivityCreated has run.
        if(selectionHelper != null)
            selectionHelper.saveState(bundle);
    }

    /**
     * Holds a group row's text views in the row's tag so recycled rows skip findViewById.
     */
    private static class GroupViewHolder
    {
        TextView nameView;
        TextView numberView;
        TextView countView;
        TextView dateView;
    }
    /**
     * Same tag-cached view holder for child rows, which also have icon, star and cloud indicator
     * images.
     */
    private static class ChildViewHolder
    {
        TextView nameView;
        TextView numberView;
        TextView durationView;
        TextView dateView;
        ImageView iconView;
        ImageView starView;
        ImageView dropboxView;
    }
    /**
     * File paths of every recording in the checked groups, in the order they were checked;
     * updateShareIntent builds its stream list from it.
     */
    private Vector<String> selectedPaths = new Vector<String>();
    /**
     * Two-level adapter over visibleGroups: the groups are RecordingGroup objects and the children
     * are their items. It also provides the Filterable search, whose results replace
     * visibleGroups.
     */
    private class RecordingExpandableAdapter extends BaseExpandableListAdapter implements Filterable
    {
        android.widget.Filter filter;
        LayoutInflater inflater;
        /**
         * Points the shared visibleGroups at allGroups, so every new adapter starts unfiltered. It
         * needs the fragment to be attached, since it calls getActivity().
         */
        RecordingExpandableAdapter()
        {
            visibleGroups = allGroups;
            inflater =   (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getGroupCount() {
            return visibleGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return visibleGroups.get(groupPosition).items.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return visibleGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return visibleGroups.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // the row id of the group's first recording, so the id stays with the group
            // when a search reorders the groups
            return visibleGroups.get(groupPosition).items.get(0).id;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return visibleGroups.get(groupPosition).items.get(childPosition).id;
        }

        /**
         * Ids come from the recordings' id fields rather than from positions, which is what lets
         * this return true.
         */
        @Override
        public boolean hasStableIds() {
            return  true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            RecordingGroup group = (RecordingGroup) getGroup(groupPosition);
            GroupViewHolder holder=null;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.recording_set_item,null);
                holder = new GroupViewHolder();
                holder.nameView=(TextView)convertView.findViewById(R.id.tvName);
                holder.numberView=(TextView)convertView.findViewById(R.id.tvNumber);
                holder.countView=(TextView)convertView.findViewById(R.id.tvCount);
                holder.dateView=(TextView)convertView.findViewById(R.id.tvDate);
                convertView.setTag(holder);
            }
            else
            {
                holder = (GroupViewHolder) convertView.getTag();
            }
            holder.nameView.setText(group.dayLabel);
            holder.numberView.setText(group.contact);
            holder.countView.setText(group.count + " Recording");
            holder.dateView.setText(group.timeLabel);
            return convertView;
        }
        @Override
        public void onGroupExpanded(int groupPosition) {

        }

        @Override
        public void onGroupCollapsed(int groupPosition) {

        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            super.registerDataSetObserver(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            super.unregisterDataSetObserver(dataSetObserver);
        }
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent)
        {
            final RecordingItem recordingItem=(RecordingItem)getChild(groupPosition,childPosition);
            ChildViewHolder itemHolder=null;

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.recording_item,null);
                itemHolder = new ChildViewHolder();
                // The indent is applied only when a row is inflated; recycled rows already carry
                // it.
                convertView.setPadding(30,0,0,0);
                itemHolder.nameView=(TextView)convertView.findViewById(R.id.tvName);
                itemHolder.numberView=(TextView)convertView.findViewById(R.id.tvNumber);
                itemHolder.durationView=(TextView)convertView.findViewById(R.id.tvDuration);
                itemHolder.dateView=(TextView)convertView.findViewById(R.id.tvDate);
                itemHolder.iconView=(ImageView)convertView.findViewById(R.id.ivIcon);
                itemHolder.starView=(ImageView)convertView.findViewById(R.id.ivStar);
                itemHolder.dropboxView=(ImageView)convertView.findViewById(R.id.ivDropbox);
                convertView.setTag(itemHolder);
            }
            else
            {
                itemHolder = (ChildViewHolder)convertView.getTag();
            }

            // The listener is replaced on every bind so a recycled row opens the recording it now
            // shows, captured through the final recordingItem.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                     selectedPath = recordingItem.fileName;
                    // Finishing an open player runs its onDestroyActionMode, which stops and
                    // releases the current MediaPlayer before the new mode creates another.
                    if(actionMode!=null)
                        actionMode.finish();
                    actionMode = ((Home)getActivity()).startSupportActionMode(playerCallback);
                }
            });
            itemHolder.nameView.setText(recordingItem.formatTime());
            itemHolder.numberView.setText(recordingItem.theDay);
            itemHolder.durationView.setText(recordingItem.durationLabel);
            itemHolder.dateView.setText(recordingItem.timeLabel);
            itemHolder.starView.setVisibility(recordingItem.favourite ? View.VISIBLE : View.GONE);
            itemHolder.dropboxView.setVisibility(recordingItem.drive ? View.VISIBLE : View.GONE);
            // A direction of 1 shows the incoming icon; any other value shows the outgoing one.
            itemHolder.iconView.setImageResource(recordingItem.direction == 1 ? android.R.drawable.sym_call_incoming : android.R.drawable.sym_call_outgoing);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return getGroupCount() == 0;
        }



        @Override
        public android.widget.Filter getFilter()
        {
            // The filter is created once per adapter and reused on later calls.
            if (filter != null)
                return filter;
            else
                {
                     return filter = new android.widget.Filter() {

                    @Override
                    protected FilterResults performFiltering(CharSequence constraint)
                    {
                        FilterResults filterResults = new FilterResults();
                        String filterString = constraint.toString().toUpperCase();
                        // Non-empty text keeps groups whose dayLabel or timeLabel contains it,
                        // matched without case by upper-casing both sides; for example, "mon"
                        // matches a label "Monday". Empty text restores the full list.
                        if (constraint != null && constraint.length() != 0)
                        {
                            List<RecordingGroup> filterList = new ArrayList<>();
                            for (RecordingGroup group : allGroups) {
                                if (group.dayLabel.toUpperCase().contains(filterString) || group.timeLabel.toUpperCase().contains(filterString))
                                    filterList.add(group);
                            }
                            filterResults.values = filterList;
                            filterResults.count = filterList.size();
                        } else {
                            // This is the allGroups object itself, not a copy.
                            filterResults.values = allGroups;
                            filterResults.count = allGroups.size();
                        }
                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results)
                    {
                        // Runs on the main thread; replacing the list and notifying redraws the
                        // groups.
                        visibleGroups = (List<RecordingGroup>) results.values;
                        notifyDataSetChanged();
                        Log.e(logTag, "Results updated");
                    }
                };
            }

        }
    }

    /**
     * A new player is created in each player mode's onCreateActionMode and released in its
     * onDestroyActionMode.
     */
    MediaPlayer mediaPlayer;
    ImageButton playButton;
    SeekBar seekBar;
    /**
     * Message code for the seek bar update loop.
     */
    private final int progressMessage=1010;
    /**
     * Action mode that shows a player bar for selectedPath. The player is created, prepared and
     * started when the mode opens, and stopped and released when it closes.
     */
    private ActionMode.Callback playerCallback = new ActionMode.Callback()
    {

        // Self-rescheduling loop. Each message moves the seek bar to the current position in
        // milliseconds and posts the next message one second later, until removeMessages stops it
        // on pause, completion or mode end.
        protected  Handler progressHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case progressMessage:
                        Log.e(logTag,""+ seekBar.getProgress() + "/"+seekBar.getMax());
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                        sendMessageDelayed(obtainMessage(progressMessage),1000);
                        break;

                }
            }
        };

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
             // Clears the menu so only the custom player bar shows.
             menu.clear();
            mode.setCustomView(((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.player_bar, null));
             playButton= (ImageButton)mode.getCustomView().findViewById(R.id.btnPlay);
            seekBar= (SeekBar)mode.getCustomView().findViewById(R.id.seekBar);

           try
           {
               // Any exception in this setup, including one from prepare, falls to the catch
               // below, which disables the play button.
               Uri file = Uri.fromFile(new File(selectedPath));
               mediaPlayer= new MediaPlayer();
               mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
               mediaPlayer.setDataSource(getActivity().getApplicationContext(), file);
               mediaPlayer.setVolume(1.0f, 1.0f);
               mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                   @Override
                   public void onCompletion(MediaPlayer mp)
                   {
                      progressHandler.removeMessages(progressMessage);
                   }
               });

               mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                   @Override
                   public void onPrepared(MediaPlayer mp)
                   {
                       mediaPlayer.start();
                       ((Home)getActivity()).refreshFavourites();
                       // The maximum is the duration in milliseconds, the same unit as the
                       // getCurrentPosition values the progress loop writes.
                       seekBar.setMax(mp.getDuration());
                       playButton.setImageResource(android.R.drawable.ic_media_pause);
                       progressHandler.sendEmptyMessage(progressMessage);
                   }
               });


               mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                   @Override
                   public boolean onInfo(MediaPlayer mp, int what, int extra)
                   {
                       // The duration is read again on every info event.
                       seekBar.setMax(mp.getDuration());
                       return false;
                   }
               });

               mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                   @Override
                   public boolean onError(MediaPlayer mp, int what, int extra) {
                       // Returning false makes MediaPlayer call the completion listener next,
                       // which stops the progress loop.
                       playButton.setEnabled(false);
                       playButton.setClickable(false);
                       Toast.makeText(getActivity(), "Can not play the recording!", Toast.LENGTH_SHORT).show();
                       return false;
                   }
               });
               // Blocks until the player is ready; playback and the progress loop start in
               // onPrepared.
               mediaPlayer.prepare();

           }
           catch (Exception ioex)
            {
                ioex.printStackTrace();
                playButton.setEnabled(false);
                Toast.makeText(getActivity(), "Can not play the recording!", Toast.LENGTH_SHORT).show();
            }

            // Toggles on isPlaying: pausing stops the progress loop and swaps in the play icon,
            // while starting resumes the loop and shows the pause icon.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if(mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playButton.setImageResource(android.R.drawable.ic_media_play);
                        progressHandler.removeMessages(progressMessage);
                    }
                    else {
                        mediaPlayer.start();
                        playButton.setImageResource(android.R.drawable.ic_media_pause);
                        progressHandler.sendEmptyMessage(progressMessage);
                    }
                }
            });
            return true;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Cleared first so the next child click starts a new mode without finishing this one
            // again.
            actionMode=null;
                progressHandler.removeMessages(progressMessage);
                try
                {
                    // stop throws IllegalStateException if the player never reached a prepared or
                    // started state; release still runs in finally.
                    mediaPlayer.stop();
                }
                catch (Exception ioex)
                {
                    ioex.printStackTrace();
                }
                finally
                {
                    mediaPlayer.release();
                }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };

}
