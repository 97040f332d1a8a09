/*
 * Loads the recorder preferences from the default SharedPreferences into one shared instance,
 * which callers read through its public fields. getInstance builds the instance on the first call
 * and returns that same object afterwards. reset() drops it, so the next getInstance reads the
 * preferences again. List preferences are stored as strings and parsed to ints. The two duration
 * preferences are indices into durationOptions, not durations themselves.
 */
package com.dorrivio.callrecorder.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.whatsup.whatsap.recordercall.whatsapp.R;

/**
 * Stores the recorder settings.
 */
public class RecordSettings {

	/**
	 * Holds the value picked from durationOptions, not the stored index.
	 */
	public long			outgoingMinimumDuration	= 0;
	public long			incomingMinimumDuration	= 0;
	public boolean		recordOutgoing			= true;
	public boolean		recordIncoming			= true;
	public boolean		addNotification			= true;
	public boolean		confirmToSave			= false;
	/**
	 * Overwritten in the constructor, which also falls back to 1 when the preference is missing.
	 */
	public int			audioSource				= 1;

	/**
	 * Overwritten in the constructor, where a missing preference yields 0 rather than 3.
	 */
	public int			outputFormat			= 3;

	private static volatile RecordSettings	instance;

	/**
	 * Looked up by the stored index string, so a stored "2" gives 60. An index outside 0..3 throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric string throws NumberFormatException.
	 */
	public static int[]	durationOptions	= { 0, 30, 60, 120 };

	private RecordSettings(Context context) {
		SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(context);
		outgoingMinimumDuration = RecordSettings.durationOptions[Integer.parseInt(sharedSettings.getString(context.getString(R.string.key_outgoing_duration), "0"))];

		incomingMinimumDuration = RecordSettings.durationOptions[Integer.parseInt(sharedSettings.getString(context.getString(R.string.key_incoming_duration), "0"))];

		audioSource = Integer.parseInt(sharedSettings.getString(context.getString(R.string.key_audio_source), "1"));
		outputFormat = Integer.parseInt(sharedSettings.getString(context.getString(R.string.key_recording_format), "0"));

		// Maps the recording type: 0 records both directions, 1 only incoming, 2 only outgoing and
		// 3 neither. Any other value leaves both flags at their initial true.
		int recType = Integer.parseInt(sharedSettings.getString(context.getString(R.string.key_recording_type), "0"));

		if (recType == 0) {
			recordOutgoing = true;
			recordIncoming = true;
		} else if (recType == 1) {
			recordIncoming = true;
			recordOutgoing = false;
		} else if (recType == 2) {
			recordIncoming = false;
			recordOutgoing = true;
		} else if (recType == 3) {
			recordIncoming = false;
			recordOutgoing = false;
		}

		// The sync type is parsed but not used
		Integer.parseInt(sharedSettings.getString(context.getString(R.string.key_sync_type), "0"));

		// A missing notification preference means true; a missing dialog preference means false.
		this.addNotification = sharedSettings.getBoolean(context.getString(R.string.key_notification), true);
		this.confirmToSave = sharedSettings.getBoolean(context.getString(R.string.key_dialog), false);
	}

	/**
	 * The context is only used on the first call (or the first call after reset). Later calls
	 * return the cached object whatever context they pass.
	 */
	public static RecordSettings getInstance(final Context context) {
		if (RecordSettings.instance == null) {
			RecordSettings.instance = new RecordSettings(context);
			Log.e("RecordSettings.java", "" + RecordSettings.instance.toString());
		}
		return RecordSettings.instance;
	}

	/**
	 * Makes the next getInstance rebuild the settings from the current preferences.
	 */
	public static void reset() {
		RecordSettings.instance = null;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("RecordSettings{");
		sb.append("outgoingMinimumDuration=").append(this.outgoingMinimumDuration);
		sb.append(", incomingMinimumDuration=").append(this.incomingMinimumDuration);
		sb.append(", recordOutgoing=").append(this.recordOutgoing);
		sb.append(", recordIncoming=").append(this.recordIncoming);
		sb.append(", addNotification=").append(this.addNotification);
		sb.append(", confirmToSave=").append(this.confirmToSave);
		sb.append(", audioSource=").append(this.audioSource);
		sb.append(", outputFormat=").append(this.outputFormat);
		sb.append('}');
		return sb.toString();
	}
}
