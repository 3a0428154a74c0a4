package app.analytics;

import android.os.Bundle;

import x8.f_2;

/**
 * Listener used when Firebase Analytics is unavailable: the event is not forwarded,
 * only a debug message is logged.
 */
public class NoOpAnalyticsEventListener implements AnalyticsEventListener {
    @Override
    public void logEvent(String name, Bundle params) {
        // Name and params are ignored, so nothing about the event is kept.
        f_2.f().b("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }
}
