package org.vosk;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Stand-in for Vosk's Recognizer: hands the audio to Debian's pocketsphinx (libpocketsphinx3 with
 * the en-us model of pocketsphinx-en-us) through JNA and answers in Vosk's JSON.
 */
public class Recognizer {

    interface PocketSphinx extends Library {
        Pointer ps_args();

        Pointer cmd_ln_parse_r(Pointer config, Pointer definitions, int argc, String[] argv, int strict);

        Pointer ps_init(Pointer config);

        int ps_start_utt(Pointer decoder);

        int ps_process_raw(Pointer decoder, short[] data, long samples, int noSearch, int fullUtterance);

        byte ps_get_in_speech(Pointer decoder);

        int ps_end_utt(Pointer decoder);

        String ps_get_hyp(Pointer decoder, Pointer score);
    }

    private static final PocketSphinx SPHINX = Native.load("pocketsphinx", PocketSphinx.class);

    private final Pointer decoder;
    private boolean inSpeech;
    private String text = "";

    public Recognizer(Model model, float sampleRate) throws IOException {
        // The FFT must hold a 25.6 ms frame at this rate.
        int fft = Integer.highestOneBit(Math.round(sampleRate * 0.025625f)) << 1;
        String[] rate = { "-samprate", String.valueOf(sampleRate), "-nfft", String.valueOf(fft), "-logfn", "/dev/null" };
        // The Model's folder plays no part in this stub: decoding always uses the fixed
        // pocketsphinx files the Model lists, whereas Vosk's Recognizer decodes with the model
        // loaded from that folder.
        String[] argv = Arrays.copyOf(model.arguments, model.arguments.length + rate.length);
        System.arraycopy(rate, 0, argv, model.arguments.length, rate.length);
        Pointer config = SPHINX.cmd_ln_parse_r(null, SPHINX.ps_args(), argv.length, argv, 1);
        this.decoder = config == null ? null : SPHINX.ps_init(config);
        if (this.decoder == null || SPHINX.ps_start_utt(this.decoder) < 0) {
            throw new IOException("Failed to create a recognizer");
        }
    }

    /** Decodes the samples; true when an utterance has ended and its text is in getResult. */
    public boolean acceptWaveForm(short[] data, int length) {
        SPHINX.ps_process_raw(this.decoder, data, length, 0, 0);
        boolean speech = SPHINX.ps_get_in_speech(this.decoder) != 0;
        boolean ended = this.inSpeech && !speech;
        this.inSpeech = speech;
        if (ended) this.text = this.restart();
        return ended;
    }

    public String getPartialResult() {
        return "{\"partial\": " + JSONObject.quote(hypothesis()) + "}";
    }

    public String getResult() {
        return "{\"text\": " + JSONObject.quote(this.text) + "}";
    }

    public String getFinalResult() {
        this.inSpeech = false;
        this.text = this.restart();
        return this.getResult();
    }

    private String restart() {
        SPHINX.ps_end_utt(this.decoder);
        String hypothesis = hypothesis();
        SPHINX.ps_start_utt(this.decoder);
        return hypothesis;
    }

    private String hypothesis() {
        String hypothesis = SPHINX.ps_get_hyp(this.decoder, null);
        return hypothesis == null ? "" : hypothesis;
    }
}
