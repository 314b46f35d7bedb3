/*
 * Maps a locale to its Vosk model folder at models/<name> in the app's internal files directory;
 * Downloads unpacks there, and loadModelDirectory finds it.
 */
package za.co.solrerex.vox;

import android.app.Activity;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * Names the Vosk model folders, kept in the app's own storage under "models".
 */
public class FileManager {

    // Locale to the folder that the model's zip unpacks to.
    public static final Map<String, String> MODEL_PATHS = Collections.singletonMap("en", "vosk-model-small-en-us-0.15");

    private final File modelsDirectory;

    public FileManager(Activity activity) {
        this.modelsDirectory = new File(activity.getFilesDir(), "models");
    }

    public File getModelDirectory(String name) {
        // A null name gives null, so a locale that is not a key (only "en" is) yields no folder.
        return name == null ? null : new File(this.modelsDirectory, name);
    }

    public File loadModelDirectory(String locale) {
        return this.getModelDirectory(MODEL_PATHS.get(locale));
    }
}
