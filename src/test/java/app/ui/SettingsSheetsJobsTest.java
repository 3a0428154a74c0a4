/*
 * Exercises the screens reached from the More menu, logged in through CenterHarness with greetings
 * and a portal page on and every main section off. open taps a menu item through the popup's
 * listener and waits until the tagged fragment has its view. rule and subscriber read user 1001's
 * records from the server, so each change made on screen is checked where it lands. Server effects
 * are awaited by polling, with a failed read counted as "not yet", while local effects are
 * asserted right after LaunchApp.idle.
 */
package app.ui;

import static app.contactcenter.CenterHarness.api;
import static app.contactcenter.CenterHarness.await;
import static app.contactcenter.CenterHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.calls.CallForwardRule;
import app.calls.UserSession;
import app.contactcenter.CenterHarness;
import app.core.CoreManager;
import app.viewmodels.AnsweringRuleViewModel;

import com.yokonetworks.yokomobile.LaunchApp;
import com.yokonetworks.yokomobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screens the More tab opens for 1001@demo.example, against the REST stand-in: answering rules
 * (read, reorder, enable/disable), greetings (list, upload, use, play), my profile, settings and the
 * web page; plus the sim-ring line of a rule.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSheetsJobsTest {
    private LinphoneActivity main;

    @Before
    public void setUp() throws Exception {
        // The page URL carries {JWT_TOKEN} and COOKIE_NAME:COOKIE, which the portal test expects
        // to be filled in when the page loads.
        main = CenterHarness.launchLoggedIn("MOBILE_ANDROID_CALL_CENTER_ENABLED", "no", "MOBILE_ANDROID_SHOW_CONTACTS", "no",
                "MOBILE_ANDROID_SHOW_VOICEMAIL", "no", "MOBILE_ANDROID_CHAT_ENABLED", "no", "MOBILE_ANDROID_SHOW_CALLHISTORY", "no",
                "MOBILE_ANDROID_SHOW_GREETINGS", "yes", "MOBILE_ANDROID_IFRAME_NAME", "Portal",
                "MOBILE_ANDROID_IFRAME_URL", "https://localhost/page?t={JWT_TOKEN}&c=COOKIE_NAME:COOKIE");
    }

    /** Opens a screen of the More menu and returns its sheet once its view exists. */
    private Fragment open(int item, String tag) throws Exception {
        // The popup openMoreMenu shows is the latest one the shadow records, so its listener can
        // be driven directly.
        main.openMoreMenu();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(item));
        LaunchApp.idle();
        // Waits both for the tag to exist in the activity's manager and for its view, because
        // tests look up child views at once.
        await(tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Scans the answering rules for the given time_frame and fails when none matches.
     */
    private static JSONObject rule(String timeFrame) throws Exception {
        JSONArray rules = new JSONArray(api("object=answerrule&action=read&user=1001"));
        for (int i = 0; i < rules.length(); i++) {
            if (rules.getJSONObject(i).getString("time_frame").equals(timeFrame)) {
                return rules.getJSONObject(i);
            }
        }
        throw new AssertionError("no rule " + timeFrame);
    }

    private static JSONObject subscriber() throws Exception {
        return new JSONArray(api("object=subscriber&action=read&user=1001")).getJSONObject(0);
    }

    @Test
    public void answeringRulesAreReadInPriorityOrderAndANewOrderIsSaved() throws Exception {
        Fragment sheet = open(R.id.more_answering_rules, "AnsweringRuleFragment");
        RecyclerView list = sheet.getView().findViewById(R.id.answeringRuleDynamicListView);
        await("two rules", () -> list.getChildCount() == 2);
        List<String> before = texts(list);
        // Finds which rule the server ranks first (the lower priority number), so the test holds
        // whichever order is stored; the default rule's time frame is "*" but its row reads
        // "Default".
        String first = rule("*").getInt("priority") < rule("After Hours").getInt("priority") ? "Default" : "After Hours";
        assertTrue(before.indexOf(first) < before.indexOf(first.equals("Default") ? "After Hours" : "Default"));

        // A drag swaps the fragment's rules (the view model's list); the drop saves the order.
        ArrayList<CallForwardRule> rules = new ViewModelProvider(sheet).get(AnsweringRuleViewModel.class).getRules().getValue();
        // Swapping the view model's list in place and then calling refreshRules stands for a drag
        // followed by a drop.
        Collections.swap(rules, 0, 1);
        ((AnsweringRuleFragment) sheet).refreshRules();
        await("saved order", () -> {
            try {
                // After the save, the rule that was first must have priority 2; a display name of
                // "Default" is mapped back to the "*" time frame for the lookup.
                return rule(first.equals("Default") ? "*" : first).getInt("priority") == 2;
            } catch (Exception e) {
                return false;
            }
        });
        // The list is read back from the server, with the former first rule no longer at index 0.
        await("list read back", () -> texts(list).indexOf(first) > 0);
    }

    @Test
    public void aRuleSheetShowsItsActionsAndEnablesOrDisablesIt() throws Exception {
        Fragment sheet = open(R.id.more_answering_rules, "AnsweringRuleFragment");
        RecyclerView list = sheet.getView().findViewById(R.id.answeringRuleDynamicListView);
        await("rules", () -> list.getChildCount() == 2);
        // Saves the starting state, so the test works whether the rule begins enabled or disabled.
        boolean wasOn = rule("After Hours").getString("enable").equals("yes");
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("After Hours")) {
                list.getChildAt(i).findViewById(R.id.answeringRuleInfo).performClick();
            }
        }
        LaunchApp.idle();
        Fragment info = main.getSupportFragmentManager().findFragmentByTag("AnsweringRuleInfoFragment");
        View root = info.getView();
        assertTrue(texts(root).contains(main.getString(R.string.answering_rules_forward_always)));
        TextView status = root.findViewById(R.id.answering_rule_info_status_text);
        assertEquals(main.getString(wasOn ? R.string.active : R.string.disabled), status.getText().toString());

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        // The disable action flips the rule: the status text changes at once, while the server
        // copy is awaited below.
        toolbar.getMenu().performIdentifierAction(R.id.action_bar_disable, 0);
        LaunchApp.idle();
        assertEquals(main.getString(wasOn ? R.string.disabled : R.string.active), status.getText().toString());
        await("rule switched at the server", () -> {
            try {
                return rule("After Hours").getString("enable").equals(wasOn ? "no" : "yes");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aSimRingRuleListsTheDelayedDevicesByDelay() throws Exception {
        // A rule built in place rather than read. Its first entry lists own devices plus 1003 and
        // confirm_1004, each with delay=10.
        CallForwardRule rule = new CallForwardRule("Office", 1, false, true, true, false, false, false, false, false, false,
                new String[]{"<OwnDevices> 1003;delay=10 confirm_1004;delay=10", "", "", "", "", ""}, new String[7], false, main);
        Bundle args = new Bundle();
        args.putSerializable("answering_rule", rule);
        main.showAnsweringRuleInfo(args);
        LaunchApp.idle();
        View root = main.getSupportFragmentManager().findFragmentByTag("AnsweringRuleInfoFragment").getView();
        // Both delayed devices are grouped under one "After 10 seconds" line, and the confirm_
        // prefix is dropped from 1004.
        String line = main.getString(R.string.all_my_devices) + "\nAfter 10 seconds ring 1003, 1004";
        assertTrue(texts(root).toString(), texts(root).contains(line));
    }

    @Test
    public void greetingsAreListedUploadedAndOneIsUsed() throws Exception {
        GreetingsFragment sheet = (GreetingsFragment) open(R.id.more_greetings, "GreetingsFragment");
        ExpandableListView list = sheet.getView().findViewById(R.id.greetings_list_view);
        await("greetings", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() >= 2);
        // Both greetings at the server show, each with its name and duration.
        assertTrue(texts(list).containsAll(List.of("Main greeting", "0:08", "Out of office", "0:12")));

        // Use greeting 2 as the voicemail greeting.
        // A reply of the sheet's second greetings read collapses the list again; the user reopens it.
        await("actions row", () -> {
            // Expanding inside the poll repeats it after each collapse, until the actions row
            // exists.
            if (!list.isGroupExpanded(1)) {
                list.expandGroup(1);
            }
            return list.findViewById(R.id.greeting_select) != null;
        });
        // The expanded group is greeting 2, so its select button must set vmail_greeting to "2" at
        // the server and then mark group 1 as default in the adapter.
        list.findViewById(R.id.greeting_select).performClick();
        await("greeting 2 in use", () -> {
            try {
                return subscriber().optString("vmail_greeting").equals("2");
            } catch (Exception e) {
                return false;
            }
        });
        await("marked", () -> sheet.adapter.getGroups().get(1).isDefault());

        // Play greeting 2: its audio is downloaded from the server once.
        list.findViewById(R.id.greeting_play).performClick();
        java.io.File file = new java.io.File(main.getCacheDir(), "greeting-2.wav");
        // More than 44 bytes means the file holds audio beyond a bare WAV header.
        await("downloaded", () -> file.length() > 44);

        // Record and upload a new one. The host's microphone: silence at the real rate (8 kHz, 16 bit).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // At 8 kHz with 16-bit samples that is 16,000 bytes a second, or 16 bytes per
                    // millisecond, so a read of 3,200 bytes sleeps 200 ms just as real audio
                    // would. Returning the full size leaves the buffer unchanged and reports a
                    // complete read.
                    Thread.sleep(Math.max(1, sizeInBytes / 16));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        Toolbar toolbar = sheet.getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_bar_add, 0);
        LaunchApp.idle();
        Fragment add = main.getSupportFragmentManager().findFragmentByTag("AddGreetingFragment");
        View root = add.getView();
        ((EditText) root.findViewById(R.id.greeting_name)).setText("Holiday");
        // While recording, the sheet's timer reposts itself at once, so the main thread is not run
        // until the second tap stops it.
        root.findViewById(R.id.greetings_fab).performClick();
        assertEquals(main.getString(R.string.recording), ((TextView) root.findViewById(R.id.greeting_record_text)).getText().toString());
        // Real time passes here, so the recorder thread gets some audio before the second tap
        // stops it.
        Thread.sleep(300);
        root.findViewById(R.id.greetings_fab).performClick();
        LaunchApp.idle();
        // Stopping the recording shows the bottom bar that holds the save button.
        assertEquals(View.VISIBLE, root.findViewById(R.id.greeting_new_bottom_bar).getVisibility());
        root.findViewById(R.id.new_greeting_save_button).performClick();
        await("uploaded and listed", () -> texts(list).contains("Holiday"));
        // The upload is stored at index "3", after the two existing greetings, with the entered
        // name as its moh_script.
        assertEquals("Holiday", new JSONObject(api("object=audio&action=read&type=greeting&user=1001"))
                .getJSONObject("3").getString("moh_script"));
    }

    @Test
    public void theProfileSheetSendsTheChangedFields() throws Exception {
        Fragment sheet = open(R.id.more_profile, "EditUserProfileFragment");
        View root = sheet.getView();
        ((EditText) root.findViewById(R.id.user_profile_first_name_edit)).setText("Alicia");
        ((EditText) root.findViewById(R.id.user_profile_status_message_edit)).setText("In the office");
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_bar_submit, 0);
        LaunchApp.idle();
        // The session's first name changes as soon as the form is submitted, before the server
        // reply is awaited.
        assertEquals("Alicia", UserSession.getFirstName());
        await("saved", () -> {
            try {
                return subscriber().getString("first_name").equals("Alicia")
                        && subscriber().getString("message").equals("In the office");
            } catch (Exception e) {
                return false;
            }
        });
        // The sheet closes itself after saving.
        assertFalse(sheet.isAdded());
    }

    @Test
    public void settingsAreStoredAndApplied() throws Exception {
        Fragment sheet = open(R.id.more_settings, "PreferencesFragment");
        View root = sheet.getView();
        SwitchCompat vibration = root.findViewById(R.id.vibration_checkbox);
        boolean was = vibration.isChecked();
        vibration.performClick();
        // Whatever the starting value, a tap flips it and stores the new value under
        // vibration.enable; the stored default is passed as "was", so a missing key fails the
        // check.
        assertEquals(!was, PreferenceManager.getDefaultSharedPreferences(main).getBoolean("vibration.enable", was));

        root.findViewById(R.id.mic_gain_layout).performClick();
        LaunchApp.idle();
        androidx.appcompat.app.AlertDialog gain = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) gain.findViewById(R.id.mic_gain_seek_bar)).setProgress(12);
        // The seek bar's progress is applied directly in dB, so 12 gives a gain of 12 dB on the
        // core and the same value stored as mic_gain_db.
        assertEquals(12f, CoreManager.getCore().getMicGainDb(), 0.01);
        Context app = main.getApplicationContext();
        assertEquals(12f, app.getSharedPreferences(main.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE)
                .getFloat("mic_gain_db", 0), 0.01);
        gain.dismiss();

        root.findViewById(R.id.fragment_preferences_mobile_number_layout).performClick();
        LaunchApp.idle();
        AlertDialog number = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's own view is the text field.
        EditText input = (EditText) shadowOf(number).getView();
        input.setText("123");
        number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchApp.idle();
        // "123" is not stored, and the key stays absent; the full international number below is
        // then stored and shown as LinphoneActivity.mobileNumber.
        assertEquals(null, app.getSharedPreferences(main.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE)
                .getString("mobile number", null));
        root.findViewById(R.id.fragment_preferences_mobile_number_layout).performClick();
        LaunchApp.idle();
        number = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(number).getView()).setText("+15551234567");
        number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchApp.idle();
        assertEquals("+15551234567", app.getSharedPreferences(main.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE)
                .getString("mobile number", null));
        assertEquals(LinphoneActivity.mobileNumber,
                ((TextView) root.findViewById(R.id.fragment_preferences_mobile_number)).getText().toString());
    }

    @Test
    public void theMicGainIsAppliedAgainAfterARestart() throws Exception {
        open(R.id.more_settings, "PreferencesFragment").getView().findViewById(R.id.mic_gain_layout).performClick();
        LaunchApp.idle();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.mic_gain_seek_bar)).setProgress(18);
        LaunchApp.closeAll();
        CoreManager.destroy();
        LaunchApp.launchLauncher();
        // After all screens close and the core is rebuilt, the stored 18 dB is applied again to
        // the new core.
        assertEquals(18f, CoreManager.getCore().getMicGainDb(), 0.01);
    }

    @Test
    public void theWebPageLoadsWithAFreshTokenAndCookie() throws Exception {
        Fragment sheet = open(R.id.more_portal, "IFrameFragment");
        WebView web = sheet.getView().findViewById(R.id.web_view);
        await("page loaded", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The token placeholder becomes three dot-separated parts of word characters or hyphens,
        // and the cookie part becomes ns_session followed by a hex value.
        assertTrue(url, url.matches("https://localhost/page\\?t=[\\w-]+\\.[\\w-]+\\.[\\w-]+&c=ns_session:[0-9a-f]+"));
        // The toolbar title comes from MOBILE_ANDROID_IFRAME_NAME.
        assertEquals("Portal", ((Toolbar) sheet.getView().findViewById(R.id.toolbar)).getTitle().toString());
    }
}
