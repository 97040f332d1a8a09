/*
 * Stand-in for the cross-promotion library's BaseActivity, which no registry serves. Its ad members
 * show no ad; its permission members do the real work through Android's runtime permissions.
 */
package com.phoneutils.crosspromotion;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

	public void initBanner() {
	}

	public void setShowCrossAds(boolean show) {
	}

	public void startLoader(String url, String tag) {
	}

	public void showInterstitial() {
	}

	/**
	 * Asks for the permission unless it is granted; the answer comes through onPermissionGranted or
	 * onPermissionDenied.
	 */
	public void requestPermission(int requestCode, String permission) {
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			onPermissionGranted(requestCode, permission);
		} else {
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				onPermissionGranted(requestCode, permissions[i]);
			} else {
				onPermissionDenied(requestCode, permissions[i]);
			}
		}
	}

	public void onPermissionGranted(int requestCode, String permission) {
	}

	public void onPermissionDenied(int requestCode, String permission) {
	}
}
