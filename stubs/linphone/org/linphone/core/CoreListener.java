// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** Receives a {@link Core}'s events; subclass {@link CoreListenerStub} to pick only some. */
public interface CoreListener {
    void onCallStateChanged(Core core, Call call, Call.State state, String message);

    void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message);

    void onConfiguringStatus(Core core, ConfiguringState state, String message);

    void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs);
}
