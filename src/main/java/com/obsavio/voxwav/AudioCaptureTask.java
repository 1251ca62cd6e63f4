/*
 * Captures mono 16-bit microphone audio on its own thread and streams it over TCP, writing audio
 * only during phases when the level rises above a silence threshold. run() reads preferences, then
 * creates or reuses the recorder kept in the shared VoxWav. It opens the socket, writes a header
 * carrying the sample rate, and loops until wav.listening turns false. Failures are reported on
 * the UI thread through small Runnables. Afterwards the recorder is stopped, and it is released or
 * kept depending on wav.micKeepAlive.
 */
package com.obsavio.voxwav;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;
import android.os.Vibrator;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class AudioCaptureTask implements Runnable
{
	final VoxWav wav;
	private final int channelMask;
	private final int encoding;
	private final int minBufferBytes;
	/**
	 * Both fields are overwritten from preferences at the start of each run(); the constructor
	 * values matter only before that.
	 */
	boolean useTimeLimit;
	int timeLimitSeconds;

	AudioCaptureTask(VoxWav wav)
	{
		this.wav = wav;
		this.channelMask = AudioFormat.CHANNEL_IN_MONO;
		this.encoding = AudioFormat.ENCODING_PCM_16BIT;
		this.minBufferBytes = 8192;
		this.useTimeLimit = false;
		this.timeLimitSeconds = 20;
	}

	/**
	 * Reads blocks of 1024 samples until sample 1 differs from sample 4 or sample 8 differs from
	 * sample 16, which skips leading constant input. It gives up after 16 blocks.
	 */
	private void waitForSignal()
	{
		short[] shortBuff = new short[1024];
		int loopCount = 0;
		boolean foundSignal = false;
		while (!foundSignal)
		{
			if (loopCount++ >= 16)
			{
				break;
			}
			wav.micRecorder.read(shortBuff, 0, 1024);
			if (shortBuff[1] != shortBuff[4] || shortBuff[8] != shortBuff[16])
			{
				foundSignal = true;
			}
			else
			{
				Log.d("Funky " + loopCount, "" + shortBuff[1]);
			}
		}
	}

	private void showStatus(String msg)
	{
		wav.runOnUiThread(new StatusTextRunnable(this, msg));
	}

	@Override
	public void run()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		useTimeLimit = wav.prefs.getBoolean("use_timelimit", true);
		timeLimitSeconds = 20;
		wav.vibrateEnabled = wav.prefs.getBoolean("use_timelimit_vibrate", false);
		try
		{
			// A non-numeric preference leaves the 20-second value set just above.
			timeLimitSeconds = Integer.parseInt(wav.prefs.getString("use_timelimit_time", "20"));
		}
		catch (NumberFormatException err)
		{
			Log.d("oooooops 1", "NumberFormatException here");
			err.printStackTrace();
		}
		// With keep-alive on, the recorder from an earlier run is reused without checking its
		// state.
		if (wav.micKeepAlive && wav.micRecorder != null)
		{
			Log.d("AudioCapture", "RE-USING recordInstance!");
		}
		else
		{
			// initialize record class
			Log.d("AudioCapture", "recordInstance will be created");
			int measuredBufferBytes = AudioRecord.getMinBufferSize(wav.sampleRate, this.channelMask, this.encoding);
			// A negative size means the platform rejects this rate and format, so the run ends
			// after showing the error.
			if (measuredBufferBytes < 0)
			{
				wav.runOnUiThread(new SampleRateErrorRunnable(this));
				wav.micRecorder = null;
				return;
			}
			Log.d("buffer", "minimum size = " + measuredBufferBytes);
			// The buffer is raised to at least 8192 bytes and then doubled; for example, a
			// measured 3584 becomes 8192 and then 16384.
			if (measuredBufferBytes < this.minBufferBytes)
			{
				measuredBufferBytes = this.minBufferBytes;
			}
			Log.d("buffer", "adjusted minimum size = " + measuredBufferBytes);
			Log.d("microphone", "type: " + wav.micSource);
			measuredBufferBytes *= 2;
			wav.micRecorder = new AudioRecord(wav.micSource, wav.sampleRate, this.channelMask, this.encoding, measuredBufferBytes);
			int recState = wav.micRecorder.getState();
			// The half-built recorder is released and the field cleared, so the next run creates a
			// fresh one.
			if (recState != AudioRecord.STATE_INITIALIZED)
			{
				wav.runOnUiThread(new MicErrorRunnable(this));
				try
				{
					wav.micRecorder.release();
				}
				catch (Exception ignored)
				{
				}
				wav.micRecorder = null;
				return;
			}
		}

		// Vibrate to signal the start of recording
		if (wav.vibrateEnabled)
		{
			Vibrator v = (Vibrator) wav.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(30);
		}

		// Start recording
		wav.micRecorder.startRecording();
		try
		{
			Thread.sleep(25);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		wav.listening = true;

		// Discard the first samples
		byte[] mBuffer = new byte[8192];
		// Throws away the first 512 bytes read after starting.
		wav.micRecorder.read(mBuffer, 0, 512);

		// Updates the UI on a separate thread while capture carries on here.
		new Thread(new SenderStartRunnable(this)).start();

		DataOutputStream dos;
		Socket socket = null;
		// Initiate TCP connection
		try
		{
			socket = new Socket();
			socket.setSoTimeout(3000);
			socket.connect(new InetSocketAddress(wav.tcpHost, wav.tcpPort), 3000);
			dos = new DataOutputStream(socket.getOutputStream());
			byte[] sampleRateBytes = VoxWav.intToBytes(wav.sampleRate);
			// The header is a fixed four-byte marker followed by the four bytes from
			// VoxWav.intToBytes(sampleRate), eight bytes in all.
			byte[] preamble = new byte[] { 82, 65, 84, 69 };
			byte[] preambleVal = new byte[8];
			System.arraycopy(preamble, 0, preambleVal, 0, preamble.length);
			System.arraycopy(sampleRateBytes, 0, preambleVal, 4, 4);
			dos.write(preambleVal);
			wav.logInfo("VoxWavPro", "connected to tcp server");
		}
		catch (final IOException err)
		{
			wav.runOnUiThread(new TcpErrorRunnable(this, err));
			// On a failed connect the recorder is always released, even with keep-alive on.
			wav.micRecorder.stop();
			wav.micRecorder.release();
			wav.micRecorder = null;
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return;
		}
		try
		{

			String micState = "waiting";

			if (wav.micFixAudio)
			{
				waitForSignal();
			}
			// A threshold of 0 means no block ever counts as silence, because calcAvg is never
			// negative.
			int silence_threshold = Integer.parseInt(wav.prefs.getString("silence_threshold", "0"));
			int nBytesRead = 0, nBytesSending = 0;
			int logAvg = 0;
			int logMin = 999;
			int logMax = 0;
			int logSum = 0;
			int it = 0;
			while (wav.listening)
			{
				it++;
				try
				{
					Thread.sleep(50);
				}
				catch (Exception ignored)
				{
				}
				int n = wav.micRecorder.read(mBuffer, 0, 8192);
				try
				{
					// While text-to-speech plays, input is read and discarded so the device's own
					// voice is not streamed. The speaking state then also skips the first block
					// after speech ends.
					if (wav.tts.isSpeaking())
					{
						micState = "speaking";
						showStatus("TTS is speaking.");
						Thread.sleep(100); // drain the buffer
						wav.micRecorder.read(mBuffer, 0, 8192); // drain the buffer
						continue;
					}
				}
				catch (Exception err)
				{
					wav.logInfo("VoxWavPro", "error checking TTS is speaking");
				}
				if (micState == "speaking")
				{
					micState = "waiting";
					continue;
				}
				int calcAvg = 0;
				int i = 0;
				// Sums the absolute values of every fifth little-endian 16-bit sample (a step of
				// 10 bytes) and divides by the byte count n. For example, n=8192 takes 820
				// samples; if each is ±1000, the sum is 820000 and calcAvg is 100.
				for (i = 0; i < n; i += 10)
				{
					short val = (short) ((mBuffer[i + 1] << 8) | (mBuffer[i] & 0x000000FF));
					calcAvg += Math.abs(val);
				}
				if (n > 0)
				{
					calcAvg /= n;
					logMin = Math.min(logMin, calcAvg);
					logMax = Math.max(logMax, calcAvg);
					logSum += calcAvg;
				}
				// Silence ends a sending phase only after more than sampleRate*2 bytes (one second
				// of 16-bit mono) have been read since the last loud block. For example, at 16000
				// Hz that is 32000 bytes.
				if (calcAvg < silence_threshold)
				{
					if (micState == "sending")
					{
						nBytesSending += n;
						if (nBytesSending > wav.sampleRate * 2)
						{ // 1 sec silence
							micState = "waiting";
							// Marks the end of speech on the stream with a fixed seven-byte
							// marker.
							dos.write(new byte[] { 83, 73, 76, 69, 78, 67, 69 });
							showStatus("Silence detected.");
							if (!wav.micToggle.isChecked() && !wav.sensorToggle.isChecked())
							{
								// Auto-stop record
								wav.stopRecording();
							}
						}
					}
				}
				else
				{
					if (micState != "sending")
					{
						showStatus("Sending audio (vol: " + calcAvg + ")");
					}
					micState = "sending";
					nBytesSending = 0;
				}
				nBytesRead += n;
				if (!wav.micToggle.isChecked() && useTimeLimit)
				{
					// For example, 20 seconds at 16000 Hz ends the run after more than 640000
					// bytes.
					if (nBytesRead > timeLimitSeconds * wav.sampleRate * 2) // 16-bit samples: 2 bytes each
					{
						wav.listening = false;
						wav.stopRecording(); // stop the mic / sensor after the time limit, unless mic button is checked. 
						// Vibrate the device for user feedback
						if (wav.vibrateEnabled)
						{
							Vibrator v = (Vibrator) wav.getSystemService(Context.VIBRATOR_SERVICE);
							v.vibrate(300);
						}
					}
				}
				// Quiet blocks inside a sending phase are still written, so short pauses within
				// speech reach the server.
				if (micState == "sending")
				{
					dos.write(mBuffer, 0, n);
				}
			}
			dos.flush();
			socket.close();
			// The average is logSum over every loop pass, including passes skipped for speech.
			logAvg = logSum / it;

			showStatus("Min: " + logMin + " | Avg: " + logAvg + " | Max: " + logMax);
		}
		catch (Exception err)
		{
			Log.d("oooooops 2", "Exception here");
			err.printStackTrace();
			try { socket.close(); } catch (IOException e) { e.printStackTrace(); }
			wav.stopRecording();
		}

		// Try to stop the microphone
		try
		{
			wav.micRecorder.stop();
			// With keep-alive on, the stopped recorder stays in wav.micRecorder for the next run.
			if (!wav.micKeepAlive)
			{
				wav.micRecorder.release();
				wav.micRecorder = null;
			}
			wav.commander.sendEvent("Mic.Off");
		}
		catch (Exception err)
		{
			Log.d("oooooops 3", "Exception here");
			err.printStackTrace();
		}
	}
}
