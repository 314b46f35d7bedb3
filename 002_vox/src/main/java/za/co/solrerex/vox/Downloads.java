/*
 * Fetches a locale's model zip through the system DownloadManager, then unpacks it into the app's
 * models folder. download() enqueues the request into the external files directory and registers a
 * receiver for download-complete broadcasts. That receiver acts only on its own id and checks the
 * status. On success it unzips into the parent of the model folder, so the zip's top-level folder
 * becomes the model folder, and it deletes the zip whatever the outcome.
 */
package za.co.solrerex.vox;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * Downloads a locale's Vosk model zip with the system's DownloadManager and, once it completes,
 * unpacks it where FileManager looks for the model.
 */
public class Downloads {

    /**
     * download() builds each zip's URL from this base, and the tests build their expected URL from
     * it.
     */
    public static final String MODELS_URL = "https://alphacephei.com/vosk/models/";

    private final Activity activity;
    private final FileManager fileManager;

    public Downloads(Activity activity) {
        this.activity = activity;
        this.fileManager = new FileManager(activity);
    }

    public void download(String locale) throws JSONException {
        String name = FileManager.MODEL_PATHS.get(locale);
        File zip = new File(this.activity.getExternalFilesDir(null), name + ".zip");
        DownloadManager manager = (DownloadManager) this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(MODELS_URL + name + ".zip"))
                .setDestinationUri(Uri.fromFile(zip));
        long id = manager.enqueue(request);

        // Each call registers its own receiver, which stays registered until its download's
        // broadcast arrives.
        this.activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Completions of other downloads are ignored, and the receiver stays registered
                // for its own.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                // Unregisters first, so the unpacking runs once per download.
                context.unregisterReceiver(this);
                try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                    if (cursor.moveToFirst()
                            && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        // The parent of models/<name> is models, so an entry named
                        // "<name>/conf/model.conf" lands at models/<name>/conf/model.conf.
                        unzip(zip, fileManager.getModelDirectory(name).getParentFile());
                    }
                } catch (IOException e) {
                    Log.e("Downloads", "Unpacking " + zip + " failed", e);
                } finally {
                    // Runs after success, a failed status or an unpack error alike, so no zip is
                    // left behind.
                    zip.delete();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private static void unzip(File zip, File directory) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Entry names are joined to the folder as they stand, keeping the zip's layout.
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Makes the parent folders too, because a zip may list a file before, or without,
                // its folder entry.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Copies the current entry in 8 KB chunks until read reports its end.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
        }
    }
}
