/*
 * Settings screen built from R.xml.settings that keeps each list preference's summary in line with
 * its stored value. It also enables or disables the incoming and outgoing duration options
 * according to the recording type. onResume fetches the screen's SharedPreferences, refreshes
 * every summary and then registers for changes, and onPause unregisters, so updates run only while
 * the screen is visible. Each change is routed by key to the one summary method for that key.
 */
package com.dorrivio.callrecorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.whatsup.whatsap.recordercall.whatsapp.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Assigned in onResume. onPause uses it, which is safe because pause always follows resume.
     */
    SharedPreferences preferences;
    /**
     * Maps the stored audio source to a description, defaulting to "1" when nothing is stored. A
     * value with no matching branch leaves the existing summary as it is.
     */
    private void updateAudioSourceSummary()
    {
        ListPreference preference= (ListPreference)findPreference(getString(R.string.key_audio_source));
        String audioSource = preferences.getString(getString(R.string.key_audio_source),"1");
        // "0" is checked in its own if, apart from the chain below; no later branch matches "0",
        // so its summary stays.
        if(audioSource.equals("0"))
            preference.setSummary("Auto should record both sides.");
        if(audioSource.equals("4"))
            preference.setSummary("Voice Call should record both sides.");
        else if(audioSource.equals("1"))
            preference.setSummary("MIC should record outgoing and incoming voice from MIC only");
        else if(audioSource.equals("3"))
            preference.setSummary("Voice Downlink should record voice of other person.");
        else if(audioSource.equals("2"))
            preference.setSummary("Voice Uplink should record voice of device holding person");
        else if(audioSource.equals("7"))
            preference.setSummary("Voice Communication should record voice of both sides, If it doesn't work try other audio sources");
        else if(audioSource.equals("6"))
            preference.setSummary("Voice Recognition should record voice of both sides");
    }
    private void updateRecordingFormatSummary()
    {
        ListPreference preference= (ListPreference)findPreference(getString(R.string.key_recording_format));
        // Defaults to "0" when no format is stored. As with audio source, "0" is checked
        // separately, and a value with no branch leaves the summary unchanged.
        String  recordingFormat= preferences.getString(getString(R.string.key_recording_format),"0");
        if(recordingFormat.equals("0"))
            preference.setSummary("Record in Default format");
        if(recordingFormat.equals("1"))

            preference.setSummary("Record in 3GP format");
            else if(recordingFormat.equals("3"))

            preference.setSummary("Record in AMR format");
            else if(recordingFormat.equals("6"))
            preference.setSummary("Record in AAC format");
            else if(recordingFormat.equals("2"))
                preference.setSummary("Record in MP4 format");
    }
    /**
     * Also refreshes which duration options are enabled, since those depend on the recording type;
     * this is how a type change reaches updateDurationEnabled.
     */
    private void updateRecordingTypeSummary()
    {
        ListPreference preference= (ListPreference)findPreference(getString(R.string.key_recording_type));
        String recordingType = preferences.getString(getString(R.string.key_recording_type),"0");
        if(recordingType.equals("0"))
            preference.setSummary("Record All Calls");
            else if(recordingType.equals("1"))

            preference.setSummary("Record Incoming Calls");
            else if(recordingType.equals("2"))
            preference.setSummary("Record Outgoing Calls");
            else if(recordingType.equals("3"))
            preference.setSummary("Do not Record Calls");
        updateDurationEnabled();
    }

    private void updateDeletionTypeSummary()
    {
        ListPreference preference= (ListPreference)findPreference(getString(R.string.key_deletion_type));
        // With nothing stored it defaults to "0", the 30-day setting; the four values grow from 30
        // days to 1 year.
        String deletionType = preferences.getString(getString(R.string.key_deletion_type),"0");
        if(deletionType.equals("0"))
            preference.setSummary("Recordings Old then 30 days will be auto deleted");
        else if(deletionType.equals("1"))
            preference.setSummary("Recordings Old then 3 months will be auto deleted");
        else if(deletionType.equals("2"))
            preference.setSummary("Recordings Old then 6 months will be auto deleted");
        else if(deletionType.equals("3"))
            preference.setSummary("Recordings Old then 1 year will be auto deleted");
    }
    private void updateIncomingDurationSummary()
    {
        ListPreference preference= (ListPreference)findPreference(getString(R.string.key_incoming_duration));
        // "0" keeps all incoming recordings, and "1" to "3" are minimum lengths of 30 seconds, 60
        // seconds and 2 minutes.
        String incomingDuration = preferences.getString(getString(R.string.key_incoming_duration),"0");

        if(incomingDuration.equals("0"))
            preference.setSummary("Keep All");
        else if(incomingDuration.equals("1"))
            preference.setSummary("Only keep having duration 30+ seconds");
        else if(incomingDuration.equals("2"))
            preference.setSummary("Only keep having duration 60+ seconds");
        else if(incomingDuration.equals("3"))
            preference.setSummary("Only keep having duration 2+ minutes");
    }
    private void updateOutgoingDurationSummary()
    {
        ListPreference preference= (ListPreference)findPreference(getString(R.string.key_outgoing_duration));
        // Same scale as the incoming duration: "0" keeps all, and "1" to "3" set minimums of 30
        // seconds, 60 seconds and 2 minutes.
        String outgoingDuration = preferences.getString(getString(R.string.key_outgoing_duration),"0");
        if(outgoingDuration.equals("0"))
            preference.setSummary("Keep All");
        else if(outgoingDuration.equals("1"))
            preference.setSummary("Only keep having duration 30+ seconds");
        else if(outgoingDuration.equals("2"))
            preference.setSummary("Only keep having duration 60+ seconds");
        else if(outgoingDuration.equals("3"))
            preference.setSummary("Only keep having duration 2+ minutes");
    }

    /**
     * Enables only the duration filters for the call directions being recorded: "0" both, "1"
     * incoming, "2" outgoing and "3" neither. Any other value leaves both as they were.
     */
    private void updateDurationEnabled()
    {
        Preference incomingDuration = findPreference(getString(R.string.key_incoming_duration));
        Preference outgoingDuration = findPreference(getString(R.string.key_outgoing_duration));
        String recordingType = preferences.getString(getString(R.string.key_recording_type),"0");
        if(recordingType.equals("1"))//only incoming enabled
        {
            incomingDuration.setEnabled(true);
            outgoingDuration.setEnabled(false);
        }
        else if(recordingType.equals("2"))//only outgoing enabled
        {
            incomingDuration.setEnabled(false);
            outgoingDuration.setEnabled(true);
        }
        else if(recordingType.equals("3"))//None
        {
            incomingDuration.setEnabled(false);
            outgoingDuration.setEnabled(false);
        }else if(recordingType.equals("0"))//both enabled
        {
            incomingDuration.setEnabled(true);
            outgoingDuration.setEnabled(true);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Builds the preference hierarchy that findPreference searches in every update method.
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        // The summaries are refreshed before the listener is registered, so changes made while the
        // screen was paused still show.
        preferences = getPreferenceScreen().getSharedPreferences();
          updateRecordingTypeSummary();
          updateDeletionTypeSummary();
          updateIncomingDurationSummary();
          updateOutgoingDurationSummary();
          updateDurationEnabled();
          updateAudioSourceSummary();
          updateRecordingFormatSummary();
          preferences.registerOnSharedPreferenceChangeListener(this);

    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that match no branch are ignored; only the six listed settings have summaries to
        // update.
        if(key.equals(getString(R.string.key_deletion_type)))
            updateDeletionTypeSummary();

         else   if(key.equals(getString(R.string.key_recording_type)))
              updateRecordingTypeSummary();
        else   if(key.equals(getString(R.string.key_incoming_duration)))
             updateIncomingDurationSummary();
        else   if(key.equals(getString(R.string.key_outgoing_duration)))
              updateOutgoingDurationSummary();
        else   if(key.equals(getString(R.string.key_audio_source)))
            updateAudioSourceSummary();
         else   if(key.equals(getString(R.string.key_recording_format)))
             updateRecordingFormatSummary();

    }
}
