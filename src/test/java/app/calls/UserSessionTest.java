/*
 * Checks how UserSession reads the UI config stored through SecurePrefs. It covers truthy words
 * and defaults, the allowed values of one setting, the call-center rule that combines a flag with
 * the user scope, and the codec order the UI-config step applies to a running core. Each test
 * writes a JSON array of name/value objects with uiConfigs, then calls UserSession's static
 * readers with the Robolectric application context. setUp gives every test a fresh shared session,
 * so scope and server values set by one test never reach the next.
 */
package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.auth.SecurePrefs;
import app.call.CallFixture;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.linphone.core.PayloadType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreProvider;

/** The uiconfig rules the tabs, chat and call center rest on. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    private Context context;

    @Before
    public void setUp() {
        // The keystore provider goes in before anything else, because every test writes through
        // SecurePrefs via uiConfigs.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        // The scope and srvRecord assignments below go through this static field, so replacing it
        // drops whatever an earlier test set.
        UserSession.instance = new UserSession();
    }

    /**
     * Takes alternating names and values; an odd count reads past the end at nameValue[i + 1]. For
     * example, ("A","1","B","2") gives
     * [{"config_name":"A","config_value":"1"},{"config_name":"B","config_value":"2"}].
     */
    private void uiConfigs(String... nameValue) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < nameValue.length; i += 2) {
            // The comma is written before every object except the first, so the array never has a
            // leading or trailing comma.
            json.append(i == 0 ? "" : ",").append("{\"config_name\":\"").append(nameValue[i])
                    .append("\",\"config_value\":\"").append(nameValue[i + 1]).append("\"}");
        }
        SecurePrefs.saveUiConfigs(json.append("]").toString(), context);
    }

    @Test
    public void flagsReadTruthyWordsAndFallBackToTheDefault() {
        // "no" reads as off, while "On" and "1" both read as on, so more than one word and more
        // than one letter case count as true.
        uiConfigs("MOBILE_ANDROID_SHOW_CONTACTS", "no", "MOBILE_ANDROID_CHAT_ENABLED", "On",
                "MOBILE_ANDROID_CALL_QUEUE_GRANULAR_LOGIN", "1");

        assertFalse(UserSession.showContacts(context));
        assertTrue(UserSession.isChatEnabled(context));
        assertTrue(UserSession.isGranularLogin(context));
        assertTrue(UserSession.showVoicemail(context)); // absent: default true
    }

    @Test
    public void legacyWindowBehaviourOutsideItsValuesIsForceReset() {
        uiConfigs("PORTAL_LEGACY_WINDOW_BEHAVIOR", "sometimes");
        // An unknown value comes back as "force_reset" even though the caller's default is null,
        // whereas a known value such as "warn" comes back as stored.
        assertEquals("force_reset", UserSession.getUiConfigValue("PORTAL_LEGACY_WINDOW_BEHAVIOR", null, context));

        uiConfigs("PORTAL_LEGACY_WINDOW_BEHAVIOR", "warn");
        assertEquals("warn", UserSession.getUiConfigValue("PORTAL_LEGACY_WINDOW_BEHAVIOR", null, context));
    }

    @Test
    public void callCenterNeedsTheFlagAndAnAgentScopeOrTheAgentSetting() {
        // The agent scope together with the enabled flag is enough; a basic scope also needs
        // MOBILE_SHOW_CALL_CENTER_AGENT, and with the main flag "no" neither scope nor agent
        // setting turns it on.
        UserSession.instance.userScope = "Call Center Agent";
        uiConfigs("MOBILE_ANDROID_CALL_CENTER_ENABLED", "yes");
        assertTrue(UserSession.isCallCenterEnabled(context));

        UserSession.instance.userScope = "Basic User";
        assertFalse(UserSession.isCallCenterEnabled(context));

        uiConfigs("MOBILE_ANDROID_CALL_CENTER_ENABLED", "yes", "MOBILE_SHOW_CALL_CENTER_AGENT", "yes");
        assertTrue(UserSession.isCallCenterEnabled(context));

        uiConfigs("MOBILE_ANDROID_CALL_CENTER_ENABLED", "no", "MOBILE_SHOW_CALL_CENTER_AGENT", "yes");
        assertFalse(UserSession.isCallCenterEnabled(context));
    }

    @Test
    public void theUiConfigReplyPutsTheDefaultCodecsInPreferenceOrder() throws Exception {
        CallFixture fixture = new CallFixture();
        Core core = fixture.start();
        PayloadType[] stock = core.getAudioPayloadTypes(); // opus, G722, PCMU, PCMA, G729 (off)
        // Leaves the core with G729 (off), PCMU and opus in that order, so the call below visibly
        // has to reorder them and turn G729 on.
        core.setAudioPayloadTypes(new PayloadType[] {stock[4], stock[2], stock[0]});
        UserSession.instance.srvRecord = "localhost"; // what the licence reply holds
        // applyUiConfig is private, so the test reaches it by reflection; the empty array "[]"
        // carries no config values, so the codec handling runs with nothing overridden.
        Method applyUiConfig = UserSession.class.getDeclaredMethod("applyUiConfig", String.class, boolean.class, Context.class);
        applyUiConfig.setAccessible(true);
        applyUiConfig.invoke(UserSession.instance, "[]", true, context);

        PayloadType[] codecs = core.getAudioPayloadTypes();
        // Starting from G729, PCMU, opus, the call leaves opus, PCMU, G729 first, with G729 now
        // enabled.
        assertEquals("opus PCMU G729", codecs[0].getMimeType() + " " + codecs[1].getMimeType() + " " + codecs[2].getMimeType());
        assertTrue(codecs[2].enabled());
        fixture.stop();
    }
}
