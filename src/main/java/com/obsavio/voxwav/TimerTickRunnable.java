/*
 * Opens the host picker; UiTimerTask posts it so the dialog is built on the UI thread.
 */
package com.obsavio.voxwav;

class TimerTickRunnable implements Runnable
{
	final UiTimerTask task;

	TimerTickRunnable(UiTimerTask task)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		task.wav.showHostPicker();
	}
}
