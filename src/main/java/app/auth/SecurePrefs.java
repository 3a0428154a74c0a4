package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.json.JsonArray;
import app.util.AppLog;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/**
 * Reads and writes values in EncryptedSharedPreferences, and keeps the UI configs cached in memory
 * after the first successful load.
 */
public class SecurePrefs {

    /**
     * Once set, getUiConfigs never reads the prefs again. Only saveUiConfigs replaces the cached
     * value.
     */
    private static JsonArray uiConfigsCache = null;

    /**
     * Created lazily. If creation fails it stays null, and creation is retried on the next call
     * that needs it.
     */
    private static SharedPreferences prefs;

    /**
     * A value that can't be read, for example one stored under another type, which throws
     * ClassCastException, is deleted so later reads stop failing. The default is returned instead.
     * The same rule applies to the float, int and string variants.
     */
    public static boolean getBooleanSafe(SharedPreferences prefs, String key, boolean defValue) {
        try {
            return prefs.getBoolean(key, defValue);
        } catch (Exception ex) {
            ex.printStackTrace();

            try {
                // apply() writes asynchronously, so the removal may not be on disk yet when this
                // returns.
                prefs.edit().remove(key).apply();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }

            return defValue;
        }
    }

    /**
     * Returns null on any failure, so callers must handle null. Renaming the file or changing the
     * key spec leaves previously stored values unreadable.
     */
    public static SharedPreferences createEncryptedPrefs(Context context) {
        try {
            // MasterKey accepts a custom spec only with the default alias, GCM, no padding and a
            // 256-bit key.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build();

            MasterKey.Builder builder = new MasterKey.Builder(context);
            builder = builder.setKeyGenParameterSpec(spec);
            MasterKey masterKey = builder.build();

            // Keys use deterministic AES256-SIV so that the same key name always encrypts to the
            // same stored name and lookups work. Values use AES256-GCM.
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    context,
                    "secret_shared_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return prefs;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static float getFloatSafe(SharedPreferences prefs, String key, float defValue) {
        try {
            return prefs.getFloat(key, defValue);
        } catch (Exception ex) {
            ex.printStackTrace();

            try {
                prefs.edit().remove(key).apply();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }

            return defValue;
        }
    }

    public static int getIntSafe(SharedPreferences prefs, String key, int defValue) {
        try {
            return prefs.getInt(key, defValue);
        } catch (Exception ex) {
            ex.printStackTrace();

            try {
                prefs.edit().remove(key).apply();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }

            return defValue;
        }
    }

    /**
     * Returns the value for the key, if it exists.  If an exception occurs, the key will be eliminated and the default value will be returned.
     * @param prefs Specified Preferences from which to retrieve the value
     * @param key The key to retrieve
     * @param defValue The default value to return
     * @return The value or default value, if value is not found for key
     */
    public static String getStringSafe(SharedPreferences prefs, String key, String defValue) {
        try {
            return prefs.getString(key, defValue);
        } catch (Exception ex) {
            ex.printStackTrace();

            // If the key can't be read, delete it.
            try {
                prefs.edit().remove(key).apply();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }

            return defValue;
        }
    }

    /**
     * Returns the JsonArray from cache (if available) or from secure shared preferences for the user's UIConfigs, if available
     * @param context App context should be provided if the operation might initialize the secure prefs
     * @return UIConfigs or null
     */
    public static JsonArray getUiConfigs(Context context) {
        try {
            if (uiConfigsCache != null) {
                return uiConfigsCache;
            }
            if (prefs == null) {
                prefs = createEncryptedPrefs(context);
            }
            // If the prefs could not be created, the null dereference lands in the catch. Any
            // failure returns null and leaves the cache empty, so the next call retries.
            uiConfigsCache = new JsonArray(prefs.getString("ui_configs", null));
            return uiConfigsCache;
        } catch (Exception ex) {
            AppLog.error("SharedPreferencesUtility", "Error in getting shared preferences:");
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Stores UIConfigs in secure shared prefs and, if the string is a valid JsonArray, in uiConfigsCache for use elsewhere. Does nothing unless both the string and a Context are provided.
     * @param uiConfigs JsonArray of UIConfigs in String format
     * @param context App context should be provided if the operation might initialize the secure prefs
     */
    public static void saveUiConfigs(String uiConfigs, Context context) {
        if (uiConfigs == null || context == null) {
            return;
        }

        if (prefs == null) {
            prefs = createEncryptedPrefs(context);
        }

        if (prefs != null) {
            // The raw string is stored even if it isn't a valid array.
            prefs.edit().putString("ui_configs", uiConfigs).apply();
        }

        try {
            // On a parse failure the previous cached value stays in place. getUiConfigs can then
            // return it even though the stored string has changed.
            uiConfigsCache = new JsonArray(uiConfigs);
            AppLog.debug("SharedPreferencesUtility", "Saved UIConfigs to cache and to encrypted shared preferences");
        } catch (Exception ex) {
            AppLog.error("SharedPreferencesUtility", "Cannot parse UIConfigs:");
            ex.printStackTrace();
        }
    }

}
