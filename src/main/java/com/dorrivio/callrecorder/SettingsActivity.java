package com.dorrivio.callrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrivio.callrecorder.model.RecordSettings;

public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		// The fixed id is the container the fragment transaction adds into.
		layout.setId(10101010);
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// On recreation the fragment manager restores the fragment, so adding it again would stack
		// a duplicate.
		if (savedInstanceState == null) {

			SettingsFragment fragment = new SettingsFragment();
			getFragmentManager().beginTransaction().add(10101010, fragment).commit();
		}
	}

	@Override
	public void onDestroy() {
		// RecordSettings is reset every time the settings screen is destroyed.
		RecordSettings.reset();
		super.onDestroy();
	}
}
