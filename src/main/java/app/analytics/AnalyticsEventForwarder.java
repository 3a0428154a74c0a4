/*
 * Adapts the Crashlytics event-logger interface onto the AnalyticsConnector passed at
 * construction. Each logEvent becomes exactly one connector call, with the name and bundle passed
 * through unchanged and nothing queued or filtered.
 */
package app.analytics;

import android.os.Bundle;

import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;

import com.google.firebase.analytics.connector.AnalyticsConnector;

/**
 * Forwards logged events to the analytics connector under the "clx" origin.
 */
public class AnalyticsEventForwarder implements AnalyticsEventLogger {

    private final AnalyticsConnector connector;

    public AnalyticsEventForwarder(AnalyticsConnector connector) {
        this.connector = connector;
    }

    @Override
    public void logEvent(String name, Bundle bundle) {
        connector.logEvent("clx", name, bundle);
    }
}
