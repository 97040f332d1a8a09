package com.dorrivio.callrecorder;

import static com.dorrivio.callrecorder.Fixtures.DAY;
import static com.dorrivio.callrecorder.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorrivio.callrecorder.manager.RecordingManager;
import com.dorrivio.callrecorder.service.RecordingService;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The start screen, the accessibility and permission requests, the weekly cleanup, the start at boot. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	@Test
	public void eachButtonOpensItsScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		String[] labels = { "Recordings", "Day Wise", "Favourites", "Help", "Settings" };
		Class<?>[] screens = { Home.class, Home.class, Home.class, HelpActivity.class, SettingsActivity.class };
		for (int i = 0; i < labels.length; i++) {
			Button button = (Button) buttons.getChildAt(i);
			assertEquals(labels[i], button.getText().toString());
			button.performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (i < 3) {
				assertEquals(i + 1, next.getIntExtra("extra_fragment", 0));
			}
		}
	}

	@Test
	public void enableNowOpensAccessibilityThenAsksStorageThenAudio() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixtures.idle();

		ShadowActivity shadow = shadowOf(home);
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
		shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

		home.onRequestPermissionsResult(100, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertNotSame(storage, shadow.getLastRequestedPermission());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);

		shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		home.onRequestPermissionsResult(100, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void dontEnableNamesTheAppAndAnEnabledServiceOnlyAsksPermissions() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Fixtures.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(context().getString(R.string.app)));

		ShadowAlertDialog.reset();
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.whatsup.whatsap.recordercall.whatsapp/com.dorrivio.callrecorder.service.WindowChangeDetectingService");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void weeklyCleanupStartsOnceAStoredWeekHasPassed() throws Exception {
		Fixtures.setPreference(R.string.key_deletion_type, "0");
		long now = System.currentTimeMillis();
		Fixtures.save(now - 40 * DAY, 1, 10);
		Fixtures.save(now - 10 * DAY, 1, 10);

		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		long next = controller.get().getPreferences(Activity.MODE_PRIVATE).getLong("next_clean_time", 0);
		assertTrue(next > now + 6 * DAY);
		Thread.sleep(100);
		assertEquals(2, RecordingManager.getRecordings(context()).size());

		controller.get().getPreferences(Activity.MODE_PRIVATE).edit().putLong("next_clean_time", now - 1).commit();
		controller.pause().resume();
		Fixtures.waitFor(() -> RecordingManager.getRecordings(context()).size() == 1);
	}

	@Test
	public void bootStartsTheServiceWhichWatchesTheForegroundBeforeLollipop() throws Exception {
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Fixtures.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		assertEquals(RecordingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
		try {
			Robolectric.buildActivity(HomeActivity.class).setup();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			Fixtures.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName("com.whatsapp", "com.whatsapp.voipcalling.VoipActivityV2");
			shadowOf((ActivityManager) context().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
			Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
			Intent record = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(1, record.getIntExtra("recording_action", -1));
			assertEquals(1, record.getIntExtra("direction", -1));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
