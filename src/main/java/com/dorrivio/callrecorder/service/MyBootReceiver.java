package com.dorrivio.callrecorder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts RecordingService at boot, and when HomeActivity asks for it before Lollipop.
 */
public class MyBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, RecordingService.class));
	}
}
