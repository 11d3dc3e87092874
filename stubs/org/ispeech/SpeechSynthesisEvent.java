package org.ispeech;

/**
 * Stand-in for the cloud speech SDK's listener of playback events.
 */
public interface SpeechSynthesisEvent {
	void onPlayStart();

	void onPlaySuccessful();

	void onPlayStopped();

	void onPlayFailed(Exception e);

	void onPlayCanceled();
}
