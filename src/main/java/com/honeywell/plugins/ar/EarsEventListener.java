package com.honeywell.plugins.ar;

import java.util.ArrayList;

interface EarsEventListener {
	void onSpeachRecognition(ArrayList<String> results);
	void onBeginningOfSpeech();
	void onEndOfSpeech();
}
