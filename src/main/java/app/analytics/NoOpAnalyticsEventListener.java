package app.analytics;

import android.os.Bundle;

import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;

import com.google.firebase.crashlytics.internal.Logger;

/**
 * Listener used when Firebase Analytics is unavailable: the event is not forwarded,
 * only a debug message is logged.
 */
public class NoOpAnalyticsEventListener implements AnalyticsEventLogger {
    @Override
    public void logEvent(String name, Bundle params) {
        // Name and params are ignored, so nothing about the event is kept.
        Logger.getLogger().d("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }
}
