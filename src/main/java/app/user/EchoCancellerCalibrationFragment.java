/*
 * Runs at most one echo canceller calibration per fragment instance, then hands control back to
 * the hosting activity. onResume registers the listener on the core before it starts the
 * calibration. Three paths lead to finishCalibration: the final result callback, the skip button
 * and the case where there is no core. finishCalibration detaches the listener and asks
 * LoginActivity to move on. setAutoStart has to be called before the fragment first resumes, or
 * nothing starts.
 */
package app.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.yokonetworks.yokomobile.R;

import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.EcCalibratorStatus;

import app.core.CoreManager;
import app.util.AppLog;

/**
 * Echo canceller calibration page of the login assistant. With auto start it runs the calibration
 * on the Linphone core as soon as it shows; when the core reports the result (or the user skips,
 * or there is no core) LoginActivity opens the main screen.
 */
public class EchoCancellerCalibrationFragment extends Fragment {
    /**
     * With the default false the page waits until the user presses skip.
     */
    private boolean autoStart = false;
    /**
     * Non-null once a calibration has started. It stops a second run on later resumes and tells
     * finishCalibration which core to detach from; it is never reset.
     */
    private Core calibratingCore;

    private final CoreListenerStub calibrationListener = new CoreListenerStub() {
        @Override
        public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {
            // InProgress is only an interim report, so the page keeps waiting for a final status.
            if (status == EcCalibratorStatus.InProgress) {
                return;
            }
            AppLog.info("EchoCalibration", "Result " + status + ", delay " + delayMs + " ms");
            finishCalibration();
        }
    };

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.echo_canceller_calibration, container, false);
        view.findViewById(R.id.echo_calibration_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCalibration();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume of an auto-start page starts calibrating; coming back to the page
        // later does nothing.
        if (!autoStart || calibratingCore != null) {
            return;
        }
        Core core = CoreManager.getCore();
        if (core == null) {
            finishCalibration();
            return;
        }
        calibratingCore = core;
        // The listener is added before the start call so that a result reported at once still
        // reaches it.
        core.addListener(calibrationListener);
        core.startEchoCancellerCalibration();
    }

    private void finishCalibration() {
        if (calibratingCore != null) {
            calibratingCore.removeListener(calibrationListener);
        }
        // Hosted by any other activity, the page detaches the listener but goes nowhere.
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).skipEchoCalibration();
        }
    }
}
