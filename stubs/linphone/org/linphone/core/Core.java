// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SIP engine, made by {@link Factory#createCore}. It keeps accounts (proxy configs),
 * credentials, calls, call logs and listeners, and tells every listener of each registration and
 * call state change, synchronously. No audio, no network, no threads. The section marked "remote
 * party" lets tests and the start play the other end of a call.
 */
public class Core {
    private final List<CoreListener> listeners = new ArrayList<>();
    private boolean echoCancellerCalibrationRequired;
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<CallLog> callLogs = new ArrayList<>();
    private final List<PayloadType> audioPayloadTypes = new ArrayList<>();
    private ProxyConfig defaultProxyConfig;
    private boolean dnsSrvEnabled = true;
    private boolean micEnabled = true;
    private float micGainDb;

    Core() {
        audioPayloadTypes.add(new PayloadType("opus", 48000, 2, true));
        audioPayloadTypes.add(new PayloadType("G722", 8000, 1, true));
        audioPayloadTypes.add(new PayloadType("PCMU", 8000, 1, true));
        audioPayloadTypes.add(new PayloadType("PCMA", 8000, 1, true));
        audioPayloadTypes.add(new PayloadType("G729", 8000, 1, false));
    }

    public void addListener(CoreListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    // ---- Accounts and credentials ----

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig(this);
    }

    /** Adds an account and registers it if registration is on; returns 0, or -1 if already added. */
    public int addProxyConfig(ProxyConfig proxyConfig) {
        if (proxyConfigs.contains(proxyConfig)) {
            return -1;
        }
        proxyConfigs.add(proxyConfig);
        proxyConfig.apply();
        return 0;
    }

    /** Unregisters and removes an account. */
    public void removeProxyConfig(ProxyConfig proxyConfig) {
        proxyConfig.unregister();
        proxyConfigs.remove(proxyConfig);
        if (defaultProxyConfig == proxyConfig) {
            defaultProxyConfig = null;
        }
    }

    public void clearProxyConfig() {
        for (ProxyConfig proxyConfig : getProxyConfigList()) {
            removeProxyConfig(proxyConfig);
        }
    }

    public ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    /** Sets the account used for calls; null for none. */
    public void setDefaultProxyConfig(ProxyConfig proxyConfig) {
        defaultProxyConfig = proxyConfig;
    }

    /** Registers again every account whose registration is on. */
    public void refreshRegisters() {
        for (ProxyConfig proxyConfig : getProxyConfigList()) {
            proxyConfig.refreshRegister();
        }
    }

    /** Stops the core: every account unregisters. */
    public void stop() {
        for (ProxyConfig proxyConfig : getProxyConfigList()) {
            // Calls in progress are left as they are and no global state change is reported, while
            // the SDK's stop also ends calls and moves the core to its Off state.
            proxyConfig.unregister();
        }
    }

    /** Adds credentials (replacing any for the same user and domain) and retries failed registrations. */
    public void addAuthInfo(AuthInfo authInfo) {
        for (AuthInfo old : getAuthInfoList()) {
            if (old.username.equals(authInfo.username) && String.valueOf(old.domain).equals(String.valueOf(authInfo.domain))) {
                authInfos.remove(old);
            }
        }
        authInfos.add(authInfo);
        for (ProxyConfig proxyConfig : getProxyConfigList()) {
            if (proxyConfig.getState() == RegistrationState.Failed) {
                proxyConfig.refreshRegister();
            }
        }
    }

    public void removeAuthInfo(AuthInfo authInfo) {
        authInfos.remove(authInfo);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    public AccountCreator createAccountCreator(String url) {
        return new AccountCreator(url);
    }

    // ---- Settings ----

    public void enableDnsSrv(boolean enable) {
        // Only stored, since there is no network here; the SDK uses this setting to find proxies
        // through DNS SRV records.
        dnsSrvEnabled = enable;
    }

    public boolean dnsSrvEnabled() {
        return dnsSrvEnabled;
    }

    /** There is no sound card behind this core, so no echo canceller needs calibrating. */
    public boolean isEchoCancellerCalibrationRequired() {
        return echoCancellerCalibrationRequired;
    }

    /** For tests: whether this device asks for a calibration (a real Core knows it from its sound card). */
    public void setEchoCancellerCalibrationRequired(boolean required) {
        echoCancellerCalibrationRequired = required;
    }

    /** With no sound card there is no echo to measure: reports InProgress, then DoneNoEcho. */
    public int startEchoCancellerCalibration() {
        for (CoreListener listener : new ArrayList<>(listeners)) {
            listener.onEcCalibrationResult(this, EcCalibratorStatus.InProgress, 0);
        }
        for (CoreListener listener : new ArrayList<>(listeners)) {
            listener.onEcCalibrationResult(this, EcCalibratorStatus.DoneNoEcho, 0);
        }
        return 0;
    }

    public void enableMic(boolean enable) {
        micEnabled = enable;
    }

    public boolean micEnabled() {
        return micEnabled;
    }

    public void setMicGainDb(float gain) {
        micGainDb = gain;
    }

    public float getMicGainDb() {
        return micGainDb;
    }

    /** A new array of the audio codecs, in preference order (callers may reorder or null its slots). */
    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.toArray(new PayloadType[0]);
    }

    /** Sets the codec preference order; null slots are skipped. */
    public void setAudioPayloadTypes(PayloadType[] payloadTypes) {
        audioPayloadTypes.clear();
        for (PayloadType pt : payloadTypes) {
            if (pt != null) {
                audioPayloadTypes.add(pt);
            }
        }
    }

    /** This device's contact address: the default account's user at localhost (no network here). */
    public Address createPrimaryContactParsed() {
        Address identity = defaultProxyConfig == null ? null : defaultProxyConfig.getIdentityAddress();
        return Address.parse("sip:" + (identity == null || identity.getUsername() == null
                ? "linphone" : identity.getUsername()) + "@localhost");
    }

    // ---- Calls ----

    /**
     * Calls a SIP address or a number (completed with the default account's domain). The call goes
     * OutgoingInit, OutgoingProgress, OutgoingRinging; null if the address is unusable.
     */
    public Call invite(String url) {
        Address address = resolve(url);
        if (address == null) {
            return null;
        }
        Call call = new Call(this, Call.Dir.Outgoing, address, null);
        calls.add(call);
        call.setState(Call.State.OutgoingInit, "Starting outgoing call");
        call.setState(Call.State.OutgoingProgress, "Outgoing call in progress");
        // Ringing is reported at once here, while on the SDK it follows the remote's 180 Ringing
        // answer, and a call to an unreachable address fails instead.
        call.setState(Call.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /** The call using the line now: an outgoing one being set up, or a running one; null if none. */
    public Call getCurrentCall() {
        for (Call call : calls) {
            switch (call.getState()) {
                case OutgoingInit: case OutgoingProgress: case OutgoingRinging: case OutgoingEarlyMedia:
                case Connected: case StreamsRunning: case Resuming:
                    return call;
                default:
                    break;
            }
        }
        return null;
    }

    /** Holds every running call; returns 0. */
    public int pauseAllCalls() {
        for (Call call : getCalls()) {
            call.pause();
        }
        return 0;
    }

    /** Logs of ended calls, oldest first. */
    public CallLog[] getCallLogs() {
        return callLogs.toArray(new CallLog[0]);
    }

    // ---- Remote party (stand-in only: calls arriving from the other end) ----

    /** A call arrives from a SIP address: IncomingReceived. Null if the address is unusable. */
    public Call receiveCall(String fromUri) {
        return receiveCall(fromUri, null);
    }

    /** As {@link #receiveCall(String)}, with To-line headers such as P-Served-Application. */
    public Call receiveCall(String fromUri, Map<String, String> toHeaders) {
        Address address = Address.parse(fromUri);
        if (address == null) {
            return null;
        }
        Call call = new Call(this, Call.Dir.Incoming, address, toHeaders);
        calls.add(call);
        call.setState(Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    // ---- Internals ----

    boolean holds(ProxyConfig proxyConfig) {
        return proxyConfigs.contains(proxyConfig);
    }

    AuthInfo findAuthInfo(Address identity) {
        for (AuthInfo authInfo : authInfos) {
            if (authInfo.matches(identity)) {
                return authInfo;
            }
        }
        return null;
    }

    /** A SIP address, "user@host", or a number at the default account's domain; null if none fits. */
    Address resolve(String to) {
        if (to == null || to.trim().isEmpty()) {
            return null;
        }
        Address address = Address.parse(to);
        if (address == null && !to.contains(":")) {
            Address identity = defaultProxyConfig == null ? null : defaultProxyConfig.getIdentityAddress();
            if (to.contains("@")) {
                address = Address.parse("sip:" + to.trim());
            } else if (identity != null) {
                address = Address.parse("sip:" + to.trim() + "@" + identity.getDomain());
            }
        }
        return address;
    }

    /** Ends a call: it leaves the list and leaves its log, then the final state and Released are told. */
    void release(Call call, Call.State finalState, String message) {
        calls.remove(call);
        callLogs.add(call.getCallLog());
        call.setState(finalState, message);
        call.setState(Call.State.Released, "Call released");
    }

    void notifyCall(Call call, Call.State state, String message) {
        for (CoreListener listener : listeners.toArray(new CoreListener[0])) {
            listener.onCallStateChanged(this, call, state, message);
        }
    }

    void notifyRegistration(ProxyConfig proxyConfig, RegistrationState state, String message) {
        for (CoreListener listener : listeners.toArray(new CoreListener[0])) {
            listener.onRegistrationStateChanged(this, proxyConfig, state, message);
        }
    }
}
