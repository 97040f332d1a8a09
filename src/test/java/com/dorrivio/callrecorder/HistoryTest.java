package com.dorrivio.callrecorder;

import static com.dorrivio.callrecorder.Fixtures.DAY;
import static com.dorrivio.callrecorder.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dorrivio.callrecorder.manager.RecordingManager;
import com.dorrivio.callrecorder.model.RecordingGroup;
import com.dorrivio.callrecorder.model.RecordingItem;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;

/** The history provider and RecordingManager's part of the pages and cleanup. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private static final Uri TABLE = Uri.parse("content://com.whatsup.whatsap.recordercall.whatsapp.provider/historytable");

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	@Test
	public void providerAnswersBothUrisAndRefusesAnUnknownOne() {
		ContentResolver resolver = context().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("filename", "/a.3gpp");
		values.put("favourite", 0);
		Uri row = resolver.insert(TABLE, values);
		values.put("filename", "/b.3gpp");
		resolver.insert(TABLE, values);

		Cursor one = resolver.query(row, null, null, null, null);
		assertEquals(1, one.getCount());
		one.moveToFirst();
		assertEquals("/a.3gpp", one.getString(one.getColumnIndex("filename")));
		one.close();
		values.put("favourite", 1);
		assertEquals(1, resolver.update(row, values, "favourite=?", new String[] { "0" }));
		assertEquals(1, count(TABLE, "favourite=?", "1"));
		assertEquals(1, resolver.delete(row, null, null));
		assertEquals(1, count(TABLE, null));

		assertEquals("vnd.android.cursor.dir/historytable", resolver.getType(TABLE));
		assertEquals("vnd.android.cursor.item/historytable", resolver.getType(row));
		Uri unknown = Uri.parse("content://com.whatsup.whatsap.recordercall.whatsapp.provider/other");
		assertNull(resolver.getType(unknown));
		try {
			count(unknown, null);
			fail("an unknown URI must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static int count(Uri uri, String selection, String... args) {
		Cursor cursor = context().getContentResolver().query(uri, null, selection, args.length == 0 ? null : args, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void savedRecordingsComeBackNewestFirstWithTheirLabels() throws Exception {
		long now = System.currentTimeMillis();
		Fixtures.save(now - 2 * DAY, 1, 125);
		RecordingItem newest = Fixtures.save(now, 2, 3725);

		List<RecordingItem> list = RecordingManager.getRecordings(context());
		assertEquals(2, list.size());
		RecordingItem first = list.get(0);
		assertEquals(newest.fileName, first.fileName);
		assertEquals(2, first.direction);
		assertEquals("01:02:05", first.durationLabel);
		assertEquals("02:05", list.get(1).durationLabel);
		assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(now), first.theDay);
		assertEquals(new SimpleDateFormat("dd MMM yyyy, hh:mm a").format(now), first.timeLabel);
		assertTrue(first.id > list.get(1).id);
	}

	@Test
	public void recordingsAreGroupedByTheirStoredDayNewestGroupFirst() throws Exception {
		long now = System.currentTimeMillis();
		Fixtures.save(now - 3 * DAY, 1, 10);
		Fixtures.save(now, 1, 10);
		Fixtures.save(now - 60000, 2, 10);

		List<RecordingGroup> groups = RecordingManager.getGroupedRecordings(context());
		assertEquals(2, groups.size());
		assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(now), groups.get(0).dayLabel);
		assertEquals(2, groups.get(0).count);
		assertEquals(2, groups.get(0).items.size());
		assertEquals(1, groups.get(1).count);
		assertEquals(new SimpleDateFormat("dd MMM yyyy, hh:mm a").format(now), groups.get(0).timeLabel);
	}

	@Test
	public void favouriteDeleteAndNormalActOnExactlyTheGivenIds() throws Exception {
		long now = System.currentTimeMillis();
		Fixtures.save(now - 2000, 1, 10);
		Fixtures.save(now - 1000, 1, 10);
		Fixtures.save(now, 1, 10);
		List<RecordingItem> list = RecordingManager.getRecordings(context());
		assertTrue(RecordingManager.getFavouriteGroups(context()).isEmpty());

		RecordingManager.markFavourites(context(), new long[] { list.get(0).id, list.get(2).id });
		List<RecordingGroup> favourites = RecordingManager.getFavouriteGroups(context());
		assertEquals(1, favourites.size());
		assertEquals(2, favourites.get(0).count);
		assertEquals(list.get(0).fileName, favourites.get(0).items.get(0).fileName);

		RecordingManager.markNormal(context(), new long[] { list.get(0).id });
		assertEquals(list.get(2).fileName, RecordingManager.getFavouriteGroups(context()).get(0).items.get(0).fileName);

		RecordingManager.deleteRecordings(context(), new long[] { list.get(1).id });
		List<RecordingItem> left = RecordingManager.getRecordings(context());
		assertEquals(2, left.size());
		assertEquals(list.get(0).fileName, left.get(0).fileName);
		assertEquals(list.get(2).fileName, left.get(1).fileName);
		assertTrue(left.get(1).favourite);
	}

	@Test
	public void oldRecordingsAreDeletedByTheChosenAge() throws Exception {
		long now = System.currentTimeMillis();
		Fixtures.setPreference(R.string.key_deletion_type, "1");
		Fixtures.save(now - 100 * DAY, 1, 10);
		RecordingItem kept = Fixtures.save(now - 80 * DAY, 1, 10);

		RecordingManager.deleteOldRecordings(context());
		List<RecordingItem> left = RecordingManager.getRecordings(context());
		assertEquals(1, left.size());
		assertEquals(kept.fileName, left.get(0).fileName);
	}
}
