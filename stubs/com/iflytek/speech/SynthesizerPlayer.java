// Stand-in for iFlytek speech (not served): hands the text on to Android's TextToSpeech.
package com.iflytek.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class SynthesizerPlayer {

	private final TextToSpeech tts;
	private String lastText;

	private SynthesizerPlayer(Context context) {
		tts = new TextToSpeech(context, null);
	}

	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String appid) {
		return new SynthesizerPlayer(context);
	}

	public void setVoiceName(String voiceName) {
	}

	/** params and listener are ignored. */
	public void playText(String text, String params, SynthesizerPlayerListener listener) {
		lastText = text;
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
	}

	public void pause() {
		tts.stop();
	}

	/** Speaks the last text again from the start. */
	public void resume() {
		tts.speak(lastText, TextToSpeech.QUEUE_FLUSH, null, null);
	}
}
