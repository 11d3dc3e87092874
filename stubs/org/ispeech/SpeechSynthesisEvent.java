/*
 * Stand-in for the cloud speech SDK's listener of playback events.
 */
package org.ispeech;

public interface SpeechSynthesisEvent {
	void onPlayStart();

	void onPlaySuccessful();

	void onPlayStopped();

	void onPlayFailed(Exception e);

	void onPlayCanceled();
}
