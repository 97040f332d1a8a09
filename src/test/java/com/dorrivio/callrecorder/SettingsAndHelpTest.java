/*
 * Checks that HelpActivity loads its asset page into the WebView and that SettingsFragment shows
 * summaries for the default values, updates summaries and enabled states as values change, and
 * applies changes to RecordSettings only once the activity is destroyed.
 */
package com.dorrivio.callrecorder;

import static com.dorrivio.callrecorder.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.webkit.WebView;

import com.dorrivio.callrecorder.model.RecordSettings;
import com.whatsup.whatsap.recordercall.whatsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Help and Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	@Test
	public void helpShowsTheHelpPageFromAssets() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Robolectric's WebView shadow records the last loadDataWithBaseURL call, so this reads
		// the HTML the activity passed to it.
		String shown = shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown.contains("How to use the call recorder"));
	}

	@Test
	public void settingsShowSummariesFollowChangesAndTakeEffectOnLeaving() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		// This lookup only works if SettingsActivity adds the fragment under this same id.
		SettingsFragment fragment = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(10101010);
		ListPreference type = (ListPreference) fragment.findPreference(context().getString(R.string.key_recording_type));
		ListPreference deletion = (ListPreference) fragment.findPreference(context().getString(R.string.key_deletion_type));
		ListPreference incoming = (ListPreference) fragment.findPreference(context().getString(R.string.key_incoming_duration));
		ListPreference outgoing = (ListPreference) fragment.findPreference(context().getString(R.string.key_outgoing_duration));
		ListPreference source = (ListPreference) fragment.findPreference(context().getString(R.string.key_audio_source));
		ListPreference format = (ListPreference) fragment.findPreference(context().getString(R.string.key_recording_format));
		// These are the summaries for fresh preferences after Fixtures.reset.
		assertEquals("Record All Calls", type.getSummary());
		assertEquals("Recordings Old then 1 year will be auto deleted", deletion.getSummary());
		assertEquals("Keep All", incoming.getSummary());
		assertEquals("Keep All", outgoing.getSummary());
		assertEquals("MIC should record outgoing and incoming voice from MIC only", source.getSummary());
		assertEquals("Record in Default format", format.getSummary());
		assertTrue(((CheckBoxPreference) fragment.findPreference(context().getString(R.string.key_notification))).isChecked());
		assertFalse(((CheckBoxPreference) fragment.findPreference(context().getString(R.string.key_dialog))).isChecked());
		assertTrue(RecordSettings.getInstance(context()).recordOutgoing);

		// Type "1" records incoming calls only, so only the incoming minimum stays enabled; type
		// "3" then disables the incoming minimum as well.
		type.setValue("1");
		assertEquals("Record Incoming Calls", type.getSummary());
		assertTrue(incoming.isEnabled());
		assertFalse(outgoing.isEnabled());
		type.setValue("3");
		assertFalse(incoming.isEnabled());
		deletion.setValue("1");
		assertEquals("Recordings Old then 3 months will be auto deleted", deletion.getSummary());
		// Outgoing value "2" means a 60 second minimum, which shows up as outgoingMinimumDuration
		// 60 after destroy.
		outgoing.setValue("2");
		assertEquals("Only keep having duration 60+ seconds", outgoing.getSummary());
		source.setValue("4");
		assertEquals("Voice Call should record both sides.", source.getSummary());
		format.setValue("6");
		assertEquals("Record in AAC format", format.getSummary());

		// Still true: changing a preference does not yet reach RecordSettings.
		assertTrue(RecordSettings.getInstance(context()).recordOutgoing);
		// Only after destroy do the new values apply; type "3" leaves neither direction recorded.
		controller.pause().stop().destroy();
		RecordSettings settings = RecordSettings.getInstance(context());
		assertFalse(settings.recordOutgoing);
		assertFalse(settings.recordIncoming);
		assertEquals(60, settings.outgoingMinimumDuration);
		assertEquals(4, settings.audioSource);
		assertEquals(6, settings.outputFormat);
	}
}
