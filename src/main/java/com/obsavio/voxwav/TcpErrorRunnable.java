/*
 * Runs on the UI thread after the audio TCP connection fails: it stops recording in the activity,
 * then shows an alert with the host, port and exception message.
 */
package com.obsavio.voxwav;

import java.io.IOException;

class TcpErrorRunnable implements Runnable
{
	final AudioCaptureTask task;
	private final IOException err;

	TcpErrorRunnable(AudioCaptureTask task, IOException err)
	{
		this.task = task;
		this.err = err;
	}

	@Override
	public void run()
	{
		task.wav.stopRecording();
		task.wav.showAlertDialog("TCP Error", "Could not establish connection to " + task.wav.tcpHost + ":" + task.wav.tcpPort + "\n" + err.getLocalizedMessage());
	}
}
