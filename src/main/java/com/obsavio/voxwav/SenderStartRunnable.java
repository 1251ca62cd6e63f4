/*
 * Calls wav.updateUiListening on a separate thread once capture has started.
 */
package com.obsavio.voxwav;

class SenderStartRunnable implements Runnable
{
	final AudioCaptureTask task;

	SenderStartRunnable(AudioCaptureTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		task.wav.updateUiListening();
	}
}
