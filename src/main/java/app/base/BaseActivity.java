/*
 * Common base for the app's activities. Each onCreate hands the application to
 * LinphoneService.watch, and the inForeground flag follows onResume and onPause so other code can
 * ask whether this activity is in front.
 */
package app.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.linphone.LinphoneService;

/**
 * Base of the app's activities: lets {@link LinphoneService} follow the app's activities from the
 * first one on, and tells whether this activity is in front ({@link #isInForeground()}).
 */
public class BaseActivity extends AppCompatActivity {
    private boolean inForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate on every activity, so the watch is in place from the first
        // activity created.
        LinphoneService.watch(getApplication());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the activity already reports itself in the background
        // while pausing.
        inForeground = false;
        super.onPause();
    }

    /** True between onResume and onPause. */
    public boolean isInForeground() {
        return inForeground;
    }
}
