/*
 * Sets the static errorBox text; AudioCaptureTask posts it with runOnUiThread because views can
 * only change on that thread.
 */
package com.obsavio.voxwav;

class StatusTextRunnable implements Runnable
{
	final AudioCaptureTask task;
	private final String status;

	StatusTextRunnable(AudioCaptureTask task, String status)
	{
		this.task = task;
		this.status = status;
	}

	@Override
	public void run()
	{
		VoxWav.errorBox.setText(this.status);
	}
}
