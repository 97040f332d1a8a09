/*
 * Groups the recordings of one contact under a count, a day label and a timestamp. loadTimeLabel
 * formats the timestamp through RecordingNotifications; if that throws, it prints the trace and
 * leaves timeLabel as it was.
 */
package com.dorrivio.callrecorder.model;

import android.content.Context;

import com.dorrivio.callrecorder.util.RecordingNotifications;

import java.util.ArrayList;
import java.util.List;

public class RecordingGroup {

	public String	contact;
	public int		count;
	public String	dayLabel;
	public String	timeLabel;
	public long		timestamp;

	public List<RecordingItem>	items	= new ArrayList<RecordingItem>();

	public void loadTimeLabel(Context context) {
		try {
			timeLabel = RecordingNotifications.formatDate(timestamp);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
