package com.dorrivio.callrecorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorrivio.callrecorder.manager.RecordingManager;
import com.dorrivio.callrecorder.model.RecordSettings;
import com.dorrivio.callrecorder.model.RecordingItem;
import com.dorrivio.callrecorder.provider.HistoryDatabaseHelper;
import com.dorrivio.callrecorder.service.WindowChangeDetectingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Shared test set-up: fresh statics, saved recordings with their files, waiting for background work. */
final class Fixtures {

	static final long DAY = 24L * 3600 * 1000;

	private Fixtures() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's singletons outlive a test: each test starts with a fresh database and settings. */
	static void reset() {
		HistoryDatabaseHelper database = ReflectionHelpers.getStaticField(HistoryDatabaseHelper.class, "instance");
		if (database != null) {
			database.close();
		}
		ReflectionHelpers.setStaticField(HistoryDatabaseHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(WindowChangeDetectingService.class, "callOnScreen", false);
		ReflectionHelpers.setStaticField(WindowChangeDetectingService.class, "previousPackage", null);
		RecordSettings.reset();
	}

	static void setPreference(int key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(context().getString(key), value).commit();
		RecordSettings.reset();
	}

	/** Saves a recording through RecordingManager, with a file of its own. */
	static RecordingItem save(long date, int direction, int duration) throws Exception {
		File file = new File(context().getFilesDir(), "call_" + date + ".3gpp");
		new FileOutputStream(file).close();
		RecordingItem item = new RecordingItem();
		item.date = date;
		item.direction = direction;
		item.duration = duration;
		item.fileName = file.getPath();
		RecordingManager.saveRecording(context(), item);
		return item;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("condition not met in time", condition.call());
	}
}
