package com.dorrivio.callrecorder.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.dorrivio.callrecorder.CallRecordThread;
import com.dorrivio.callrecorder.model.RecordSettings;
import com.dorrivio.callrecorder.util.RecordingNotifications;

import java.io.File;
import java.util.List;

/**
 * Starts and stops the recording of a call. "recording_action" 1 starts one in "direction", 0 stops
 * it, 2 reports that it failed. Started with no action it keeps running, and before Lollipop it
 * watches the foreground app itself.
 */
public class RecordingService extends Service {

	private CallRecordThread	recordThread;

	private final Handler		handler	= new Handler();

	private final Runnable		watchForegroundTask	= new Runnable() {
		@Override
		public void run() {
			List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty()) {
				ComponentName top = tasks.get(0).topActivity;
				WindowChangeDetectingService.onWindowChanged(RecordingService.this, top.getPackageName(), top.getClassName());
			}
			handler.postDelayed(this, 1000);
		}
	};

	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (RecordingService.class.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RecordSettings settings = RecordSettings.getInstance(this);
		switch (intent == null ? -1 : intent.getIntExtra("recording_action", -1)) {
		case 1:
			startRecording(intent.getIntExtra("direction", 1), settings);
			break;
		case 0:
			if (recordThread != null) {
				recordThread.finishAfterDelay();
				recordThread = null;
			}
			RecordingNotifications.cancelNotifications(this);
			break;
		case 2:
			if (settings.addNotification) {
				RecordingNotifications.showFailedNotification(this);
			}
			break;
		default:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Taking the task off first keeps one watch however often the service is started.
				handler.removeCallbacks(watchForegroundTask);
				handler.post(watchForegroundTask);
			}
			break;
		}
		return START_STICKY;
	}

	private void startRecording(int direction, RecordSettings settings) {
		if (direction == 1 ? !settings.recordIncoming : !settings.recordOutgoing) {
			return;
		}
		File folder = new File(Environment.getExternalStorageDirectory(), "CallRecordings");
		folder.mkdirs();
		String path = new File(folder, "Call_" + System.currentTimeMillis() + ".3gpp").getPath();
		recordThread = new CallRecordThread(this, path, direction);
		recordThread.start();
		if (settings.addNotification) {
			RecordingNotifications.showRecordingNotification(this);
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(watchForegroundTask);
		super.onDestroy();
	}
}
