/*
 * Lists call recordings, loads them off the main thread through RecordingManager, shows them
 * through a filterable adapter, and runs two action modes: one for checking rows to delete,
 * favourite or share, and one for playing a single recording. A load replaces `recordings`, and
 * each new RecordingAdapter resets `visibleRecordings` to that full list; the search filter then
 * swaps `visibleRecordings` for a matching subset. ListView positions index `visibleRecordings`,
 * and checked ids are recording ids. A row click stores its file name in `selectedPath`, which the
 * player mode reads when it is created. onCreateView must run before onActivityCreated, which uses
 * the callback and views built there.
 */
package com.dorrivio.callrecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.BaseAdapter;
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
import com.dorrivio.callrecorder.model.RecordingItem;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RecordingListFragment2 extends ListFragment {

	/**
	 * Full list from the last finished load; filtering reads it but builds new lists rather than
	 * changing it.
	 */
	private List<RecordingItem> recordings = new ArrayList<>();
	private RecordingAdapter adapter;
	private ContextActionCallback contextActionCallback;
	/**
	 * Non-null while a load is pending; cleared once results are shown, and cancelled on detach.
	 */
	private AsyncTask<Void, Void, Void> loadTask;
	private TextView emptyView;
	private ProgressBar progressBar;
	/**
	 * Held so the selection state can be written out in onSaveInstanceState.
	 */
	private ListSelection.ChoiceModeListener selectionHelper;
	/**
	 * The player mode currently shown; its onDestroyActionMode sets this back to null.
	 */
	private ActionMode actionMode;
	/**
	 * File name of the last clicked row, opened when the player mode is created.
	 */
	private String selectedPath;
	/**
	 * Rows the adapter shows: the same list object as recordings after a load, or a filtered copy
	 * after a search.
	 */
	private List<RecordingItem> visibleRecordings;
	/**
	 * File names of checked rows, in the order they were checked; replaced with an empty Vector
	 * when selection mode ends.
	 */
	private Vector<String> selectedFiles = new Vector<>();
	private final String TAG = "RecordingListFragment";

	/**
	 * The ids are whatever getItemId returns, each recording's row id. ListView only reports
	 * checked ids because the adapter has stable ids.
	 */
	private long[] getCheckedIds() {
		return getListView().getCheckedItemIds();
	}

	private void loadRecordings() {
		// A new task is built each time because an AsyncTask can execute only once; a reload
		// started during another load overwrites loadTask, so only the newest task can be
		// cancelled.
		loadTask = this.createLoadTask();
		loadTask.execute((Void) null);
	}

	private AsyncTask<Void, Void, Void> createLoadTask() {
		return new AsyncTask<Void, Void, Void>() {

			protected void onPreExecute() {
				super.onPreExecute();
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

			// Runs on a worker thread and replaces the recordings reference instead of changing
			// the old list, so the adapter on screen keeps its old rows until a new adapter is
			// set.
			protected Void loadRecordingsInBackground(Void[] params) {
				recordings = RecordingManager.getRecordings(getContext());
				return null;
			}

			// Runs on the main thread. A cancelled task touches no views; otherwise the spinner is
			// hidden, the empty view and a toast appear for zero results, and a new adapter is
			// attached, which also drops any active search filter.
			protected void showRecordings(Void result) {
				super.onPostExecute(result);
				if (!isCancelled()) {
					if (recordings.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						Toast.makeText(getContext(), "No Recordings found!", Toast.LENGTH_SHORT).show();
					} else {
						Log.e(TAG, "" + recordings.size());
					}
					progressBar.setVisibility(View.GONE);
					adapter = new RecordingAdapter();
					setListAdapter(adapter);
					loadTask = null;
				}
			}

			// The AsyncTask hooks only delegate to the helpers above.
			@Override
			protected Void doInBackground(Void[] params) {
				return loadRecordingsInBackground(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				showRecordings(result);
			}
		};
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position matches visibleRecordings because the adapter draws rows from that list.
		selectedPath = visibleRecordings.get(position).fileName;
		// Finishing an open player first makes its onDestroyActionMode release the old MediaPlayer
		// before a new one is made for the new path.
		if (actionMode != null) {
			actionMode.finish();
		}
		actionMode = ((Home) getActivity()).startSupportActionMode(playerCallback);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((Home) getActivity()).refreshDayWise();
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		selectionHelper = ListSelection.createSelection(getListView(), (AppCompatActivity) getActivity(), contextActionCallback);
		// Created here so the search listener has an adapter to filter before the first load
		// finishes; it is only attached to the list, as a new instance, when the load completes.
		adapter = new RecordingAdapter();
		loadRecordings();
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		// Each change of text filters whichever adapter the field holds at that moment; returning
		// false on submit leaves submit handling to SearchView.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				adapter.getFilter().filter(newText);
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recording_list, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		emptyView = (TextView) view.findViewById(android.R.id.empty);
		setHasOptionsMenu(true);
		// Created here because onActivityCreated hands this callback to ListSelection.
		contextActionCallback = new ContextActionCallback();
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (loadTask != null) {
			// Passing true interrupts the worker; showRecordings checks isCancelled, so a detached
			// fragment's views are not updated.
			loadTask.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_search:
			break;
		case R.id.action_sync:
			break;
		case R.id.action_select_all:
			// getCount is the adapter's row count, so with a search active only the shown rows are
			// checked.
			for (int i = 0; i < getListView().getCount(); i++) {
				getListView().setItemChecked(i, true);
			}
			break;
		case R.id.action_delete:
			// Checked ids are recording ids from getItemId; the mode is ended before the reload so
			// its state does not outlive the old rows.
			RecordingManager.deleteRecordings(getContext(), getCheckedIds());
			contextActionCallback.finishActionMode();
			loadRecordings();
			break;
		case R.id.action_add_to_favourite:
			RecordingManager.markFavourites(getContext(), getCheckedIds());
			contextActionCallback.finishActionMode();
			loadRecordings();
			break;
		case R.id.action_share:
			break;
		case R.id.action_help:
			((Home) getActivity()).openHelp();
			break;
		case R.id.action_settings:
			((Home) getActivity()).openSettings();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The helper exists only after onActivityCreated, so earlier saves store nothing for it.
		if (selectionHelper != null) {
			selectionHelper.saveState(outState);
		}
	}

	/**
	 * Caches a row's subviews in its tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView titleView;
		TextView numberView;
		TextView durationView;
		ImageView iconView;
		ImageView starView;
		ImageView dropboxView;
		TextView dateView;
	}

	private class RecordingAdapter extends BaseAdapter implements Filterable {

		Filter filter;

		LayoutInflater inflater;

		RecordingAdapter() {
			// Every new adapter starts by showing the full loaded list.
			visibleRecordings = recordings;
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return visibleRecordings.size();
		}

		@Override
		public Object getItem(int position) {
			return visibleRecordings.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Together with hasStableIds returning true, this makes the ListView's checked ids the
			// recording ids that RecordingManager receives.
			return visibleRecordings.get(position).id;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			RecordingItem item = (RecordingItem) getItem(pos);
			ViewHolder holder;
			// Rows are inflated only when there is no view to recycle; a recycled row reuses the
			// holder stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.recording_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tvName);
				holder.numberView = (TextView) convertView.findViewById(R.id.tvNumber);
				holder.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
				holder.dateView = (TextView) convertView.findViewById(R.id.tvDate);
				holder.iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
				holder.starView = (ImageView) convertView.findViewById(R.id.ivStar);
				holder.dropboxView = (ImageView) convertView.findViewById(R.id.ivDropbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The title view shows the relative time and the number view shows theDay, not the
			// item's name or number.
			holder.titleView.setText(item.getRelativeTime());
			holder.numberView.setText(item.theDay);
			holder.durationView.setText(item.durationLabel);
			holder.dateView.setText(item.timeLabel);
			holder.starView.setVisibility(item.favourite ? View.VISIBLE : View.GONE);
			holder.dropboxView.setVisibility(item.drive ? View.VISIBLE : View.GONE);
			// A direction of 1 gets the incoming-call icon; any other value gets the outgoing one.
			holder.iconView.setImageResource(item.direction == 1 ? android.R.drawable.sym_call_incoming : android.R.drawable.sym_call_outgoing);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Filter getFilter() {
			// Built on first use and reused for every later query.
			return filter != null ? filter : (filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Runs on the filter's worker thread. An empty query returns the full list
					// itself; otherwise a case-insensitive substring match on dateLabel or
					// timeLabel, so typing "pm" becomes "PM" and keeps an item whose timeLabel is
					// "3:15 PM".
					FilterResults results = new FilterResults();
					String searchText = constraint.toString().toUpperCase();
					if (constraint == null || constraint.length() == 0) {
						results.values = recordings;
						results.count = recordings.size();
					} else {
						final List<RecordingItem> list = new ArrayList<RecordingItem>();
						for (final RecordingItem item : recordings) {
							if (item.dateLabel.toUpperCase().contains(searchText) || item.timeLabel.toUpperCase().contains(searchText)) {
								list.add(item);
							}
						}
						results.values = list;
						results.count = list.size();
					}
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Runs on the main thread: swaps the shown list and redraws. Because
					// performFiltering reads recordings when it runs, a search after a reload uses
					// the new list.
					visibleRecordings = (List<RecordingItem>) results.values;
					notifyDataSetChanged();
					Log.e(TAG, "Results updated");
				}
			});
		}
	}

	// Multi-selection action mode: shows the checked count and shares the checked files.
	private class ContextActionCallback implements ListSelection.SelectionCallback {

		/**
		 * Title of the mode's custom view, written as checked/total.
		 */
		TextView countView;
		ShareActionProvider shareProvider;
		/**
		 * The selection mode, kept so finishActionMode can close it after a menu action.
		 */
		ActionMode actionMode;

		private Intent createShareIntent() {
			// Starting intent with no streams, set when the mode opens before any file is checked.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("audio/3gpp");
			return shareIntent;
		}

		private void updateShareIntent() {
			// Rebuilt on every selection change: each selected path becomes a file Uri, so two
			// checked rows put two Uris in EXTRA_STREAM.
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> files = new ArrayList<Uri>();
			for (String fileName : selectedFiles) {
				Log.e(TAG, "file:" + fileName + ",URI:" + Uri.fromFile(new File(fileName)));
				files.add(Uri.fromFile(new File(fileName)));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			intent.setType("audio/*");
			shareProvider.setShareIntent(intent);
		}

		public void finishActionMode() {
			// Does nothing if the mode was never created.
			if (actionMode != null) {
				actionMode.finish();
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Routes mode menu clicks through the fragment's menu handler so both menus act the
			// same.
			return onOptionsItemSelected(item);
		}

		@Override
		public void onItemCheckedChanged(ActionMode mode, int position, long id, boolean checked) {
			// With 2 of 10 rows checked the title reads "2/10".
			int current = getListView().getCheckedItemCount();
			int max = getListView().getCount();
			countView.setText(current + "/" + max);
			if (checked) {
				selectedFiles.add(visibleRecordings.get(position).fileName);
			} else {

				// Removes the first entry equal to this row's file name.
				selectedFiles.remove(visibleRecordings.get(position).fileName);
			}
			updateShareIntent();
		}

		@SuppressLint("InflateParams")
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Kept so finishActionMode can end this mode later.
			this.actionMode = mode;
			((Home) getActivity()).getMenuInflater().inflate(R.menu.context_home, menu);
			LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mode.setCustomView(mInflater.inflate(R.layout.context_title, null));
			countView = (TextView) mode.getCustomView().findViewById(R.id.tvTitle);
			MenuItem shareItem = menu.findItem(R.id.action_share);
			Log.e(TAG, "isSupportMenu:" + (shareItem instanceof android.support.v4.internal.view.SupportMenuItem));
			shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
			shareProvider.setShareIntent(createShareIntent());
			// After a share target is chosen the mode ends and Home refreshes its recordings.
			shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					ContextActionCallback.this.finishActionMode();
					((Home) getActivity()).refreshRecordings();
					return false;
				}
			});
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// A fresh Vector makes the next selection start empty.
			selectedFiles = new Vector<>();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

	}

	// Action mode that plays the clicked recording with a play button and a seek bar.
	private ActionMode.Callback playerCallback = new ActionMode.Callback() {

		ImageButton playButton;
		SeekBar seekBar;
		MediaPlayer mediaPlayer;
		// The single message code lets removeMessages stop the whole update loop at once.
		private final int progressMessage = 1010;

		@SuppressLint("InflateParams")
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The player mode shows only its custom bar, no menu items.
			menu.clear();
			LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mode.setCustomView(mInflater.inflate(R.layout.player_bar, null));
			playButton = (ImageButton) mode.getCustomView().findViewById(R.id.btnPlay);
			seekBar = (SeekBar) mode.getCustomView().findViewById(R.id.seekBar);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The handler's own setProgress calls arrive with fromUser false, so skipping
					// them avoids seeking to the current position on every tick.
					if (fromUser) {
						// Progress is in milliseconds because the max is set to the duration; on a
						// 90 s recording the max is 90000, and dragging to the middle seeks to
						// 45000.
						mediaPlayer.seekTo(progress);
					}
				}
			});
			try {
				Uri sourceUri = Uri.fromFile(new File(selectedPath));
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(getActivity().getApplicationContext(), sourceUri);
				mediaPlayer.setVolume(1.0f, 1.0f);

				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer player) {
						// Stops the updates and shows the play icon again, ready to restart.
						progressHandler.removeMessages(progressMessage);
						playButton.setImageResource(android.R.drawable.ic_media_play);
					}
				});
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// Playback begins here, then the seek bar's max is set to the duration and
						// the once-per-second updates start.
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
						// Refreshes the max on any info event in case the duration is only known
						// later.
						seekBar.setMax(mp.getDuration());
						return false;
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer player, int what, int extra) {
						// Returning false means MediaPlayer then calls the completion listener,
						// which stops the updates.
						playButton.setEnabled(false);
						playButton.setClickable(false);
						Toast.makeText(getActivity(), "Can not play the recording!", Toast.LENGTH_SHORT).show();
						return false;
					}
				});
				mediaPlayer.prepare();
			} catch (Exception ex) {
				ex.printStackTrace();
				// A file that cannot be opened or prepared leaves play and seek disabled.
				playButton.setEnabled(false);
				seekBar.setEnabled(false);
				Toast.makeText(getActivity(), "Can not play the recording!", Toast.LENGTH_SHORT).show();
			}
			// Toggles between pause and play, starting or stopping the update loop to match.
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
			});
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the fragment's field stops onListItemClick from finishing a mode that is
			// already gone.
			actionMode = null;
			// Updates stop before release because each tick reads the player's current position.
			progressHandler.removeMessages(progressMessage);
			// stop() throws IllegalStateException when the player is in an error state, so it is
			// guarded and the player is released either way.
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mediaPlayer.release();
			}
		}

		// Updates the seek bar with the playback position once per second.
		protected Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each message posts the next one 1000 ms later, so updates go on until
				// removeMessages is called.
				switch (msg.what) {
				case progressMessage:
					seekBar.setProgress(mediaPlayer.getCurrentPosition());
					sendMessageDelayed(obtainMessage(progressMessage), 1000);
				default:
					break;
				}
			}
		};

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Nothing in this mode changes after creation.
			return false;
		}
	};
}
