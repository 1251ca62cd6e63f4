/*
 * Tap handler for a va.reco result; it sends the raw recognized name, without the score or phrase
 * suffix, through commander.sendToVox.
 */
package com.obsavio.voxwav;

import android.view.View;

class RecoClickListener implements View.OnClickListener
{
	final UdpListenerTask task;
	private final String message;

	RecoClickListener(UdpListenerTask task, String message)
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
