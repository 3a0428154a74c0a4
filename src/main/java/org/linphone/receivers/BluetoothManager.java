/*
 * Answers headset and audio-route questions from the Android Bluetooth and audio services, which
 * it reaches through the app context that LinphoneService exposes. It also switches call audio
 * onto the SCO link. The single shared instance keeps no state of its own: every query reads the
 * system services afresh, so results follow the device as it changes. isBluetoothAvailable and
 * isBluetoothConnected both forward to the headset check, and isUsingBluetoothAudioRoute forwards
 * to the SCO check.
 */
package org.linphone.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import app.bluetooth.BluetoothPermissionUtils;
import app.util.AppLog;

import org.linphone.LinphoneService;

/**
 * Bluetooth headsets for call and voicemail audio: whether one is connected, whether audio goes
 * to it (the SCO link), and sending audio there.
 */
public final class BluetoothManager {
    private static final String TAG = "BluetoothManager";
    private static final BluetoothManager instance = new BluetoothManager();

    private BluetoothManager() {
    }

    public static BluetoothManager getInstance() {
        return instance;
    }

    /** True when a headset is connected (and the app may use Bluetooth). */
    public boolean isBluetoothHeadsetAvailable() {
        Context context = LinphoneService.getAppContext();
        // A missing context and a missing Bluetooth permission both read as "no headset", so
        // callers need no permission check of their own.
        if (context == null || !BluetoothPermissionUtils.hasPermission(context)) {
            return false;
        }
        android.bluetooth.BluetoothManager system = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = system == null ? null : system.getAdapter();
        // Connected means an enabled adapter whose HEADSET profile reports STATE_CONNECTED. A
        // device connected only on another profile does not count.
        try {
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            AppLog.error(TAG, "Bluetooth not allowed: " + e.getMessage());
            return false;
        }
    }

    public boolean isBluetoothAvailable() {
        return isBluetoothHeadsetAvailable();
    }

    public boolean isBluetoothConnected() {
        return isBluetoothHeadsetAvailable();
    }

    /** True while audio goes to the headset. */
    public boolean isBluetoothAudioActive() {
        AudioManager audioManager = audioManager();
        return audioManager != null && audioManager.isBluetoothScoOn();
    }

    public boolean isUsingBluetoothAudioRoute() {
        return isBluetoothAudioActive();
    }

    /** Sends call audio to the headset; false when none is connected. */
    public boolean routeAudioToBluetooth() {
        AudioManager audioManager = audioManager();
        if (audioManager == null || !isBluetoothHeadsetAvailable()) {
            return false;
        }
        // The mode is set to in-communication and the speaker turned off before SCO starts, so the
        // loudspeaker does not keep the call audio.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        // The method returns true once these calls are made. It does not wait for the SCO link, so
        // isBluetoothAudioActive may still be false straight after.
        audioManager.setBluetoothScoOn(true);
        AppLog.debug(TAG, "Audio routed to Bluetooth");
        return true;
    }

    /** True for a device that cannot carry call audio (no audio service, not an audio/video device). */
    public static boolean isNotAudioDevice(BluetoothClass bluetoothClass) {
        // && binds tighter than ||, so this reads: null, or (no audio service and a major class
        // other than audio/video). A device with either the audio service or the audio/video major
        // class counts as an audio device.
        return bluetoothClass == null || !bluetoothClass.hasService(BluetoothClass.Service.AUDIO)
                && bluetoothClass.getMajorDeviceClass() != BluetoothClass.Device.Major.AUDIO_VIDEO;
    }

    /**
     * Null while LinphoneService has no app context; every caller checks for that.
     */
    private static AudioManager audioManager() {
        Context context = LinphoneService.getAppContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
