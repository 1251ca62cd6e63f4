/*
 * Timer callback that switches to the UI thread to open the host picker through TimerTickRunnable.
 */
package com.obsavio.voxwav;

import java.util.TimerTask;

class UiTimerTask extends TimerTask
{
	final VoxWav wav;

	UiTimerTask(VoxWav wav)
	{
		this.wav = wav;
	}

	@Override
	public void run()
	{
		wav.runOnUiThread(new TimerTickRunnable(this));
	}
}
