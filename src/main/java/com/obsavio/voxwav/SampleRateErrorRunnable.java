/*
 * Posted to the UI thread when AudioRecord.getMinBufferSize rejects the configured sample rate;
 * shows an alert asking for a different rate.
 */
package com.obsavio.voxwav;

class SampleRateErrorRunnable implements Runnable
{
	final AudioCaptureTask task;

	SampleRateErrorRunnable(AudioCaptureTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		task.wav.showAlertDialog("Error recording audio",
				"Your audio hardware does not appear to support the sampling rate you have specified."
						+ "Try a different sampling rate.");

	}
}
