// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for account requests against an account server at a URL. The app only configures it and
 * listens; it sends no request, so the stand-in holds the settings and listeners and sends nothing.
 */
public class AccountCreator {
    /** Answer of an account request. */
    public enum Status {
        /**
         * Only three statuses are declared, while the SDK's enum has many more, such as request
         * failures.
         */
        AccountExist, AccountExistWithAlias, AccountNotExist
    }

    private final String url;
    private TransportType transport = TransportType.Udp;
    private final List<AccountCreatorListener> listeners = new ArrayList<>();

    AccountCreator(String url) {
        this.url = url;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    /** Adds a listener once; a listener added again is kept a single time. */
    public void addListener(AccountCreatorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
