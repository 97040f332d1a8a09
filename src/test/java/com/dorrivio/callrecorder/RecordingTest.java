/*
 * Drives call recording end to end. Accessibility window events go to
 * WindowChangeDetectingService, which queues an intent for RecordingService whose
 * "recording_action" extra is 1 to start, 0 to stop and 2 to report a failure. The helpers replay
 * each queued intent into one ServiceController, then the tests inspect the CallRecordThread's
 * recorder, the posted notifications and what RecordingManager lists. Because endCall reuses the
 * controller that startCall built, startCall must run first, and Fixtures.reset runs before each
 * test.
 */
package com.dorrivio.callrecorder;

import static com.dorrivio.callrecorder.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.dorrivio.callrecorder.manager.RecordingManager;
import com.dorrivio.callrecorder.model.RecordingItem;
import com.dorrivio.callrecorder.service.RecordingService;
import com.dorrivio.callrecorder.service.WindowChangeDetectingService;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** Recording a call from the accessibility events, confirm to save, a failed recording. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/**
	 * Built fresh in setUp; window feeds it events directly.
	 */
	private WindowChangeDetectingService watcher;

	/**
	 * Created by startCall and reused by endCall and the failure step, so every intent reaches the
	 * same service instance.
	 */
	private ServiceController<RecordingService> service;

	/** A recorder that makes its file, then cannot start from any source but the MIC, or from none. */
	@Implements(MediaRecorder.class)
	public static class ShadowFailingRecorder extends ShadowMediaRecorder {
		/**
		 * Static, so each test that installs this shadow sets it before calling startCall.
		 */
		static boolean micFails;

		@Implementation
		protected void start() {
			try {
				// The file is made before any failure, so the test can check that the failure path
				// deletes it.
				new File(getOutputPath()).createNewFile();
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			// With source 4 the first start throws, and the fallback to MIC succeeds only while
			// micFails is false.
			if (micFails || getAudioSource() != MediaRecorder.AudioSource.MIC) {
				throw new IllegalStateException("start failed");
			}
			super.start();
		}
	}

	@Before
	public void setUp() {
		Fixtures.reset();
		// setupService creates the service, so onAccessibilityEvent can be called without binding.
		watcher = Robolectric.setupService(WindowChangeDetectingService.class);
	}

	private void window(String packageName, String className) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(packageName);
		event.setClassName(className);
		watcher.onAccessibilityEvent(event);
	}

	/**
	 * Each call takes the oldest queued service intent, so every window change that sends one must
	 * be consumed in order.
	 */
	private Intent nextServiceIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Brings the call screen up after the given window and hands the sent intent to RecordingService. */
	private CallRecordThread startCall(String before) throws Exception {
		// The window shown before the call screen sets the direction: "com.whatsapp" gives 2 and
		// the launcher gives 1, which the tests show as incoming.
		window(before, before + ".Main");
		window("com.whatsapp", "com.whatsapp.voipcalling.VoipActivityV2");
		Intent start = nextServiceIntent();
		assertEquals(1, start.getIntExtra("recording_action", -1));
		// Flags 0 and start id 1; later intents reuse this controller with ids 2 and 3.
		service = Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
		// Null when the settings exclude this call's direction, because no thread was made.
		CallRecordThread thread = ReflectionHelpers.getField(service.get(), "recordThread");
		if (thread != null) {
			// Waiting for run to return puts the recorder state, and any failure intent, in place
			// before the asserts.
			thread.join();
		}
		return thread;
	}

	private void endCall() {
		window("com.android.launcher", "com.android.launcher.Launcher");
		Intent stop = nextServiceIntent();
		assertEquals(0, stop.getIntExtra("recording_action", -1));
		service.withIntent(stop).startCommand(0, 2);
	}

	private List<android.app.Notification> notifications() {
		return shadowOf((NotificationManager) context().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void callScreenRecordsWithTheSettingsAndSavesAfterItLeaves() throws Exception {
		// Android's constants map these values: audio source 4 is VOICE_CALL and output format 6
		// is AAC_ADTS, as the asserts below check.
		Fixtures.setPreference(R.string.key_audio_source, "4");
		Fixtures.setPreference(R.string.key_recording_format, "6");
		CallRecordThread thread = startCall("com.whatsapp");
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(thread, "recorder"));
		assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, recorder.getOutputFormat());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		ShadowNotification notification = shadowOf(notifications().get(0));
		assertEquals("WhatsApp Call is being Recorded!", notification.getContentText().toString());

		endCall();
		assertTrue(notifications().isEmpty());
		// Saving happens off the calling thread, so the list is still empty right after endCall;
		// waitFor then polls until one item appears.
		assertTrue(RecordingManager.getRecordings(context()).isEmpty());
		Fixtures.waitFor(() -> RecordingManager.getRecordings(context()).size() == 1);
		RecordingItem saved = RecordingManager.getRecordings(context()).get(0);
		assertEquals(recorder.getOutputPath(), saved.fileName);
		assertEquals(2, saved.direction);
		assertTrue(saved.duration >= 2);
	}

	@Test
	public void aCallNoLongerThanItsMinimumIsDeletedAndAnExcludedDirectionIsNotRecorded() throws Exception {
		// Incoming calls now need a minimum duration, which this short call from the launcher
		// (direction 1) does not reach.
		Fixtures.setPreference(R.string.key_incoming_duration, "1");
		CallRecordThread thread = startCall("com.android.launcher");
		assertEquals(1, (int) ReflectionHelpers.getField(thread, "direction"));
		File file = new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(thread, "recorder")).getOutputPath());
		// The shadow recorder writes nothing, so an empty file is made to observe its deletion.
		assertTrue(file.createNewFile());
		endCall();
		Fixtures.waitFor(() -> !file.exists());
		assertTrue(RecordingManager.getRecordings(context()).isEmpty());

		// Type "2" leaves direction 1 unrecorded, so no thread is made and no notification is
		// posted.
		Fixtures.setPreference(R.string.key_recording_type, "2");
		assertNull(startCall("com.android.launcher"));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void confirmToSaveAsksFirstThenSaveStoresAndDiscardDeletes() throws Exception {
		// Turning key_dialog on sends a finished call to ConfirmationActivity instead of saving it
		// at once.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(context().getString(R.string.key_dialog), true).commit();
		startCall("com.android.launcher");
		endCall();
		// The activity is started off the test thread, so the test waits until it is queued.
		Fixtures.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ConfirmationActivity.class.getName(), confirm.getComponent().getClassName());

		ActivityController<ConfirmationActivity> controller = Robolectric.buildActivity(ConfirmationActivity.class, confirm).setup();
		ConfirmationActivity activity = controller.get();
		RecordingItem item = confirm.getParcelableExtra("recording");
		assertEquals("( " + item.getDateLabel() + " )", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());
		// The "00:0" prefix assumes a duration of 0 to 9 seconds.
		assertEquals("00:0" + item.duration, ((TextView) activity.findViewById(R.id.tvDuration)).getText().toString());
		assertEquals(android.R.drawable.sym_call_incoming, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
		// Back does not finish the activity; the user must choose Save or Discard.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onSave(null);
		assertTrue(activity.isFinishing());
		assertEquals(item.fileName, RecordingManager.getRecordings(context()).get(0).fileName);

		File file = new File(item.fileName);
		assertTrue(file.createNewFile());
		// A second activity built from the same intent discards the item, which removes the file
		// made just above.
		Robolectric.buildActivity(ConfirmationActivity.class, confirm).setup().get().onDiscard(null);
		assertFalse(file.exists());
	}

	@Test
	@Config(shadows = ShadowFailingRecorder.class)
	public void aSourceThatFailsFallsBackToTheMicAndAFailedMicIsReportedAndItsFileDeleted() throws Exception {
		Fixtures.setPreference(R.string.key_audio_source, "4");
		ShadowFailingRecorder.micFails = false;
		CallRecordThread thread = startCall("com.android.launcher");
		assertTrue(thread.isRecording());
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(thread, "recorder"));
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

		// Resets between the two calls so that the second start sees a clean state and queue.
		Fixtures.reset();
		ShadowFailingRecorder.micFails = true;
		thread = startCall("com.android.launcher");
		assertFalse(thread.isRecording());
		// The shadow created this file before failing, so its absence shows the failed recording
		// was cleaned up.
		assertFalse(new File((String) ReflectionHelpers.getField(thread, "filePath")).exists());
		Intent failed = nextServiceIntent();
		assertEquals(2, failed.getIntExtra("recording_action", -1));
		// Replaying the failure intent (action 2) makes the service post the failure notification.
		service.withIntent(failed).startCommand(0, 3);
		assertEquals("Failed to Record WhatsApp Call!", shadowOf(notifications().get(0)).getContentText().toString());
	}
}
