/*
 * Posted to the UI thread when the AudioRecord fails to initialize; shows an alert saying the
 * microphone could not be accessed.
 */
package com.obsavio.voxwav;

class MicErrorRunnable implements Runnable
{
	final AudioCaptureTask task;

	MicErrorRunnable(AudioCaptureTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		task.wav.showAlertDialog("Error recording audio", "Unable to access the audio recording hardware - is your mic working?");
	}
}
