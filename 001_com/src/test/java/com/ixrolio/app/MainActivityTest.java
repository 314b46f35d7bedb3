/*
 * Starts MainActivity under Robolectric and drives the Vox plugin the way the page would. post()
 * hands a JSON call to the bridge's androidBridge JavaScript interface. answer() then runs the
 * main looper one task at a time, parsing each window.Capacitor.fromNative(...) script the bridge
 * evaluates and matching it to a callbackId. Replies that arrive early wait in answers, so calls
 * may be answered in any order. downloadModel() acts as the download service, and speech()
 * synthesizes microphone audio by running espeak-ng and sox through sh, so both tools must be on
 * the path.
 */
package com.ixrolio.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import za.co.solrerex.vox.Downloads;

/** Starts the app and drives Vox through the bridge, as its page does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Options for enable; the download tests expect this locale to lead to the small en-us model
     * zip.
     */
    private static final String ENABLE = "{\"locale\":\"en-ZA\"}";
    /**
     * answer() strips this prefix and the closing parenthesis to get the reply's JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private MainActivity activity;
    private WebView webView;
    /**
     * Replies already parsed but not yet claimed, because a reply to a later callback can arrive
     * while answer() waits on an earlier one.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    /**
     * Compared by identity in answer(), so a script that stays the last evaluated one across
     * looper tasks is parsed only once.
     */
    private String lastScript;
    /**
     * JUnit builds a new instance per test, so callback ids restart at "1" in every test.
     */
    private int callbacks;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startsWithVoxAndItsPage() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("Vox"));
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // Reads the page as the bridge's local server would serve it to the WebView.
        String page = new String(activity.getBridge().getLocalServer().shouldInterceptRequest(request).getData().readAllBytes());
        assertTrue(page.contains("Capacitor.nativeCallback('Vox', 'listen'"));
        // enable answers success at once, before any model is on disk.
        assertTrue(answer(post("enable", ENABLE)).getBoolean("success"));
    }

    @Test
    public void enableAsksPermissionsThenDownloadsAndLoadsTheModel() throws Exception {
        File model = downloadModel(DownloadManager.STATUS_SUCCESSFUL);
        // The first enable asks for both permissions in one request.
        assertEquals(Set.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                Set.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The zip's entry path is kept under the models folder, so the config file lands inside
        // the model's own folder.
        assertTrue(new File(model, "conf/model.conf").isFile());
        answer(post("enable", ENABLE));
        // With the model unpacked, a second enable queues no new download, so the count stays at
        // 1.
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void failedDownloadLeavesNoModelAndStartsAgain() throws Exception {
        // A failed download unpacks nothing, and the receiver also deletes the zip.
        assertFalse(downloadModel(DownloadManager.STATUS_FAILED).exists());
        answer(post("enable", ENABLE));
        // With no model on disk, enabling again queues a second request.
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void listenHearsTheMicrophoneUntilStopped() throws Exception {
        downloadModel(DownloadManager.STATUS_SUCCESSFUL);
        answer(post("enable", ENABLE));
        short[] speech = speech("where are you going", "hello world");
        // A one-element array, so the anonymous source below can advance the read position.
        int[] read = { 0 };
        // Once the samples run out, each read returns 0, and the recording thread keeps looping
        // until it is stopped.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, speech.length - read[0]);
                System.arraycopy(speech, read[0], data, offset, n);
                read[0] += n;
                return n;
            }
        });
        try {
            // listen keeps its callback, and each answer(listen) call takes the next result sent
            // to it.
            String listen = post("listen", "{}");
            List<String> heard = new ArrayList<>();
            boolean partial = false;
            // Partial hypotheses may come in any number; only the two full phrases are collected,
            // in order.
            while (heard.size() < 2) {
                JSONObject data = answer(listen).getJSONObject("data");
                assertTrue(data.getBoolean("running"));
                if (data.getBoolean("partial")) partial = true;
                else heard.add(data.getString("message"));
            }
            assertTrue(partial);
            assertEquals(Arrays.asList("where are you going", "hello world"), heard);

            String again = post("listen", "{}");
            // Starting a second listen ends the first one's callback with running false.
            assertFalse(answer(listen).getJSONObject("data").getBoolean("running"));
            assertTrue(answer(post("stopListening", "{}")).getBoolean("success"));
            // After stopListening, the second listen's callback ends with running false as well.
            assertFalse(answer(again).getJSONObject("data").getBoolean("running"));
        } finally {
            // The audio source is static, so it is cleared even when an assertion fails, to keep
            // it out of later tests.
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void listenWithoutModelFails() throws Exception {
        assertFalse(answer(post("listen", "{}")).getBoolean("success"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoSendsUprightPicturesOneAfterAnother() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        post("photo", "{}");
        idle();
        // With no app resolving ACTION_IMAGE_CAPTURE, photo starts no capture activity.
        assertNull(shadow.getNextStartedActivityForResult());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for the capture intent so photo can start one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        String photo = post("photo", "{}");
        // A 40x20 picture tagged as rotated 90 degrees must come back 20 wide; one tagged normal
        // stays 40 wide.
        for (int orientation : new int[] { ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_NORMAL }) {
            idle();
            Intent intent = shadow.getNextStartedActivityForResult().intent;
            // The capture intent carries the content URI the camera must write into.
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("com.ixrolio.app.fileprovider", output.getAuthority());
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                // Writes the picture through that URI, as a camera app would.
                Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The test expects the provider to map the URI's last segment to a file in the
            // external Pictures directory, where it sets the EXIF tag.
            File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
            // Delivering the result answers the photo call and, after idle(), starts the next
            // capture.
            shadow.receiveResult(intent, Activity.RESULT_OK, new Intent());

            // The picture comes back as Base64 JPEG in data.photo.
            byte[] jpeg = Base64.decode(answer(photo).getJSONObject("data").getString("photo"), Base64.DEFAULT);
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(orientation == ExifInterface.ORIENTATION_NORMAL ? 40 : 20, picture.getWidth());
        }
        idle();
        // Cancelling the capture that follows the second picture fails the same kept callback.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(answer(photo).getBoolean("success"));
    }

    /** Posts a call to the bridge's androidBridge interface, as the page's native bridge does. */
    private String post(String method, String options) {
        // Pre-increment, so the first id is "1".
        String callbackId = String.valueOf(++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is spliced in as raw text, so it must already be a JSON object.
        bridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"Vox\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Runs the main looper until the bridge answers the callback through window.Capacitor.fromNative. */
    private JSONObject answer(String callbackId) throws Exception {
        // Up to 60 seconds of wall-clock time, because recognition results come from a background
        // thread.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            for (JSONObject answer : answers) {
                if (answer.getString("callbackId").equals(callbackId)) {
                    // Returns right after the remove, so the loop never continues over the changed
                    // list; each reply is used once.
                    answers.remove(answer);
                    return answer;
                }
            }
            // An idle main looper means the next reply has still to be posted from another thread,
            // so it sleeps 5 ms and checks again.
            if (shadowOf(getMainLooper()).isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // One task at a time, so a script evaluated by one task is read before a later task
            // replaces it as the last one evaluated.
            shadowOf(getMainLooper()).runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript && script.startsWith(FROM_NATIVE)) {
                // Drops the prefix and the final ")"; for example,
                // "window.Capacitor.fromNative({...})" gives "{...}".
                answers.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
            lastScript = script;
        }
        throw new AssertionError("No answer for callback " + callbackId);
    }

    private void idle() {
        // Drains every looper Robolectric tracks, not only the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    private ShadowDownloadManager downloads() {
        // Robolectric's shadow keeps every enqueued request, so tests can count and inspect them.
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /** Enables Vox and plays the download service: the model's zip arrives with the given status. */
    private File downloadModel(int status) throws Exception {
        answer(post("enable", ENABLE));
        // The shadow's ids count up from 0, so the newest request's id is the count minus one; the
        // first download gets 0.
        long id = downloads().getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        assertEquals(Downloads.MODELS_URL + "vosk-model-small-en-us-0.15.zip", request.getUri().toString());
        // Writes the zip the download would have fetched to the request's destination, with one
        // entry under the model's folder name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(request.getDestination().getPath()))) {
            zip.putNextEntry(new ZipEntry("vosk-model-small-en-us-0.15/conf/model.conf"));
            zip.write("--sample-frequency=16000\n".getBytes());
        }
        // The status the receiver reads back when it queries the download by id.
        request.setStatus(status);
        // The extra must carry this request's id, or the receiver ignores the broadcast.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the receiver, which unpacks the zip or discards it.
        idle();
        return new File(activity.getFilesDir(), "models/vosk-model-small-en-us-0.15");
    }

    /** espeak-ng's phrases at 44100 Hz, mono, 16-bit, with a second of silence before, between and after. */
    private static short[] speech(String... phrases) throws Exception {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // One second of silence is 44100 samples of 2 bytes each.
        byte[] silence = new byte[44100 * 2];
        audio.write(silence);
        for (String phrase : phrases) {
            // sox turns espeak-ng's WAV output into raw signed 16-bit little-endian mono at 44100
            // Hz; the phrase sits inside single quotes, so it must not contain one.
            Process espeak = new ProcessBuilder("sh", "-c", "espeak-ng -v en-us+m3 -s 150 --stdout '" + phrase
                    + "' | sox -t wav - -t raw -r 44100 -c 1 -b 16 -e signed-integer -L -").start();
            // Reads all output before waitFor, so a full pipe cannot stall the process.
            audio.write(espeak.getInputStream().readAllBytes());
            assertEquals(0, espeak.waitFor());
            audio.write(silence);
        }
        short[] samples = new short[audio.size() / 2];
        // Two bytes make one sample, read little-endian to match sox's -L.
        ByteBuffer.wrap(audio.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }
}
