package com.obsavio.voxwav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

/** The talk jobs: push to talk, silence, time limit, mic toggle, tilt, errors, phone calls. */
public class TalkTest extends AppTestBase
{
	/** A microphone that takes the sample rate but won't initialise. */
	@Implements(AudioRecord.class)
	public static class ShadowDeadMic
	{
		/**
		 * A nonzero buffer size makes the sample rate look supported, so only the uninitialised
		 * state remains to be reported.
		 */
		@Implementation
		protected static int getMinBufferSize(int sampleRate, int channels, int encoding)
		{
			return 4096;
		}

		@Implementation
		protected int getState()
		{
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}

	/** The microphone hears loud speech for the first reads, then silence. */
	static void speechThenSilence(int loudReads)
	{
		// Counts reads across calls; only the first loudReads reads are loud.
		AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				boolean loud = reads.getAndIncrement() < loudReads;
				// Fills whole 16-bit samples; with an odd size the last byte is left as it was.
				for (int i = offset; i + 1 < offset + size; i += 2)
				{
					data[i] = (byte) (loud ? 0x10 : 0); // 10000 as 16-bit little-endian
					data[i + 1] = (byte) (loud ? 0x27 : 0);
				}
				// Every read claims the full size requested, so the recorder never gets a short
				// read.
				return size;
			}
		});
	}

	void press(int action)
	{
		// Touches the talk button itself at 10,10; down starts talking, up or cancel stops it.
		app.actionButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	void waitListening(boolean on) throws Exception
	{
		waitFor("listening " + on, () -> app.listening == on);
	}

	static AlertDialog waitDialog() throws Exception
	{
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void pushToTalkStreamsUntilRelease() throws Exception
	{
		startApp();
		press(MotionEvent.ACTION_DOWN);
		pcGot("Event&&AV.Mic.On");
		waitListening(true);
		// While listening, the recording layout is visible and the status reads the listening
		// string; release hides the layout and empties the status.
		waitFor("the listening look", () -> app.recordingLayout.getVisibility() == View.VISIBLE
				&& VoxWav.statusBox.getText().toString().equals(app.getString(R.string.listening)));
		press(MotionEvent.ACTION_UP);
		waitFor("the reset", () -> app.recordingLayout.getVisibility() == View.GONE
				&& VoxWav.statusBox.getText().length() == 0);
		// With no sample_rate set, the rate is 44100; the released stream carries some audio and
		// no silence marker.
		assertTrue(pcGot("TCP").matches("TCP 127.0.0.1: rate 44100, audio [1-9]\\d* bytes, silence 0"));
		pcGot("Event&&AV.Mic.Off");
		press(MotionEvent.ACTION_DOWN);
		waitListening(true);
		// Cancel, as when the touch leaves the button, also stops listening.
		press(MotionEvent.ACTION_CANCEL);
		waitListening(false);
	}

	@Test
	public void silenceAfterSpeechSendsTheMarkerAndStops() throws Exception
	{
		// A threshold of 100 lies far below the loud samples of 10000 and above the silent zeros.
		prefs().edit().putString("silence_threshold", "100").putString("sample_rate", "8000").commit();
		speechThenSilence(3);
		startApp();
		press(MotionEvent.ACTION_DOWN);
		// Two loud 8192-byte reads are sent, then silent ones until they pass 1 s (16000 bytes at
		// 8 kHz): the second silent read becomes the marker.
		assertEquals("TCP 127.0.0.1: rate 8000, audio 24576 bytes, silence 1", pcGot("TCP"));
		// Listening has ended by the time the TCP line exists, and the error box then shows the
		// level figures, with a minimum of 0 from the silent reads.
		assertFalse(app.listening);
		waitFor("the figures", () -> VoxWav.errorBox.getText().toString().matches("Min: 0 \\| Avg: \\d+ \\| Max: [1-9]\\d*"));
	}

	@Test
	public void timeLimitStopsAnUntoggledRecordingAndVibrates() throws Exception
	{
		prefs().edit().putString("use_timelimit_time", "1").putString("sample_rate", "8000")
				.putBoolean("use_timelimit_vibrate", true).commit();
		startApp();
		press(MotionEvent.ACTION_DOWN);
		// 1 s at 8 kHz is 16000 bytes: it stops after the second 8192-byte read.
		// Mic.Off follows the stop's vibration; the screen's reset (which vibrates again) waits for
		// the main looper.
		for (int i = 0; i < 250 && !pc.lines.toString().contains("Mic.Off"); i++) Thread.sleep(20);
		ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		assertEquals(300, vibrator.getMilliseconds());
		assertEquals("TCP 127.0.0.1: rate 8000, audio 16384 bytes, silence 0", pcGot("TCP"));
	}

	@Test
	public void micToggleRecordsPastTheTimeLimitUntilUnchecked() throws Exception
	{
		prefs().edit().putString("use_timelimit_time", "1").putString("sample_rate", "8000").commit();
		startApp();
		app.micToggle.performClick();
		waitListening(true);
		Thread.sleep(500);
		assertTrue(app.listening);
		app.micToggle.performClick();
		waitListening(false);
		String tcp = pcGot("TCP");
		// More than 16384 bytes, the two 8192-byte reads that end a 1 s recording at 8 kHz, shows
		// the time limit did not stop the toggled recording.
		assertTrue(tcp, Integer.parseInt(tcp.replaceAll(".*audio (\\d+) bytes.*", "$1")) > 16384);
	}

	@Test
	public void tiltStartsAndTiltingBackStops() throws Exception
	{
		SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		startApp();
		// Turning tilt on hides the talk buttons and saves useTilt.
		app.sensorToggle.performClick();
		assertEquals(View.GONE, app.talkButtonsLayout.getVisibility());
		assertTrue(prefs().getBoolean("useTilt", false));

		Thread.sleep(200);
		// A reading with little of gravity on z starts listening; one with nearly all of it, 9.5,
		// stops it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 5, 2 }).build());
		pcGot("Mic.On");
		waitListening(true);
		Thread.sleep(200);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 1, 9.5f }).build());
		waitListening(false);
		pcGot("Mic.Off");

		// Turning tilt off brings the buttons back, saves false and removes the sensor listener.
		app.sensorToggle.performClick();
		assertEquals(View.VISIBLE, app.talkButtonsLayout.getVisibility());
		assertFalse(prefs().getBoolean("useTilt", true));
		assertFalse(shadowOf(sensors).hasListener(app));
	}

	@Test
	public void tcpErrorNamesTheHost() throws Exception
	{
		pc.close();
		startApp();
		press(MotionEvent.ACTION_DOWN);
		AlertDialog dialog = waitDialog();
		assertEquals("TCP Error", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Could not establish connection to 127.0.0.1:33339"));
		waitListening(false);
	}

	@Test
	public void unsupportedSampleRateIsReported() throws Exception
	{
		// A sample rate of 1 is rejected with a dialog, and no recorder is kept.
		prefs().edit().putString("sample_rate", "1").commit();
		startApp();
		press(MotionEvent.ACTION_DOWN);
		assertTrue(shadowOf(waitDialog()).getMessage().toString().contains("does not appear to support the sampling rate"));
		assertNull(app.micRecorder);
	}

	@Test
	@Config(shadows = ShadowDeadMic.class)
	public void deadMicIsReported() throws Exception
	{
		startApp();
		press(MotionEvent.ACTION_DOWN);
		assertTrue(shadowOf(waitDialog()).getMessage().toString().startsWith("Unable to access the audio recording hardware"));
		assertNull(app.micRecorder);
	}

	@Test
	public void callStatesShowAndBlockRecording() throws Exception
	{
		startApp();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing shows in the status and sends the caller's number with the event to the PC.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertEquals("Ringing", VoxWav.statusBox.getText().toString());
		pcGot("Event&&AV.Ringing&&5551234");
		// A press while ringing sends no Mic.On within 300 ms.
		press(MotionEvent.ACTION_DOWN);
		Thread.sleep(300);
		assertFalse(pc.lines.toString().contains("Mic.On"));
		// Off hook and idle each replace the status text.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals("Off Hook", VoxWav.statusBox.getText().toString());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("Phone Idle", VoxWav.statusBox.getText().toString());
	}
}
