package org.vosk.android;

/**
 * Stand-in for Vosk's RecognitionListener: the callbacks a SpeechService makes, with hypotheses in
 * Vosk's JSON.
 */
public interface RecognitionListener {

    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
