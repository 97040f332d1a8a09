package com.dorrivio.callrecorder;

import static com.dorrivio.callrecorder.Fixtures.DAY;
import static com.dorrivio.callrecorder.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrivio.callrecorder.manager.RecordingManager;
import com.dorrivio.callrecorder.model.RecordingItem;
import com.dorrivio.callrecorder.util.RecordingNotifications;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three pages that Home shows and Back on Home. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	private RecordingItem older;

	private RecordingItem newer;

	private RecordingItem newest;

	private Home home;

	@Before
	public void setUp() throws Exception {
		Fixtures.reset();
		long now = System.currentTimeMillis();
		older = Fixtures.save(now - 3 * DAY, 1, 10);
		newer = Fixtures.save(now - 60000, 2, 125);
		newest = Fixtures.save(now, 1, 20);
	}

	/** Opens Home as the start screen's buttons do and waits for the page to load. */
	private ListFragment open(int page) throws Exception {
		home = Robolectric.buildActivity(Home.class, new Intent(context(), Home.class).putExtra("extra_fragment", page)).setup().get();
		ListFragment fragment = (ListFragment) home.getSupportFragmentManager().getFragments().get(0);
		Fixtures.waitFor(() -> fragment.getListAdapter() != null || fragment.getListView().getAdapter() != null);
		return fragment;
	}

	private View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void recordingsListsEverySavedRecordingNewestFirst() throws Exception {
		ListView list = open(1).getListView();
		assertEquals(3, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals(newest.getRelativeTime(), text(first, R.id.tvName));
		assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(newest.date), text(first, R.id.tvNumber));
		assertEquals("00:20", text(first, R.id.tvDuration));
		assertEquals("02:05", text(row(list, 1), R.id.tvDuration));
		assertEquals(View.GONE, first.findViewById(R.id.ivStar).getVisibility());
	}

	@Test
	public void noRecordingsShowsTheEmptyView() throws Exception {
		RecordingManager.deleteRecordings(context(), new long[] { 1, 2, 3 });
		ListFragment fragment = open(1);
		assertEquals(View.VISIBLE, fragment.getView().findViewById(android.R.id.empty).getVisibility());
		assertEquals("No Recordings found!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dayWiseGroupsByDayNewestGroupFirstAndExpands() throws Exception {
		ExpandableListView list = (ExpandableListView) open(2).getListView();
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(newest.date), text(group, R.id.tvName));
		assertEquals("2 Recording", text(group, R.id.tvCount));
		assertEquals(RecordingNotifications.formatDate(newest.date), text(group, R.id.tvDate));
		list.expandGroup(0);
		assertEquals(4, list.getAdapter().getCount());
		View child = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
		assertEquals(newer.formatTime(), text(child, R.id.tvName));
	}

	@Test
	public void favouritesShowsOnlyFavouriteRecordingsGroupedByDay() throws Exception {
		RecordingManager.markFavourites(context(), new long[] { 1 });
		ExpandableListView list = (ExpandableListView) open(3).getListView();
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		View child = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals(View.VISIBLE, child.findViewById(R.id.ivStar).getVisibility());
		assertEquals(older.formatTime(), text(child, R.id.tvName));
	}

	@Test
	public void searchNarrowsEachPageAndClearingShowsAllAgain() throws Exception {
		String day = new SimpleDateFormat("MMM dd, yyyy").format(older.date).toLowerCase();
		for (int page = 1; page <= 3; page++) {
			RecordingManager.markFavourites(context(), new long[] { 1, 2 });
			ListView list = open(page).getListView();
			int all = list.getAdapter().getCount();
			SearchView search = (SearchView) home.toolbar.getMenu().findItem(R.id.action_search).getActionView();
			search.setQuery(day, false);
			Fixtures.waitFor(() -> list.getAdapter().getCount() == 1);
			search.setQuery("", false);
			Fixtures.waitFor(() -> list.getAdapter().getCount() == all);
		}
	}

	/** Registers the file with Robolectric's media player, as a playable recording of that length. */
	private void playable(RecordingItem item, int millis) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.fromFile(new File(item.fileName))),
				new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	/** Opens the page, taps a recording as the page offers it, and returns the player bar's mode. */
	private ActionMode play(int page) throws Exception {
		ListFragment fragment = open(page);
		ListView list = fragment.getListView();
		if (page == 1) {
			list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
		} else {
			((ExpandableListView) list).getExpandableListAdapter().getChildView(0, 0, false, null, list).performClick();
		}
		Fixtures.idle();
		return ReflectionHelpers.getField(fragment, "actionMode");
	}

	@Test
	public void tappingARecordingPlaysItAndThePlayButtonToggles() throws Exception {
		RecordingManager.markFavourites(context(), new long[] { 3 });
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.fromFile(new File(newest.fileName))),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		for (int page = 1; page <= 3; page++) {
			ActionMode mode = play(page);
			MediaPlayer player = players.get(players.size() - 1);
			assertTrue(player.isPlaying());
			ImageButton button = (ImageButton) mode.getCustomView().findViewById(R.id.btnPlay);
			SeekBar seekBar = (SeekBar) mode.getCustomView().findViewById(R.id.seekBar);
			assertEquals(5000, seekBar.getMax());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertTrue(seekBar.getProgress() >= 1000);
			if (page == 1) {
				shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
				Fixtures.idle();
				assertTrue(player.getCurrentPosition() >= 3000);
			}
			button.performClick();
			assertFalse(player.isPlaying());
			assertEquals(android.R.drawable.ic_media_play, shadowOf(button.getDrawable()).getCreatedFromResId());
			button.performClick();
			assertTrue(player.isPlaying());
			mode.finish();
		}
	}

	@Test
	public void aRecordingThatCannotBePlayedSaysSo() throws Exception {
		new File(newest.fileName).delete();
		ActionMode dayWise = play(2);
		assertEquals("Can not play the recording!", ShadowToast.getTextOfLatestToast());
		assertFalse(dayWise.getCustomView().findViewById(R.id.btnPlay).isEnabled());
		dayWise.finish();

		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Uri.fromFile(new File(newest.fileName))),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		ActionMode mode = play(1);
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		assertEquals("Can not play the recording!", ShadowToast.getTextOfLatestToast());
		assertFalse(mode.getCustomView().findViewById(R.id.btnPlay).isEnabled());
	}

	/** Long-presses a row (a group on the grouped pages) and returns the selection mode it starts. */
	private ActionMode select(ListFragment fragment, int position) {
		ListView list = fragment.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getAdapter().getItemId(position));
		for (String helper : new String[] { "selectionHelper", "selectionManager" }) {
			try {
				return ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, helper), "actionMode");
			} catch (RuntimeException notThisPage) {
			}
		}
		throw new AssertionError("no selection mode");
	}

	@Test
	public void selectedRecordingsAreDeletedAndThePageReloads() throws Exception {
		ListFragment recordings = open(1);
		ListView list = recordings.getListView();
		ActionMode mode = select(recordings, 0);
		TextView title = (TextView) mode.getCustomView().findViewById(R.id.tvTitle);
		assertEquals("1/3", title.getText().toString());
		list.performItemClick(row(list, 2), 2, list.getAdapter().getItemId(2));
		assertEquals("2/3", title.getText().toString());
		mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
		Fixtures.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(newer.fileName, RecordingManager.getRecordings(context()).get(0).fileName);

		ListFragment dayWise = open(2);
		select(dayWise, 0).getMenu().performIdentifierAction(R.id.action_delete, 0);
		Fixtures.waitFor(() -> dayWise.getListView().getAdapter().getCount() == 0);
		assertTrue(RecordingManager.getRecordings(context()).isEmpty());
	}

	@Test
	public void favouritesAreAddedFromTheListsAndRemovedOnTheFavouritesPage() throws Exception {
		ListFragment recordings = open(1);
		select(recordings, 1).getMenu().performIdentifierAction(R.id.action_add_to_favourite, 0);
		Fixtures.waitFor(() -> row(recordings.getListView(), 1).findViewById(R.id.ivStar).getVisibility() == View.VISIBLE);
		ListFragment dayWise = open(2);
		select(dayWise, 1).getMenu().performIdentifierAction(R.id.action_add_to_favourite, 0);
		Fixtures.waitFor(() -> RecordingManager.getFavouriteGroups(context()).size() == 2);

		ListFragment favourites = open(3);
		assertEquals(2, favourites.getListView().getAdapter().getCount());
		select(favourites, 0).getMenu().performIdentifierAction(R.id.action_unfavourite, 0);
		Fixtures.waitFor(() -> favourites.getListView().getAdapter().getCount() == 1);
		assertEquals(older.fileName, RecordingManager.getFavouriteGroups(context()).get(0).items.get(0).fileName);
	}

	@Test
	public void shareCarriesTheCheckedFilesAsFileUris() throws Exception {
		ListFragment recordings = open(1);
		ListView list = recordings.getListView();
		select(recordings, 0);
		list.performItemClick(row(list, 2), 2, list.getAdapter().getItemId(2));
		List<Uri> streams = shareIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.fromFile(new File(newest.fileName)), Uri.fromFile(new File(older.fileName))), streams);

		select(open(2), 0);
		streams = shareIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.fromFile(new File(newest.fileName)), Uri.fromFile(new File(newer.fileName))), streams);
	}

	/** The intent that the share menu hands to the chosen app. */
	private Intent shareIntent() throws Exception {
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, home), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		return ReflectionHelpers.callInstanceMethod(model, "getIntent");
	}

	@Test
	public void eachPageMenuOpensSettingsAndHelp() throws Exception {
		for (int page = 1; page <= 3; page++) {
			open(page);
			home.toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
			assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			home.toolbar.getMenu().performIdentifierAction(R.id.action_help, 0);
			assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backShowsTheInterstitialFirstThenLeaves() throws Exception {
		open(1);
		home.onBackPressed();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
