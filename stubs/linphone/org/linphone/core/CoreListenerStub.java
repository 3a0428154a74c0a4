// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** A {@link CoreListener} that ignores every event; override the ones of interest. */
public class CoreListenerStub implements CoreListener {
    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
        // Ignored unless overridden.
    }

    @Override
    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
        // Ignored unless overridden.
    }

    @Override
    public void onConfiguringStatus(Core core, ConfiguringState state, String message) {
        // Ignored unless overridden.
    }

    @Override
    public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {
        // Ignored unless overridden.
    }
}
