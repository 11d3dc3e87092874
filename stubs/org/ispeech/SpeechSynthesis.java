/*
 * Stand-in for the cloud speech SDK (a cloud service is not rebuilt here). speak plays nothing: it
 * writes the text and the voice to the log and reports the start and the end of playing to the
 * listener.
 */
package org.ispeech;

import android.content.Context;
import android.util.Log;

import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

public class SpeechSynthesis {
	static final String TAG = "SpeechSynthesis";
	private static SpeechSynthesis instance;

	SpeechSynthesisEvent event;
	String voiceType;

	public static SpeechSynthesis getInstance(Context context) throws InvalidApiKeyException {
		if (instance == null)
			instance = new SpeechSynthesis();
		return instance;
	}

	public void setSpeechSynthesisEvent(SpeechSynthesisEvent event) {
		this.event = event;
	}

	public void setVoiceType(String voiceType) {
		this.voiceType = voiceType;
	}

	public void speak(String text) throws BusyException, NoNetworkException {
		if (event != null)
			event.onPlayStart();
		Log.i(TAG, "speak \"" + text + "\" voice " + voiceType);
		if (event != null)
			event.onPlaySuccessful();
	}
}
