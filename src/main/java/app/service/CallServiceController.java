/*
 * Static bridge to the running LinphoneService instance: one call moves it into the foreground
 * with a call notification and records the id, the other clears the id and stops the service. Both
 * leave the service alone when none is running.
 */
package app.service;

import android.app.Notification;
import android.content.Intent;

import app.util.AppLog;

import org.linphone.LinphoneService;

/**
 * Runs {@link LinphoneService} in the foreground with a call notification while calls ring or
 * last, and stops it once they are over.
 */
public final class CallServiceController {
    /** The id of the notification the service runs in the foreground with; 0 when none. */
    public static int pendingNotificationId;

    private CallServiceController() {
    }

    /** Puts the running service in the foreground with this notification. */
    public static void startForegroundNotification(Notification notification, int id) {
        LinphoneService service = LinphoneService.instance();
        if (service != null) {
            service.startForeground(id, notification);
            // The id is recorded only when a service actually took the notification.
            pendingNotificationId = id;
        } else {
            AppLog.error("CallServiceController", "No service to show call notification " + id);
        }
    }

    /** Leaves the foreground and stops the service (which drops its core). */
    public static void stopLinphoneService() {
        LinphoneService service = LinphoneService.instance();
        // Reset before the null check, so the id reads 0 even when no service was running.
        pendingNotificationId = 0;
        if (service != null) {
            service.stopForeground(true);
            service.stopService(new Intent(Intent.ACTION_MAIN).setClass(service, LinphoneService.class));
        }
    }
}
