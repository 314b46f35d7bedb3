/*
 * Exposes on-device Vosk speech recognition and a repeating camera capture to Capacitor
 * JavaScript. handleOnStart builds the file and download helpers, and enable either loads a model
 * from disk or requests its download; listen relies on that model. listen keeps its call alive and
 * the RecognitionListener callbacks push partial and full transcripts into it until stopListening
 * resolves it with running false. photo keeps its call alive too, and each camera result is
 * rotated per EXIF, sent as Base64 JPEG, and the camera relaunched. The call field is shared
 * between listen, stopListening and the result callbacks, while photo and photoUri hold the
 * current capture file.
 */
package za.co.solrerex.vox;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

@CapacitorPlugin(
        name = "Vox",
        permissions = {
                @Permission(
                        alias = "audio",
                        strings = { Manifest.permission.RECORD_AUDIO }
                ),
                @Permission(
                        alias = "camera",
                        strings = { Manifest.permission.CAMERA }
                )
        }
)
public class VoxPlugin extends Plugin implements RecognitionListener {

    private String locale;
    private FileManager fileManager;
    private Downloads downloads;

    private Model model;
    private SpeechService speechService;

    // Passed to both the Recognizer and the SpeechService, so both work at the same rate.
    private static final float SAMPLE_RATE = 44100.0f;
    // Holds the kept-alive listen call; it is non-null only between listen and stopListening, and
    // the result callbacks send nothing while it is null.
    private PluginCall call;
    // The file the camera writes into; it is replaced on every dispatch and read back by
    // handleImageResult and correctImageOrientation.
    private File photo;
    // Passed to startActivityForResult, so it must equal the name of the @ActivityCallback method
    // below.
    public static final String REQUEST_IMAGE_CAPTURE = "handleImageResult";
    private Uri photoUri;

    @Override
    protected void handleOnStart() {
        // enable dereferences both helpers, so they must exist before any plugin method runs.
        this.fileManager = new FileManager(getActivity());
        this.downloads = new Downloads(getActivity());
    }

    @PluginMethod
    public void enable(PluginCall call) {
        //Permissions
        if (!checkRequiredPermissions()) requestPermissions(call);

        call.getString("locale", "en-ZA");
        // The key used for model lookup, loading and download is "en".
        this.locale = "en";

        File modelDirectory = this.fileManager.getModelDirectory(FileManager.MODEL_PATHS.get(this.locale));

        // A missing or non-directory result counts as no model on disk.
        if (modelDirectory != null && modelDirectory.isDirectory()) {
            this.loadModel(this.locale);
            // loadModel only logs its failures, so a null model is the sign that loading failed.
            if (this.model == null) {
                call.reject("The model could not be loaded");
                return;
            }
        } else {
            // The call resolves after the download request without loading a model here.
            try {
                this.downloads.download(this.locale);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        call.resolve();
    }

    // Builds the Vosk Model from the directory's absolute path and then a recognizer; a
    // JSONException or IOException is only logged.
    private void loadModel(String locale) {
        try {
            File modelDirectory = this.fileManager.loadModelDirectory(locale);
            this.model = new Model(modelDirectory.getAbsolutePath());
            this.initRecognize();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    // Each run drops any previous SpeechService and builds a fresh Recognizer, so every listen
    // session starts from new state. On IOException speechService is left null.
    private void initRecognize() throws JSONException {
        try {
            if (this.speechService != null) {
                this.speechService.stop();
                this.speechService = null;
            }
            Recognizer recognizer = new Recognizer(this.model, SAMPLE_RATE);
            this.speechService = new SpeechService(recognizer, SAMPLE_RATE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean checkRequiredPermissions() {
        boolean recorder = getPermissionState("audio") == PermissionState.GRANTED;
        boolean camera = getPermissionState("camera") == PermissionState.GRANTED;
        return recorder && camera;
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public String listen(PluginCall call) {
        // Passing null ends any earlier session without resolving a second call.
        this.stopListening(null);
        try {
            this.initRecognize();
            // Results arrive through onPartialResult and onResult on this plugin.
            this.speechService.startListening(this);
            // Keep-alive lets the one call be resolved many times, once per transcript.
            call.setKeepAlive(true);
            this.call = call;
        } catch (Exception e) {
            // This includes a null speechService left by a failed initRecognize.
            call.errorCallback(e.getMessage());
        }
        return call.getCallbackId();
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        // The field is cleared before cancel, so any result arriving after the stop finds no call
        // and is dropped.
        if (this.call != null) {
            JSObject data = new JSObject();
            data.put("running", false);
            this.call.resolve(data);
            this.call.setKeepAlive(false);
            this.call = null;
            this.speechService.cancel();
        }
        // listen passes null here; only a JavaScript stop call is resolved separately.
        if (call != null) call.resolve();
    }

    @Override
    public void onPartialResult(String hypothesis) {
        try {
            // Vosk sends JSON such as {"partial":"hello"}; a missing key throws and is only
            // logged, and an empty string sends nothing.
            String message = new JSONObject(hypothesis).getString("partial");
            if (this.call != null && message != null && !message.isEmpty()) {
                JSObject data = new JSObject();
                data.put("message", message);
                data.put("partial", true);
                data.put("running", true);
                this.call.resolve(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String hypothesis) {
        try {
            // Full results arrive under "text"; partial is false, but running stays true because
            // the session continues.
            String message = new JSONObject(hypothesis).getString("text");
            if (this.call != null && message != null && !message.isEmpty()) {
                JSObject data = new JSObject();
                data.put("message", message);
                data.put("partial", false);
                data.put("running", true);
                this.call.resolve(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinalResult(String hypothesis) {
        // The final result is only logged and never reaches the JavaScript call.
        Log.d("onFinalResult", hypothesis);
    }

    @Override
    public void onError(Exception e) {
        Log.e("onError", e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onTimeout() {
    }

    // Creates a new output file per shot and shares it through a FileProvider URI with authority
    // appId + ".fileprovider", which needs a provider declared with that authority. If no camera
    // app resolves the intent, nothing launches and the call stays pending.
    private void dispatchTakePictureIntent(PluginCall call) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra("android.intent.extra.quickCapture", true);

        try {
            photo = createImageFile();
        } catch (Exception e) {
            // The unchecked exception reaches photo's catch on the first shot.
            throw new RuntimeException(e);
        }

        photoUri = FileProvider.getUriForFile(
                this.getActivity(),
                this.getAppId() + ".fileprovider",
                photo
        );

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            this.startActivityForResult(call, takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    @ActivityCallback
    public void handleImageResult(PluginCall call, ActivityResult result) {
        // decodeFile returns null when the camera wrote nothing decodable, which is checked
        // together with the result code.
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        // A cancelled camera, or one that wrote no picture, ends the stream with an error.
        if (result.getResultCode() != Activity.RESULT_OK || bitmap == null) {
            call.errorCallback("No photo was taken");
            return;
        }

        bitmap = correctImageOrientation(bitmap);

        // Convert bitmap to Base64 string
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 90 of 100. Base64.DEFAULT wraps lines, so the string contains newlines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String base64Image = Base64.encodeToString(byteArray, Base64.DEFAULT);

        // Resolve the plugin call and take the next picture
        try {
            call.resolve(new JSObject().put("photo", base64Image));
            // Relaunching with a new file makes a loop that ends only when the camera returns no
            // photo, which then sends an error.
            this.dispatchTakePictureIntent(call);
        } catch (Exception e) {
            call.errorCallback(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public String photo(PluginCall call) {
        try {
            // Keep-alive is set before launching so the call survives to handleImageResult and
            // later resolves.
            call.setKeepAlive(true);
            this.dispatchTakePictureIntent(call);
        } catch (Exception e) {
            call.errorCallback(e.getMessage());
            throw new RuntimeException(e);
        }
        return call.getCallbackId();
    }

    // createTempFile appends a unique string to the timestamped prefix, so two shots in the same
    // second still get different files in the app's external Pictures folder.
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    // decodeFile ignores EXIF orientation, so the tag is read from the file. Only the 90, 180 and
    // 270 rotations are applied; flips, undefined values and read errors return the bitmap
    // unchanged.
    private Bitmap correctImageOrientation(Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(bitmap, 270);
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // createBitmap fits the rotated bounds, so a 4000x3000 image rotated 90 degrees becomes
    // 3000x4000; filter true smooths the resampling.
    private Bitmap rotateImage(Bitmap source, float angle) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

}
