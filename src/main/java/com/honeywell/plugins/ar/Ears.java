/*
 * Wraps the platform SpeechRecognizer for continuous free-form recognition with up to five
 * candidates. startListening begins a session, and after each result or error the recognition
 * listener starts another while keepListening holds. It forwards speech start, speech end and
 * candidate lists to an EarsEventListener. It can mute the system stream while listening to
 * silence the recognizer beep, and stopListening unmutes it.
 */
package com.honeywell.plugins.ar;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.honeywell.misc.HSMLog;

class Ears {
	private SpeechRecognizer recognizer;
	private Intent intent;
	private AudioManager audioManager;
	private EarsEventListener listener;
	private boolean keepListening = true;
	private boolean enableListenBeep = true;
	/**
	 * Records whether this object muted the system stream, so the mute call is made only when the
	 * state must change.
	 */
	private boolean streamMuted = false;

	public Ears(Context appContext) {
		intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, appContext.getPackageName());
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

		recognizer = SpeechRecognizer.createSpeechRecognizer(appContext);
		recognizer.setRecognitionListener(recognitionListener);

		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void setOnEarsEventListener(EarsEventListener eel) {
		listener = eel;
	}

	/**
	 * Requires an active network connection as well as an available recognition service.
	 */
	public static boolean IsAvailable(Context appContext) {
		ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = connMgr.getActiveNetworkInfo() != null;

		if (!connected) {
			return false;
		}

		return SpeechRecognizer.isRecognitionAvailable(appContext);
	}

	public void startListening() {
		try {
			keepListening = true;

			recognizer.startListening(intent);
			// Equality means the current mute state differs from the wanted one: with the beep
			// disabled, the stream should be muted, so streamMuted false equal to enableListenBeep
			// false triggers muting.
			if (streamMuted == enableListenBeep) {
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, !enableListenBeep);
				streamMuted = !enableListenBeep;
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	public void stopListening() {
		// Only clears the flag and unmutes; a session already running still reports, but the
		// callbacks will not start another.
		keepListening = false;

		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		streamMuted = false;
	}

	public void enableListenBeep(boolean enable) {
		enableListenBeep = enable;
	}

	public void dispose() {
		try {
			if (recognizer != null) {
				recognizer.stopListening();
				recognizer.destroy();
			}
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	private RecognitionListener recognitionListener = new RecognitionListener() {
		@Override
		public void onReadyForSpeech(Bundle param) {

		}

		@Override
		public void onBeginningOfSpeech() {
			listener.onBeginningOfSpeech();
		}

		@Override
		public void onRmsChanged(float rms) {

		}

		@Override
		public void onBufferReceived(byte[] buffer) {

		}

		@Override
		public void onEndOfSpeech() {
			listener.onEndOfSpeech();
		}

		@Override
		public void onError(int error) {
			// Any error code starts a new session while keepListening holds, keeping listening
			// continuous.
			if (keepListening) {
				startListening();
			}
		}

		@Override
		public void onResults(Bundle param) {
			try {
				if (listener != null) {
					// The candidate list may be null; the plugin checks for that.
					listener.onSpeechRecognition(param.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
				}

				if (keepListening) {
					startListening();
				}
			} catch (Exception e) {
				HSMLog.e(e);
			}
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};
}
