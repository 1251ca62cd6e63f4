/*
 * Passes its fixed text to TtsHelper.speak on whichever thread runs it.
 */
package com.obsavio.voxwav;

class SpeechRunnable implements Runnable
{

	private final String text;

	SpeechRunnable(String text)
	{
		this.text = text;
	}

	@Override
	public void run()
	{
		TtsHelper.speak(this.text);
	}
}
