package com.dorrivio.callrecorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.dorrivio.callrecorder.model.RecordSettings;
import com.dorrivio.callrecorder.model.RecordingItem;
import com.dorrivio.callrecorder.manager.RecordingManager;
import com.dorrivio.callrecorder.service.RecordingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * One thread per call. Direction 1 is incoming and 2 outgoing. run starts recording into filePath.
 * finishRecording stops it, then deletes the file, saves it, or asks the user to confirm.
 */
public class CallRecordThread extends Thread {

	private Context context;

	private String filePath;

	private int direction;

	private RecordSettings settings;

	private MediaRecorder recorder = null;

	private long startTime;

	/**
	 * volatile because run sets it while finishRecording, on the delay thread, reads and clears
	 * it.
	 */
	private volatile boolean recording = false;

	public CallRecordThread(Context context, String fileName, int direction) {
		this.context = context;
		this.filePath = fileName;
		this.direction = direction;
		// Duration is counted from construction, not from when the recorder starts.
		startTime = System.currentTimeMillis();
		settings = RecordSettings.getInstance(context);

	}

	private synchronized void startRecording() {

		// Sets in-call mode with the speakerphone on before the recorder is built.
		configureAudio();

		recorder = new MediaRecorder();
		recorder.setAudioSource(settings.audioSource);

		recorder.setOutputFormat(settings.outputFormat);
		recorder.setOutputFile(filePath);

		// AAC_ADTS uses 44.1 kHz at 96 kbps; DEFAULT leaves the encoder to the platform; every
		// other format gets AMR_NB.
		if (settings.outputFormat == MediaRecorder.OutputFormat.AAC_ADTS) {
			recorder.setAudioSamplingRate(44100);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioEncodingBitRate(96000);
		} else if (settings.outputFormat == MediaRecorder.OutputFormat.DEFAULT) {
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		} else {
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}

		// A prepare failure is only logged; start then throws and the fallback path runs.
		try {
			recorder.prepare();
		} catch (Exception e) {
			Log.e("CallRecorder.java", "prepare() failed");
		}

		// On a start failure the first recorder is released before the MIC fallback reuses the
		// same field and output path.
		try {
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
			startFallbackRecording();
		}
	}

	/**
	 * stop and release each catch their own exception, so release still runs when stop throws. The
	 * field is cleared in every case.
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder = null;
		}
	}

	private void configureAudio() {
		AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(
				Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(true);

	}

	/**
	 * Second attempt from the MIC at 8 kHz and 44 kbps for AAC. A start failure here is rethrown
	 * to run, which reports action 2 and deletes the file.
	 */
	private void startFallbackRecording() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		recorder.setOutputFormat(settings.outputFormat);
		recorder.setOutputFile(filePath);

		if (settings.outputFormat == MediaRecorder.OutputFormat.AAC_ADTS) {
			recorder.setAudioSamplingRate(8000);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioEncodingBitRate(44000);
		} else if (settings.outputFormat == MediaRecorder.OutputFormat.DEFAULT) {
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		} else {
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}

		try {
			recorder.prepare();
		} catch (IOException e) {
			Log.e("CallRecorder.java", "prepare() failed");
		}

		try {
			recorder.start();
		} catch (Exception e) {
			releaseRecorder();
			throw e;
		}
	}

	private M4aConverter converter;

	private synchronized void finishRecording() {
		// The flag is cleared first, so later calls return without touching the file.
		if (recording) {

			recording = false;
			if (recorder != null) {
				releaseRecorder();
			}

			if (converter != null) {
				try {
					converter.stopCapture();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			RecordingItem item = new RecordingItem();
			item.date = System.currentTimeMillis();
			item.fileName = filePath;
			item.direction = direction;
			// The cast happens before the division: 12,345 ms gives 12 seconds.
			item.duration = (int) (System.currentTimeMillis() - startTime) / 1000;
			Log.e("CallRecorder.java", "Duratoin:" + item.duration);

			File file = new File(filePath);

			// check if the file is shorter than given duration. If so, we will
			// delete it.
			if (direction == 1 && item.duration <= settings.incomingMinimumDuration) {
				file.delete();
			} else if (direction == 2 && item.duration <= settings.outgoingMinimumDuration) {
				file.delete();
			}

			else {
				if (!settings.confirmToSave) {

					RecordingManager.saveRecording(context, item);
				} else {
					Log.e("CallRecorder.java", "Start activity to confirm");
					Intent intent = new Intent(context, ConfirmationActivity.class);
					// NEW_TASK is needed because context need not be an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("recording", item);
					context.startActivity(intent);
					// show confirmation activity
				}
			}
		}
	}

	/**
	 * Stops the recording 2000 ms later on its own thread, so the caller never blocks; an
	 * interrupt only cuts the wait short.
	 */
	public void finishAfterDelay() {
		new Thread() {
			public void run() {
				try {
					sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				finishRecording();
			}
		}.start();
	}

	public boolean isRecording() {
		return recording;
	}

	@Override
	public void run() {
		Log.e("CallRecorder.java", "Record Call direction " + direction);
		Log.e("CallRecorder.java", "Record Call filename " + filePath);
		// Set before start so that a finishRecording that comes while start is still running waits
		// for it and then releases the recorder.
		recording = true;
		try {
			startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			// recording is not started due to some problem.
			Intent intent = new Intent(context, RecordingService.class);
			intent.putExtra("recording_action", 2);
			context.startService(intent);
			recording = false;
			try {
				new File(filePath).delete();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * stopCapture closes outputStream, then remuxes filePath into an .m4a file and points
	 * owner.filePath at it.
	 */
	public class M4aConverter {

		private AudioRecord audioRecord;

		FileOutputStream outputStream;

		private Thread recordingThread;

		private boolean running;

		CallRecordThread owner;

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		private void convertToM4a() throws IOException {

			// Drops the last five characters before adding ".m4a", so "call.3gpp" becomes
			// "call.m4a".
			String newFile = owner.filePath.substring(0, owner.filePath.length() - 5)
					+ ".m4a";

			Log.e("CallRecorder.java", "new File:"+newFile);
			Log.e("CallRecorder.java", "filename:"+owner.filePath);

			MediaExtractor extractor = new MediaExtractor();

			extractor.setDataSource(new FileInputStream(owner.filePath).getFD());

			int trackCount = extractor.getTrackCount();

			MediaMuxer muxer = new MediaMuxer(newFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>(trackCount);
			for (int i = 0; i < trackCount; i++) {
				extractor.selectTrack(i);
				MediaFormat format = extractor.getTrackFormat(i);

				// Every track is given the MIME "audio/3gpp" before it is added to the muxer.
				format.setString(MediaFormat.KEY_MIME, "audio/3gpp");

				int dstIndex = muxer.addTrack(format);
				indexMap.put(i, dstIndex);
			}

			int maxBufferSize = 32 * 1000;

			ByteBuffer buffer = ByteBuffer.allocate(maxBufferSize);

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

			muxer.start();

			boolean sawEOS = false;
			// Samples are read at offset 100 into the 32,000-byte buffer, which leaves room for at
			// most 31,900 bytes per sample.
			int offset = 100;

			while (!sawEOS) {
				bufferInfo.offset = offset;
				bufferInfo.size = extractor.readSampleData(buffer, offset);

				// A negative size means the extractor has no more samples.
				if (bufferInfo.size < 0) {
					sawEOS = true;
					bufferInfo.size = 0;
				} else {
					bufferInfo.presentationTimeUs = extractor.getSampleTime();
					bufferInfo.flags = extractor.getSampleFlags();
					int trackIndex = extractor.getSampleTrackIndex();
					muxer.writeSampleData(indexMap.get(trackIndex), buffer, bufferInfo);
					extractor.advance();
				}
			}

			muxer.stop();
			muxer.release();

			// Later steps use the .m4a path; the source file stays on disk.
			owner.filePath = newFile;
		}

		private void stopCapture() throws IOException {
			// Capture is stopped only when audioRecord exists; the stream close and the conversion
			// run in every case.
			if (audioRecord != null) {
				running = false;

				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
				recordingThread = null;
			}

			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			convertToM4a();
		}
	}

}
