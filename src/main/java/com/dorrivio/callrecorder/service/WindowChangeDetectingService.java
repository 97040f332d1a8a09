package com.dorrivio.callrecorder.service;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.util.Locale;

/**
 * Watches which window comes to the front and tells RecordingService when a call screen of the
 * watched app opens and closes.
 */
public class WindowChangeDetectingService extends AccessibilityService {

	/**
	 * Package of the app whose calls are recorded, the one that R.string.app names.
	 */
	public static final String	WATCHED_PACKAGE	= "com.whatsapp";

	private static String		previousPackage;

	private static boolean		callOnScreen;

	/**
	 * True when the user has enabled this service in the accessibility settings.
	 */
	public static boolean isAccessibilityEnabled(Context context) {
		String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		ComponentName self = new ComponentName(context, WindowChangeDetectingService.class);
		if (enabled != null) {
			for (String service : enabled.split(":")) {
				if (self.equals(ComponentName.unflattenFromString(service))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A window of the watched app whose class name contains "call" is its call screen. When one
	 * comes to the front, recording starts, outgoing if the window before it was of the watched
	 * app and incoming otherwise; when any other window follows it, recording stops.
	 */
	static synchronized void onWindowChanged(Context context, String packageName, String className) {
		boolean callScreen = WATCHED_PACKAGE.equals(packageName) && className != null
				&& className.toLowerCase(Locale.US).contains("call");
		if (callScreen && !callOnScreen) {
			callOnScreen = true;
			Intent intent = new Intent(context, RecordingService.class);
			intent.putExtra("recording_action", 1);
			intent.putExtra("direction", WATCHED_PACKAGE.equals(previousPackage) ? 2 : 1);
			context.startService(intent);
		} else if (!callScreen && callOnScreen) {
			callOnScreen = false;
			context.startService(new Intent(context, RecordingService.class).putExtra("recording_action", 0));
		}
		previousPackage = packageName;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null) {
			onWindowChanged(this, event.getPackageName().toString(),
					event.getClassName() == null ? null : event.getClassName().toString());
		}
	}

	@Override
	public void onInterrupt() {
	}
}
