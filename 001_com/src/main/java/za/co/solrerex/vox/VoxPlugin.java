package za.co.solrerex.vox;

import android.Manifest;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

@CapacitorPlugin(name = "Vox",
    permissions = {
        @Permission(
            alias = "audio",
            strings = { Manifest.permission.RECORD_AUDIO }
        )
    }
)
public class VoxPlugin extends Plugin implements RecognitionListener {

    private static final float SAMPLE_RATE = 44100.0f;


    /**
     * Manages downloading the correct model based on the language
     */
    private Downloads downloads;

    /**
     * Manages the downloaded models inside the file system
     */
    private FileManager fileManager;

    /**
     * Saves the SpeechService
     */
    private SpeechService speechService;

    /**
     * Saves the loaded model inside the plugin so we don't need to keep loading it from the file system
     */
    private Model model;

    /**
     * The locale in context
     */
    private String locale;

    /**
     * Saves the plugin call to keep a communication link from Java to javascript open.
     * Can be resolved on multiple occasions, hence the required keepAlive function
     */
    private PluginCall call;

    @Override
    protected void handleOnStart() {
        // Created on every start because enable relies on both managers.
        fileManager = new FileManager(getActivity());
        downloads = new Downloads(getActivity());
    }

    @PluginMethod
    /**
     * Enables voice recognition and loads the vosk model, downloading it if it is not present yet.
     * The requested locale is currently ignored; "en" is always used.
     */
    public void enable(PluginCall call) {

        if (!checkRequiredPermissions())
            requestPermissions(call);

        String locale = call.getString("locale", "en-ZA");

        this.locale = "en";
        // The model is loaded only if its directory already exists. Otherwise a download starts
        // and nothing is loaded in this call.
        File destinationDirectory = fileManager.getModelDirectory(fileManager.MODEL_PATHS.get(this.locale));
        if (destinationDirectory != null && destinationDirectory.isDirectory()) {
            loadModel(this.locale);
            if (model == null) {
                call.reject("The model could not be loaded");
                return;
            }
        }else{
            try {
                downloads.download(this.locale);
            }catch (JSONException e) {
                e.printStackTrace();
                Log.e("ERROR", e.getMessage());
            }
        }
        // Resolves at once, whether the model was loaded or a download was started.
        call.resolve();
    }

    /**
     * Loads the model based on the specified language
     * @param locale
     */
    private void loadModel(final String locale) {
        try {
            String modelPath = fileManager.loadModelDirectory(locale).getAbsolutePath();
            model = new Model(modelPath);
            initRecognize();
        } catch (JSONException | IOException e) {
             e.printStackTrace();
        }
    }

    /**
     * Initializes the Recognize service
     */
    private void initRecognize() throws JSONException {
        try {
            // Stops any previous service before replacing it so that two services never feed audio
            // at once.
            if(speechService != null) {
                speechService.stop();
                speechService = null;
            }
            Recognizer recognizer = new Recognizer(model, SAMPLE_RATE);
            speechService = new SpeechService(recognizer, SAMPLE_RATE);
            Log.d("HERE", "Initialized speech service");
        } catch (IOException e) {
             Log.e("HERE ERROR", e.getMessage());
        }
    }

    /**
     * Checks if all required permissions are granted
     */
    private boolean checkRequiredPermissions(){
        return getPermissionState("audio") == PermissionState.GRANTED;
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public String listen(PluginCall call) { 
    	Log.d("LISTEN", "started");
        // Passing null only ends the session held in this.call: that call gets a final "running"
        // false before the new one replaces it.
        stopListening(null);
        
    	try{
                // Builds a fresh recognizer for every session. If setup fails, speechService stays
                // null, and the exception from startListening is sent to the caller through
                // errorCallback.
                initRecognize();
                speechService.startListening(this);
        	// Keep-alive lets the same call be resolved again for every partial and final result
        	// until stopListening releases it.
        	call.setKeepAlive(true);
                this.call = call;
    	}catch (Exception e) {
    	    call.errorCallback(e.getMessage());
    	}
    	return call.getCallbackId();
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        Log.d("VoxPlugin", "stop a");
        // With no active session, no session call is resolved and the speech service is not cancelled.
        if (this.call != null) {
            Log.d("VoxPlugin", "stop b");
            this.call.resolve(new JSObject().put("running", false));
            Log.d("VoxPlugin", "stop c");
            this.call.setKeepAlive(false);
            Log.d("VoxPlugin", "stop d");
            this.call = null;
            Log.d("VoxPlugin", "stop e");
            this.speechService.cancel();
        }
        if (call != null) call.resolve();
    }

    @Override
    public void onPartialResult(String hypothesis) {
        try {
            String text = new JSONObject(hypothesis).getString("partial");
            if (call != null) {
                // Empty partial hypotheses are dropped, so JavaScript only sees non-empty text;
                // "running" true marks the session as still active.
                if(text != null && !text.isEmpty()) {
                    call.resolve(new JSObject().put("message", text).put("partial", true).put("running", true));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String hypothesis) {
        try {
            String text = new JSONObject(hypothesis).getString("text");

            if (call != null) {
                if(text != null && !text.isEmpty()) {
                    call.resolve(new JSObject().put("message", text).put("partial", false).put("running", true));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onFinalResult(String hypothesis) {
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
}
