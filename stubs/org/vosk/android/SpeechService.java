package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

/**
 * Stand-in for Vosk's SpeechService: records from the microphone on a thread of its own, feeds the
 * Recognizer and gives its hypotheses to the listener on the main thread.
 */
public class SpeechService {

    private static final int BUFFER_SAMPLES = 4096;

    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecognizerThread thread;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        int rate = Math.round(sampleRate);
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), BUFFER_SAMPLES * 2);
        // Nothing in this stub releases the recorder once construction succeeds; Vosk's
        // SpeechService releases it in shutdown.
        this.recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (this.recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            this.recorder.release();
            throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
        }
    }

    public boolean startListening(RecognitionListener listener) {
        if (this.thread != null) return false;
        this.thread = new RecognizerThread(listener);
        this.thread.start();
        return true;
    }

    /** Ends recording; the listener gets the final result. */
    public boolean stop() {
        return this.stopThread(true);
    }

    /** Ends recording without a final result. */
    public boolean cancel() {
        return this.stopThread(false);
    }

    private boolean stopThread(boolean finalResult) {
        if (this.thread == null) return false;
        this.thread.finalResult = finalResult;
        this.thread.interrupt();
        try {
            this.thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.thread = null;
        return true;
    }

    private final class RecognizerThread extends Thread {

        private final RecognitionListener listener;
        private volatile boolean finalResult;

        RecognizerThread(RecognitionListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            recorder.startRecording();
            short[] buffer = new short[BUFFER_SAMPLES];
            while (!this.isInterrupted()) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read < 0) {
                    IOException error = new IOException("Error reading from the microphone: " + read);
                    mainHandler.post(() -> this.listener.onError(error));
                    break;
                }
                if (read == 0) continue;
                if (recognizer.acceptWaveForm(buffer, read)) {
                    String hypothesis = recognizer.getResult();
                    mainHandler.post(() -> this.listener.onResult(hypothesis));
                } else {
                    String hypothesis = recognizer.getPartialResult();
                    mainHandler.post(() -> this.listener.onPartialResult(hypothesis));
                }
            }
            recorder.stop();
            if (this.finalResult) {
                String hypothesis = recognizer.getFinalResult();
                mainHandler.post(() -> this.listener.onFinalResult(hypothesis));
            }
        }
    }
}
