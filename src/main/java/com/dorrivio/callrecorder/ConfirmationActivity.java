package com.dorrivio.callrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrivio.callrecorder.manager.RecordingManager;
import com.dorrivio.callrecorder.model.RecordingItem;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import java.io.File;

/**
 * Shown after a call when confirm-to-save is on; the recording file is kept only if the user
 * presses Save.
 */
public class ConfirmationActivity extends Activity {

	private TextView nameView;

	private TextView durationView;

	private ImageView iconView;

	private RecordingItem recording;

	/**
	 * Back is swallowed, so the screen closes only through onSave or onDiscard.
	 */
	@Override
	public void onBackPressed() {
		// do not go back
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmation_prompt);
		nameView = (TextView) this.findViewById(R.id.tvName);
		durationView = (TextView) this.findViewById(R.id.tvDuration);
		iconView = (ImageView) this.findViewById(R.id.ivIcon);
	}

	/**
	 * Deletes the audio file and adds nothing to the saved list.
	 */
	public void onDiscard(View v) {
		new File(recording.fileName).delete();
		finish();
	}

	/**
	 * Expects a "recording" extra on the intent; recording is used without a null check.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getIntent() != null) {
			recording = getIntent().getParcelableExtra(
					"recording");
			recording.refreshLabels(this);
			nameView.setText(recording.contactName + "( " + recording.dateLabel
					+ " )");
			durationView.setText(recording.durationLabel);
			// Direction 1 is incoming; any other value shows the outgoing icon.
			iconView.setImageResource(recording.direction == 1 ? android.R.drawable.sym_call_incoming
					: android.R.drawable.sym_call_outgoing);
		}
	}

	public void onSave(View v) {
		RecordingManager.saveRecording(this, recording);
		finish();
	}
}
