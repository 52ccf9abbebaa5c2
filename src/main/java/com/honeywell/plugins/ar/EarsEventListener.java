/*
 * Callbacks through which Ears reports speech start, end and recognized candidates.
 */
package com.honeywell.plugins.ar;

import java.util.ArrayList;

interface EarsEventListener {
	void onSpeechRecognition(ArrayList<String> results);
	void onBeginningOfSpeech();
	void onEndOfSpeech();
}
