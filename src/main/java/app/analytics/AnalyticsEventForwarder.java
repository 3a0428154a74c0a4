package app.analytics;

import android.os.Bundle;

import s8.a_2;

/**
 * Forwards logged events to the analytics connector under the "clx" origin.
 */
public class AnalyticsEventForwarder implements AnalyticsEventListener {

    /**
     * Fixed at construction and used for every event.
     */
    private final a_2 connector;

    public AnalyticsEventForwarder(a_2 connector) {
        this.connector = connector;
    }

    @Override
    public void logEvent(String name, Bundle bundle) {
        // Origin is always "clx"; name and bundle are passed on unchanged.
        connector.a("clx", name, bundle);
    }
}
