/*
 * The stored code changes only when updateCountryCode runs. Turning location use off takes effect
 * on the next call, which removes the key. Turning it on takes effect on the next call, which
 * fills the key from telephony or the locale.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Keeps the country the phone is in ({@code country_code}, ISO letters, in the default
 * preferences) while the user allows location use ({@code geolocation.enable}); the mobile
 * network's country first, then the SIM's, then the device language's.
 */
public final class CountryLocator {
    private CountryLocator() {
    }

    public static void updateCountryCode(Activity activity) {
        if (activity == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!prefs.getBoolean("geolocation.enable", false)) {
            prefs.edit().remove("country_code").apply();
            return;
        }
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service both the network and SIM lookups are skipped, and the code
        // comes from the locale.
        String country = telephony == null ? null : telephony.getNetworkCountryIso();
        if ((country == null || country.isEmpty()) && telephony != null) {
            country = telephony.getSimCountryIso();
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        // Telephony gives lower case, so "us" is stored as "US". The locale's country can be "",
        // and then "" is stored.
        prefs.edit().putString("country_code", country.toUpperCase(Locale.ROOT)).apply();
        AppLog.debug("CountryLocator", "Country code " + country);
    }
}
