package org.vosk;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for Vosk's Model: Vosk's Android library is not served here. It checks the model's
 * folder and names the model that the Recognizer stand-in decodes with: Debian's pocketsphinx-en-us.
 */
public class Model {

    private static final String MODEL = "/usr/share/pocketsphinx/model/en-us/";

    final String[] arguments = { "-hmm", MODEL + "en-us", "-lm", MODEL + "en-us.lm.bin", "-dict", MODEL + "cmudict-en-us.dict" };

    public Model(String path) throws IOException {
        // Checks only that the folder exists; Vosk's Model also loads it.
        if (!new File(path).isDirectory()) throw new IOException("Failed to create a model from " + path);
    }
}
