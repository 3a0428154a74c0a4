// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/**
 * A SIP account on a {@link Core}. Changes are made between {@link #edit()} and {@link #done()};
 * done() registers or unregisters when the identity, server or register flag changed. Registration
 * succeeds when the core holds credentials for the identity's user name and domain.
 */
public class ProxyConfig {
    private final Core core;
    private Address identity;
    private String serverAddr;
    private String route;
    private String dialPrefix;
    private boolean registerEnabled = true;
    private boolean paused;
    private String committed;
    private RegistrationState state = RegistrationState.None;

    ProxyConfig(Core core) {
        this.core = core;
    }

    public void setIdentityAddress(Address identity) {
        this.identity = identity;
    }

    public Address getIdentityAddress() {
        return identity;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    /**
     * Route and dial prefix are only stored in this stub and never read again, whereas the
     * Linphone SDK uses them for outgoing requests and number normalization.
     */
    public void setRoute(String route) {
        this.route = route;
    }

    public void setDialPrefix(String dialPrefix) {
        this.dialPrefix = dialPrefix;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    public RegistrationState getState() {
        return state;
    }

    /** Starts a change: remembers the settings that done() compares against. */
    public void edit() {
        committed = settings();
    }

    /** Applies a change: (re)registers or unregisters if the settings differ from edit()'s; returns 0. */
    public int done() {
        if (!settings().equals(committed)) {
            apply();
        }
        return 0;
    }

    /** Takes the current settings as committed and registers or unregisters accordingly. */
    void apply() {
        committed = settings();
        paused = false;
        if (registerEnabled) {
            register();
        } else {
            unregister();
        }
    }

    /** Registers again now, unless registration is off or paused. */
    public void refreshRegister() {
        if (registerEnabled && !paused) {
            register();
        }
    }

    /** Stops refreshing the registration until the next applied done(). */
    public void pauseRegister() {
        paused = true;
    }

    /** Progress, then Ok when the core holds matching credentials, Failed otherwise. */
    void register() {
        // Unlike the SDK, which sends a REGISTER to serverAddr and reports Progress and then Ok or
        // Failed later, during core iteration, this stub contacts no server and sends every state
        // change to listeners synchronously, inside this call.
        if (!core.holds(this)) {
            return;
        }
        setState(RegistrationState.Progress, "Registration in progress");
        if (core.findAuthInfo(identity) != null) {
            setState(RegistrationState.Ok, "Registration successful");
        } else {
            setState(RegistrationState.Failed, "Unauthorized");
        }
    }

    /** Cleared, if registered or registering. */
    void unregister() {
        if (state == RegistrationState.Ok || state == RegistrationState.Progress) {
            setState(RegistrationState.Cleared, "Unregistration done");
        }
    }

    private void setState(RegistrationState newState, String message) {
        state = newState;
        core.notifyRegistration(this, newState, message);
    }

    private String settings() {
        return registerEnabled + "|" + (identity == null ? null : identity.asString()) + "|" + serverAddr;
    }
}
