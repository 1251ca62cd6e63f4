/*
 * Speaks the text with the shared TextToSpeech engine, flushing anything still queued so only this
 * text plays.
 */
package com.obsavio.voxwav;

import android.speech.tts.TextToSpeech;

class SpeakTextRunnable implements Runnable
{
	final VoxWav wav;
	private final String status;

	SpeakTextRunnable(VoxWav wav, String status)
	{
		this.wav = wav;
		this.status = status;
	}

	@Override
	public void run()
	{
		wav.tts.speak(this.status, TextToSpeech.QUEUE_FLUSH, null);
	}
}
