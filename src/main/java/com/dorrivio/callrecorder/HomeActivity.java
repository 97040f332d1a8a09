package com.dorrivio.callrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dorrivio.callrecorder.manager.RecordingManager;
import com.dorrivio.callrecorder.service.MyBootReceiver;
import com.dorrivio.callrecorder.service.RecordingService;
import com.dorrivio.callrecorder.service.WindowChangeDetectingService;
import com.phoneutils.crosspromotion.BaseActivity;
import com.whatsup.whatsap.recordercall.whatsapp.R;

/**
 * Start screen. On Lollipop and later it asks for the accessibility service; before that it sends
 * MyBootReceiver a broadcast. It also schedules the weekly cleanup.
 */
public class HomeActivity extends BaseActivity {

	/**
	 * Show a dialog to user to enable accessibility.
	 */
	private void showAccessibilityDialog() {
		// Not cancelable, so the user must pick one of the two buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setMessage("For Devices having Lollipop and up, you need to enable accessibility service for the application to work.")
				.setCancelable(false)
				.setPositiveButton("Enable Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						openAccessibilitySettings();
					}
				}).setNegativeButton("Don't Enable", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Toast.makeText(HomeActivity.this, "Application wont be able to record " + getResources().getString(R.string.app) + " Calls.",
								Toast.LENGTH_LONG).show();
					}
				});
		builder.show();
	}

	/**
	 * open accessibility settings to enable accessibility service.
	 */
	private void openAccessibilitySettings() {
		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		startActivityForResult(intent, 100);
	}

	/**
	 * Whatever the accessibility settings screen returns, storage permission is requested next.
	 * onPermissionGranted then asks for audio.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				Log.e("Home.java", "Result ok");
			} else
				Log.e("Home.java", "Result ok");
			
			requestPermission(100, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);

		initBanner();

		setShowCrossAds(true);
		startLoader("", "recorder");
		
		/*
		 * If device is having Lollipop then check to enable accessibility else
		 * open service for pre-lollipop
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!WindowChangeDetectingService.isAccessibilityEnabled(HomeActivity.this)) {
				showAccessibilityDialog();
			} else {
				requestPermission(100, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		} else {
			// Pre-Lollipop there is no accessibility check; MyBootReceiver is sent an explicit
			// broadcast only when RecordingService is not running.
			if (!RecordingService.isServiceRunning(this)) {
				Intent i = new Intent(this, MyBootReceiver.class);
				sendBroadcast(i);
			}
		}
	}

	public void onDay(View v) {
		startActivity(new Intent(this, Home.class).putExtra("extra_fragment", 2));
	}

	public void onFav(View v) {
		startActivity(new Intent(this, Home.class).putExtra("extra_fragment", 3));
	}

	public void onHelp(View v) {
		startActivity(new Intent(this, HelpActivity.class));
	}

	/**
	 * A denied permission is requested again with the same code, so the prompt repeats until it is
	 * granted.
	 */
	@Override
	public void onPermissionDenied(int requestCode, String permission) {
		requestPermission(requestCode, permission);
	}

	/**
	 * After a grant, record audio is requested when it is not granted yet; both requests use code
	 * 100.
	 */
	@Override
	public void onPermissionGranted(int requestCode, String permission) {
		if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermission(100, Manifest.permission.RECORD_AUDIO);
		}
	}

	public void onRecordings(View v) {
		startActivity(new Intent(this, Home.class).putExtra("extra_fragment", 1));
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		// 0 means no time is stored yet, which is the case on first run.
		long nextTime = preferences.getLong("next_clean_time", 0);

		// 1000*60*60*24*7 = 604,800,000 ms, one week, which still fits in an int. The first run
		// only stores the time. Cleanup starts once a stored week has passed.
		if (nextTime <= System.currentTimeMillis()) {
			// The next time is committed before the thread starts, so another resume during
			// cleanup does not start a second one.
			preferences.edit().putLong("next_clean_time", System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7).commit();

			if (nextTime != 0) {
				// after first installation, we will do a cleanup after 7 days.
				new Thread() {
					public void run() {
						RecordingManager.deleteOldRecordings(HomeActivity.this);
					}
				}.start();
			}
		}

	}

	public void onSettings(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
