/*
 * Describes one recording file by its date, direction and duration, and builds display labels from
 * them. As a Parcelable it can be passed between Android components through CREATOR. refreshLabels
 * fills timeLabel, durationLabel and dateLabel in one pass. getDateLabel caches its text, so
 * changing date afterwards does not update dateLabel.
 */
package com.dorrivio.callrecorder.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.dorrivio.callrecorder.util.RecordingNotifications;

import java.text.SimpleDateFormat;

/**
 * Holds information of one record file
 */
public class RecordingItem implements Parcelable {

	private final String	sourceFile	= "RecordingItem.java";
	public String	contactName	= "";
	public String	theDay		= "";
	public boolean	favourite;
	public int		direction;
	public int		duration	= 0;
	public long		date		= 0;
	public String	fileName	= "";
	public long		id			= 0;

	public String	dateLabel	= null;
	public String	timeLabel	= "";

	public String	durationLabel	= "00:00";
	public boolean	drive;

	public RecordingItem() {

	}

	public RecordingItem(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Pads single digits, so 7 becomes "07" and 12 stays "12".
	 */
	private String twoDigits(int n) {
		return (n > 9) ? (n + "") : ("0" + n);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly. Only these five fields travel, so
		// contactName, favourite, id, drive and the labels come back as their defaults.
		dest.writeLong(date);
		dest.writeString(fileName);
		dest.writeString(theDay);
		dest.writeInt(direction);
		dest.writeInt(duration);
	}

	/**
	 * Reads the fields back in the same order writeToParcel wrote them.
	 */
	private void readFromParcel(Parcel in) {
		date = in.readLong();
		fileName = in.readString();
		theDay = in.readString();
		direction = in.readInt();
		duration = in.readInt();
	}

	public static final Parcelable.Creator<RecordingItem>	CREATOR	= new Parcelable.Creator<RecordingItem>() {
		@Override
		public RecordingItem createFromParcel(Parcel in) {
			return new RecordingItem(in);
		}

		@Override
		public RecordingItem[] newArray(int size) {
			return new RecordingItem[size];
		}
	};

	/**
	 * Reads duration as seconds. For example, 3725 gives sec 5 and min 62, then hr 1 and min 2,
	 * producing "01:02:05"; 125 gives "02:05" because the hour part is dropped when it is zero.
	 */
	private String formatDuration() {
		int sec = duration % 60;
		int min = duration / 60;
		int hr = min / 60;
		min = min % 60;

		if (hr > 0) return twoDigits(hr) + ":" + twoDigits(min) + ":" + twoDigits(sec);
		return twoDigits(min) + ":" + twoDigits(sec);
	}

	// Date as Nov 30, 2013
	public String getDateLabel() {
		// Built only while dateLabel is null, so later calls keep the first text even if date
		// changes.
		if (dateLabel == null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
			dateLabel = dateFormat.format(date);
		}
		return dateLabel;
	}

	public void refreshLabels(Context context) {
		try {
			// If formatDate throws, the steps after it are skipped and the trace is printed,
			// leaving the duration and date labels at their previous values.
			timeLabel = RecordingNotifications.formatDate(date);
			durationLabel = formatDuration();
			dateLabel = getDateLabel();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public String formatTime() {
		// Uses a 12-hour clock with an AM/PM marker in the default locale.
		SimpleDateFormat fm = new SimpleDateFormat("hh:mm:ss a");
		return fm.format(date);
	}

	public String getRelativeTime() {
		// Gives text relative to the current time, at a granularity of seconds.
		CharSequence cs = DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
		return cs.toString();
	}

}
