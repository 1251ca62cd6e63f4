/*
 * Tap handler set after a failed recognition; it passes the stored failure text to
 * task.wav.commander.sendToVox.
 */
package com.obsavio.voxwav;

import android.view.View;

class FailClickListener implements View.OnClickListener
{
	final UdpListenerTask task;
	private final String message;

	FailClickListener(UdpListenerTask task, String message)
	{
		this.task = task; 
		this.message = message;
	}

	@Override
	public void onClick(View v)
	{
		task.wav.commander.sendToVox(message);
	}
}
