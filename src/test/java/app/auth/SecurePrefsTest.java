/*
 * Checks two rules. Encrypted prefs must return a stored value through a second
 * createEncryptedPrefs call while keeping neither key nor value readable in the backing
 * "secret_shared_prefs" file. getStringSafe must delete a value of the wrong type and return the
 * default.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreProvider;

/** Encrypted preferences over the keystore stand-in, and the "unreadable value" rule. */
@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {

    private Context context;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storesAndReadsAValueEncrypted() {
        SharedPreferences prefs = SecurePrefs.createEncryptedPrefs(context);
        assertNotNull(prefs);
        prefs.edit().putString("accesstoken", "token-1").commit();

        // A second createEncryptedPrefs call must read back the value stored through the first.
        SharedPreferences reopened = SecurePrefs.createEncryptedPrefs(context);
        assertEquals("token-1", SecurePrefs.getStringSafe(reopened, "accesstoken", null));
        // The file on disk holds neither the plain key nor the plain value.
        SharedPreferences raw = context.getSharedPreferences("secret_shared_prefs", Context.MODE_PRIVATE);
        assertFalse(raw.getAll().containsKey("accesstoken"));
        assertFalse(raw.getAll().containsValue("token-1"));
    }

    @Test
    public void valueOfAnotherTypeIsDeletedAndTheDefaultReturned() {
        // A plain preferences file is used, so this rule is tested apart from encryption.
        SharedPreferences prefs = context.getSharedPreferences("plain", Context.MODE_PRIVATE);
        prefs.edit().putInt("username", 5).commit();

        // An int stored where a string is read gives the default, and the next check shows the
        // entry was removed.
        assertEquals("none", SecurePrefs.getStringSafe(prefs, "username", "none"));
        assertFalse(prefs.contains("username"));
    }
}
