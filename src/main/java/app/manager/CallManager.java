/*
 * Singleton over the SIP account of the core from CoreManager and a list of followed calls.
 * Account methods read the current core each time and do nothing, or fall back to the saved login,
 * when there is none; restoreAccount rebuilds credentials and a proxy config from the encrypted
 * preferences, and clearAccounts prunes all but the default. The call list is guarded by the
 * instance's monitor, which the static getActiveCall also takes.
 */
package app.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.auth.SecurePrefs;
import app.core.CoreManager;
import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneService;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;

/**
 * The SIP account on the core (whether one is set up, its server, restoring the one saved at
 * login, dropping stale ones) and the calls that the call screens follow: the outgoing screen adds
 * its call, the incoming screen marks the answered one, and both drop them when they end.
 */
public final class CallManager {
    private static final String TAG = "CallManager";
    private static final CallManager instance = new CallManager();

    /**
     * Insertion order is kept, so the last element is the newest followed call; entries are
     * unique.
     */
    private final List<Call> calls = new ArrayList<>();

    private CallManager() {
    }

    public static CallManager getInstance() {
        return instance;
    }

    /**
     * True when the core has a default SIP account; before any core exists, when the logged-in
     * user's account is saved (the core will restore it).
     */
    public boolean isAccountConfigured() {
        Core core = CoreManager.getCore();
        if (core != null) {
            // With a core present, only its default proxy config counts, not the saved
            // preferences.
            return core.getDefaultProxyConfig() != null;
        }
        Context context = LinphoneService.getAppContext();
        return context != null && savedAccount(context) != null;
    }

    /** Removes every account and credential except the default account and its credentials. */
    public void clearAccounts() {
        Core core = CoreManager.getCore();
        if (core == null) {
            return;
        }
        // The default config is captured first so the loop can skip it by identity.
        ProxyConfig keep = core.getDefaultProxyConfig();
        Address identity = keep == null ? null : keep.getIdentityAddress();
        for (ProxyConfig proxyConfig : core.getProxyConfigList()) {
            if (proxyConfig != keep) {
                proxyConfig.edit();
                proxyConfig.enableRegister(false);
                proxyConfig.done();
                core.removeProxyConfig(proxyConfig);
            }
        }
        for (AuthInfo authInfo : core.getAuthInfoList()) {
            // Credentials survive only when their user name equals the kept identity's and their
            // domain is absent or equal ignoring case; with no default account, identity is null
            // and every credential is removed.
            boolean servesKept = identity != null && String.valueOf(authInfo.getUsername()).equals(identity.getUsername())
                    && (authInfo.getDomain() == null || authInfo.getDomain().equalsIgnoreCase(identity.getDomain()));
            if (!servesKept) {
                core.removeAuthInfo(authInfo);
            }
        }
    }

    /** The default account's SIP server (e.g. {@code <sip:host:5061;transport=tls>}), or null. */
    public String getServerUrl() {
        Core core = CoreManager.getCore();
        ProxyConfig proxyConfig = core == null ? null : core.getDefaultProxyConfig();
        return proxyConfig == null ? null : proxyConfig.getServerAddr();
    }

    /**
     * Sets up again, on a new core, the account that the login stored in the secure preferences
     * (the {@code linphone_*} keys), as long as the user is still logged in and the core has none.
     */
    public void restoreAccount(Context context) {
        Core core = CoreManager.getCore();
        // prefs stays null, and nothing is done, when there is no core, the core already has a
        // default account, or no logged-in saved account exists.
        SharedPreferences prefs = core == null || core.getDefaultProxyConfig() != null ? null : savedAccount(context);
        if (prefs == null) {
            return;
        }
        String user = SecurePrefs.getStringSafe(prefs, "linphone_username", null);
        String domain = SecurePrefs.getStringSafe(prefs, "linphone_domain", null);
        String transportName = SecurePrefs.getStringSafe(prefs, "linphone_transport", "tcp");
        TransportType transport = TransportType.Tcp;
        // Case-insensitive match on the enum name, e.g. "TLS" selects Tls; an unknown name leaves
        // Tcp.
        for (TransportType type : TransportType.values()) {
            if (type.name().equalsIgnoreCase(transportName)) {
                transport = type;
            }
        }
        // Arguments follow Linphone's order: user name, user id, password, ha1, realm, domain; ha1
        // and realm are left null.
        core.addAuthInfo(Factory.instance().createAuthInfo(user, SecurePrefs.getStringSafe(prefs, "linphone_user_id", null),
                SecurePrefs.getStringSafe(prefs, "linphone_password", null), null, null, domain));
        ProxyConfig proxyConfig = core.createProxyConfig();
        Address identity = Factory.instance().createAddress("sip:" + user + "@" + domain);
        // When the address cannot be built, the config is added without an identity.
        if (identity != null) {
            identity.setDisplayName(SecurePrefs.getStringSafe(prefs, "linphone_display_name", null));
            identity.setTransport(transport);
            proxyConfig.setIdentityAddress(identity);
        }
        String port = SecurePrefs.getStringSafe(prefs, "linphone_port", null);
        boolean hasPort = port != null && !port.isEmpty();
        // The server falls back to the domain when linphone_srv is unset; e.g. a server value S,
        // port 5061 and Tls give <sip:S:5061;transport=tls>, and without a port
        // <sip:S;transport=tls>.
        String server = "<sip:" + SecurePrefs.getStringSafe(prefs, "linphone_srv", domain) + (hasPort ? ":" + port : "")
                + ";transport=" + transport.name().toLowerCase() + ">";
        proxyConfig.setServerAddr(server);
        proxyConfig.setRoute(server);
        proxyConfig.setDialPrefix(SecurePrefs.getStringSafe(prefs, "linphone_prefix", null));
        // E.g. port "5061" with linphone_using_config false turns SRV lookup off; an empty port
        // turns it on.
        core.enableDnsSrv(!hasPort || SecurePrefs.getBooleanSafe(prefs, "linphone_using_config", false));
        core.addProxyConfig(proxyConfig);
        // Added first, then made default, so isAccountConfigured and getServerUrl see it.
        core.setDefaultProxyConfig(proxyConfig);
        AppLog.info(TAG, "Saved SIP account restored for " + user + "@" + domain);
    }

    /** The secure preferences holding the account saved at login, if the user is logged in and one is there. */
    private static SharedPreferences savedAccount(Context context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("logged_in", false)) {
            return null;
        }
        try {
            SharedPreferences prefs = SecurePrefs.createEncryptedPrefs(context);
            // Both user name and domain must be present for the saved account to count.
            return SecurePrefs.getStringSafe(prefs, "linphone_username", null) != null
                    && SecurePrefs.getStringSafe(prefs, "linphone_domain", null) != null ? prefs : null;
        } catch (Exception e) {
            AppLog.errorFormatted(TAG, "Saved SIP account unreadable", e);
            return null;
        }
    }

    /** Follows a call placed from the outgoing screen. */
    public synchronized void addCall(Call call) {
        if (call != null && !calls.contains(call)) {
            calls.add(call);
        }
    }

    /** Follows a call that the user answered. */
    public void markAnswered(Call call) {
        AppLog.debug(TAG, "Call answered");
        // Shares addCall's lock and duplicate check, so answering a call already followed changes
        // nothing.
        addCall(call);
    }

    public synchronized void removeCall(Call call) {
        calls.remove(call);
    }

    /** Forgets every followed call (all calls have ended). */
    public synchronized void reset() {
        calls.clear();
    }

    /** Holds the running calls before the transfer target is called (assisted transfer). */
    public void prepareTransfer() {
        Core core = CoreManager.getCore();
        if (core != null) {
            core.pauseAllCalls();
        }
    }

    /** Hangs up every call of the core and forgets them. */
    public void terminateAll() {
        Core core = CoreManager.getCore();
        if (core != null) {
            // Every call of the core is ended, not only the followed ones; the followed list is
            // emptied even with no core.
            for (Call call : core.getCalls()) {
                call.terminate();
            }
        }
        reset();
    }

    /** The most recent followed call, or null. */
    public static ActiveCall getActiveCall() {
        // Locks the same monitor as the synchronized instance methods, so reading the last call
        // cannot interleave with an add or remove.
        synchronized (instance) {
            // A new wrapper each time holding the Call itself, so isTerminated reflects the call's
            // state when it is asked.
            return instance.calls.isEmpty() ? null : new ActiveCall(instance.calls.get(instance.calls.size() - 1));
        }
    }

    /** A followed call, as {@link #getActiveCall()} returns it. */
    public static final class ActiveCall {
        private final Call call;

        ActiveCall(Call call) {
            this.call = call;
        }

        /** True once the call has ended (End, Error or Released). */
        public boolean isTerminated() {
            Call.State state = call.getState();
            return state == Call.State.End || state == Call.State.Error || state == Call.State.Released;
        }
    }
}
