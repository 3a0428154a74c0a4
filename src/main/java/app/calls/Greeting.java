/*
 * Loads the user's voicemail greetings from the API into a shared static list sorted by index, and
 * wraps recording and playback of a local greeting file. fetchGreetings sends a read request
 * through AuthTokenManager, with this object as the success, error and response callback.
 * onSuccess clears the list, and parseGreetings refills it from the JSON, marks the greeting whose
 * index equals ApiManager.defaultGreetingIndex, records the highest index and notifies
 * GreetingsFragment. Audio goes through an AudioRecorder that initStorage must create before any
 * recording or playback call.
 */
package app.calls;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.yokonetworks.yokomobile.R;

import app.api.ApiManager;
import app.auth.AuthTokenManager;
import app.ui.GreetingsFragment;
import app.util.AppLog;
import app.util.AudioRecorder;

import app.json.JsonResponse;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class Greeting implements Comparable<Greeting>,
        AuthTokenManager.SuccessCallback, AuthTokenManager.ErrorCallback, AuthTokenManager.ResponseHook {
    /**
     * Reassigned by every call to the two-argument constructor, so after a parse getInstance
     * returns the last greeting built, not a dedicated singleton.
     */
    private static Greeting instance;
    // ##########DECLARING AUDIO PROPERTIES ###############

    private MediaRecorder recorder = null;
    private MediaPlayer   player = null;
    /**
     * Null until initStorage runs. startRecording, stopRecording, getPlayer and resetPlayer all
     * dereference it.
     */
    AudioRecorder storage = null;

    String fileName;

    int index;
    boolean isDefault;
    long startTime;
    String elapsedText;
    String remotePath;

    //Need a list of Greeting Objects to hold data parsed from Api response
    public static ArrayList<Greeting> greetings = new ArrayList<Greeting>();
    /** The highest index seen in the last parse. */
    public static int highestGreetingIndex = 0;

    public static Greeting getInstance() {
        if (instance == null) {
            instance = new Greeting();
        }

        return instance;
    }


    // ########## CONSTRUCTOR ###############
    public Greeting() {

    }

    /**
     * Builds a read request for greeting audio, scoped to the session's domain and user name, with
     * a JSON response.
     */
    private HashMap<String, String> getRequestParams() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("object", "audio");
        params.put("action", "read");
        params.put("format", "json");
        params.put("domain", UserSession.getDomain());
        params.put("user", UserSession.getUserName());
        params.put("type", "greeting");

        return params;
    }



    // ########## STATIC FUNCTIONS ###############

    private static void parseGreetings(String result, GreetingsFragment fragment) {

        // Each top-level JSON key maps to one greeting object, and only the values are read. The
        // index goes through Integer.parseInt; a non-numeric value raises NumberFormatException,
        // which the JSONException handler below does not catch.
        try {

            int lastGrIndex = 0;
            // Reset to 0 before parsing and written again only after every key is read, so a
            // failed parse leaves 0. Greetings added before the failure stay in the list.
            highestGreetingIndex = lastGrIndex;

            JsonResponse json = new JsonResponse(result);
            Iterator keys = json.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                JsonResponse detailed = json.getObject(key);
                String moh_script = detailed.getString("moh_script");
                String filename = detailed.getString("filename");
                String index = detailed.getString("index");
                String length = detailed.getString("length");
                String fileDate = detailed.getString("filedate");
                String remotePath = detailed.getString("remotepath");


                if (Integer.parseInt(index) > lastGrIndex)
                    lastGrIndex = Integer.parseInt(index);

                // A missing or empty moh_script falls back to the filename, which becomes the
                // greeting's label.
                if (moh_script == null || moh_script.length() == 0) {
                    moh_script = filename;
                }

                Greeting greeting = new Greeting(moh_script, Integer.parseInt(index));
                greeting.setElapsedText(length);
                greeting.setRemotePath(remotePath);

                if(Integer.parseInt(index) == ApiManager.defaultGreetingIndex) { greeting.setDefault(true); }

                greetings.add(greeting);
            }

            highestGreetingIndex = lastGrIndex;
        } catch (JSONException je) {
            if ((fragment != null) && (fragment.getContext() != null)) {
                System.err.println(fragment.getContext().getString(R.string.general_exception_pe_get_answering_rules));
            }
            else {
                System.err.println("Exception in answering rules");
            }
        }

        // Runs after errors too, so the fragment is refreshed with whatever was parsed.
        Collections.sort(greetings);
        if (fragment != null) fragment.onUpdate();
    }

    public static void clearGreetings() {
        greetings.clear();
    }

    public void startRecording() throws IllegalStateException, IOException {

        // Start time for the elapsed label that stopRecording computes.
        startTime = System.currentTimeMillis();
        storage.startRecording();
    }

    public void stopRecording() {

        long timeElapsed = System.currentTimeMillis() - startTime;
        // Formats the elapsed time as mm:ss, with minutes taken modulo 60. For example, 65 s gives
        // "01:05", and 3,725,000 ms (62 min 5 s) gives "02:05".
        elapsedText = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(timeElapsed) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(timeElapsed) % TimeUnit.MINUTES.toSeconds(1));

        storage.stopRecording();

    }

    @Override
    public void onNetworkResponse(NetworkResponse networkResponse, int responseCode, Object data) {
        if (networkResponse != null) {
            AppLog.debug("Volley response code", networkResponse.statusCode + networkResponse.headers.toString());
        }
    }

    /**
     * Orders greetings by ascending index; equal indexes compare as 0.
     */
    public int compareTo(Greeting greeting) {
        if (this.index > greeting.index) {
            return 1;
        } else if (this.index == greeting.index) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public void onError(VolleyError error, int responseCode, Object data) {

        // Nothing is logged unless error.networkResponse is set.
        if (error == null
                || error.networkResponse == null) {
            return;
        }

        if (error.networkResponse.headers != null) {
            AppLog.error("Volley Error Greetings",
                    error.getMessage() + " " + error.networkResponse.headers.toString());
        } else {
            if (error.getMessage() != null) {
                AppLog.error("Volley error greetings", error.getMessage());
            }
        }
    }

    public void fetchGreetings(){
        // GreetingsFragment.instance must already exist, because its context is read to send the
        // request.
        AuthTokenManager.sendRequest(GreetingsFragment.instance.getContext(), UserSession.instance.getApiRoot(), getRequestParams(), this, this, this);
    }

// ########## Getter methods ###############

    public int getIndex() {
        return index;
    }

    public String getElapsedText() {
        return elapsedText;
    }

    @Override
    public void onSuccess(String result, int responseCode, Object tag) {
        // A null result leaves the current list untouched. Otherwise the list is cleared before
        // parsing, so its contents are replaced, not appended to.
        if (result != null) {
            AppLog.debug("Volley Response Greetings", result);
            Greeting.greetings.clear();
            parseGreetings(result, GreetingsFragment.instance);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public boolean isDefault(){ return isDefault;}

    /**
     * The first call creates, prepares and starts a player on the local greeting file. If that
     * fails with IOException, the unprepared player is still cached and returned. Later calls only
     * restart playback when it is not already playing.
     */
    public MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            try {
                player.setDataSource(storage.getGreetingFilePath());
                player.prepare();
                player.start();

            } catch (IOException e) {
                System.err.println("prepare() failed in playback recording");
            }
        } else if (!player.isPlaying()) player.start();

        return player;
    }

    /**
     * Resets and releases both media objects and nulls them, so the next getPlayer builds a fresh
     * player.
     */
    public void release() {
        if(recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }

        if(player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Stops and re-prepares the same file without starting it, so the next getPlayer call plays
     * from the beginning.
     */
    public void resetPlayer() {
        if(player != null) {
            player.pause();
            player.reset();
            try {
                player.setDataSource(storage.getGreetingFilePath());
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


// ########## Setter methods ###############
    public void setDefault(boolean aDefault) { isDefault = aDefault; }
    public void setElapsedText(String elapsedText) { this.elapsedText = elapsedText; }
    /**
     * Drops every "amp;", turning "&amp;" into "&". The path must be non-null.
     */
    public void setRemotePath(String remotePath) { this.remotePath = remotePath.replace("amp;", ""); }
// ########## Constructor ###############

    public Greeting(String fileName, int index){
        this.fileName = fileName;
        this.index = index;

        isDefault = false;
        // The newest greeting becomes the one getInstance returns.
        instance = this;
    }

    public void initStorage(Context c) {
        storage = new AudioRecorder(c);
    }
}
