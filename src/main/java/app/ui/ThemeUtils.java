/*
 * Reads the dark-theme state from a context's configuration. isDarkTheme masks the night bits of
 * uiMode and compares them with the "yes" value, and isDarkMode only forwards to it.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;

/** The current light or dark theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** True when the system's night mode (dark theme) is on for this context. */
    public static boolean isDarkTheme(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDarkMode(Context context) {
        return isDarkTheme(context);
    }
}
