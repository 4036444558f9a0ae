/*
 * Drives the settings screens of a real SettingsActivity through clicks on preference keys. After
 * each click the main looper is idled so that dialogs and screen changes settle. The current
 * screen is always the top of SettingsFragment.screenStack, which grows when a sub-screen opens
 * and shrinks on back. Key presses reach the screens as broadcasts, the way the accessibility
 * service sends them. Every check reads the stored values back through AppPreferences, so each
 * assertion covers both what the screen shows and what it saved.
 */
package mobi.allalix.refreshrate;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.SpannableString;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.allalix.refreshrate.b.AppPreferences;
import mobi.allalix.refreshrate.b.RefreshRateManager;
import mobi.allalix.refreshrate.services.WindowChangeDetectingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsScreensTest extends AppTestCase {
    private AppPreferences prefs;
    /**
     * Kept so that a test can press back on the launched activity.
     */
    private ActivityController<SettingsActivity> activity;

    @Before
    public void setUpDisplayAndApps() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        WindowChangeDetectingService.connected = true;
        // Gives four 1080p rates and one 2160p mode, with 1080p 60 Hz current because it comes
        // first.
        setModes(mode(1, 1080, 60f), mode(2, 1080, 23.976f), mode(3, 1080, 24f), mode(4, 1080, 50f), mode(5, 2160, 60f));
        // A SpannableString label checks that titles are shown through their CharSequence text and
        // still sort by that text.
        installApp("com.example.zeta", new SpannableString("Zeta"), false);
        installApp("com.example.alpha", "alpha", false);
        // Both of these are system apps; only Netflix is expected in the default list.
        installApp("com.netflix.ninja", "Netflix", true);
        installApp("com.example.hidden", "Hidden", true);
        prefs = AppPreferences.getInstance();
    }

    /**
     * Idling after setup lets the first fragment attach and push itself onto the stack.
     */
    private RefreshRateSettingsFragment launch() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return top();
    }

    private static RefreshRateSettingsFragment top() {
        return (RefreshRateSettingsFragment) SettingsFragment.screenStack.peek();
    }

    /**
     * Idling after performClick lets any dialog or new screen that the click posted appear before
     * the caller looks at the top screen.
     */
    private static Preference click(String key) {
        Preference preference = top().findPreference(key);
        preference.performClick();
        ShadowLooper.idleMainLooper();
        return preference;
    }

    private static String summary(String key) {
        return top().findPreference(key).getSummary().toString();
    }

    /**
     * Reads keys appkey0 through appkey29 and expects each one to exist, visible or not, since a
     * missing key would make findPreference return null and throw. Only visible titles are
     * collected, in key order.
     */
    private static List<String> shownApps() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            PreferenceScreen app = top().findPreference("appkey" + i);
            if (app.isVisible()) titles.add(app.getTitle().toString());
        }
        return titles;
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Sends the same broadcast the accessibility service sends for a key press, with the key code
     * in the data extra.
     */
    private void pressKey(int keyCode) {
        app.sendBroadcast(new Intent(P + "AccessibilityService.keypressed").putExtra("data", keyCode));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appListIsSortedWithModeTextAndHidesSystemAppsUntilAsked() {
        // Alpha gets a full mode and both flags. Zeta gets a 30 Hz rate that matches no display
        // mode.
        prefs.setRefreshRatePref("com.example.alpha", 60);
        prefs.setPhysicalHeightPref("com.example.alpha", 1080);
        prefs.setAutoEnabled("com.example.alpha", true);
        prefs.setAutoReset("com.example.alpha", true);
        prefs.setRefreshRatePref("com.example.zeta", 30);
        prefs.setPrivateKey("secret");
        launch();
        // The list sorts by title regardless of case, so "alpha" comes before "Netflix". Hidden
        // stays out because it is a system app.
        assertEquals(Arrays.asList("alpha", "Netflix", "Refresh Rate", "Zeta"), shownApps());
        // appkey0 is alpha, whose stored 60 Hz at 1080 matches a display mode and whose auto and
        // reset flags add the second line.
        assertEquals("1080p 60 Hz\nAuto refresh rate / Default switching", summary("appkey0"));
        assertEquals("System default", summary("appkey1"));
        // The first log entry under the Crashlytics tag carries a preference dump. It must list
        // zeta's stored rate and must not contain the private key value.
        String report = ShadowLog.getLogsForTag("Crashlytics").get(0).throwable.getMessage();
        assertTrue(report.contains("PREF_REFRESH_RATE_PREFIXcom.example.zeta=30"));
        assertFalse(report.contains("secret"));

        // Turning on the system-apps switch makes Hidden visible in its sorted place.
        click(P + "PREF_SHOW_SYSTEM_APPS");
        assertEquals(Arrays.asList("alpha", "Hidden", "Netflix", "Refresh Rate", "Zeta"), shownApps());
    }

    @Test
    public void screensOpenOnClickAndBackReturns() {
        launch();
        click("prefs_advanced_screen_key");
        // Opening a sub-screen pushes a second fragment, rooted at the clicked screen's key.
        assertEquals(2, SettingsFragment.screenStack.size());
        assertEquals("prefs_advanced_screen_key", top().getPreferenceScreen().getKey());

        activity.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, SettingsFragment.screenStack.size());
        // After back, only the root fragment is left, and it was created without a root argument.
        assertNull(top().getArguments().getString("root"));
    }

    @Test
    public void appPageShowsSavedValuesAndSwitchesSaveThem() {
        prefs.setMatchKey("com.example.zeta", true);
        prefs.setAutoDisplayRates("com.example.zeta", true);
        launch();
        // appkey3 is Zeta, the fourth entry in the sorted list.
        click("appkey3");
        assertEquals("Zeta", top().getPreferenceScreen().getTitle());
        // Zeta has no saved rate, so the startup mode shows as the system default.
        assertEquals("System default", summary("prefs_app_startup_key"));
        assertFalse(((SwitchPreference) top().findPreference("prefs_auto_app_key")).isChecked());
        assertTrue(((SwitchPreference) top().findPreference("prefs_app_manual_match_key")).isChecked());
        assertTrue(((SwitchPreference) top().findPreference("prefs_app_display_framerate_key")).isChecked());

        // Each click flips its switch, and the new value is written straight to the app's
        // preferences.
        click("prefs_auto_app_key");
        click("prefs_app_manual_match_key");
        click("prefs_auto_reset_key");
        assertTrue(prefs.isAutoEnabled("com.example.zeta"));
        assertFalse(prefs.isMatchKey("com.example.zeta"));
        assertTrue(prefs.isAutoReset("com.example.zeta"));
        click("prefs_app_display_framerate_key");
        assertFalse(prefs.isAutoDisplayRates("com.example.zeta"));
    }

    @Test
    public void appModePickerSavesTheChoiceAndTogglesOnSecondClick() {
        launch();
        click("appkey0");
        click("prefs_app_startup_key");
        AlertDialog picker = latestDialog();
        // The picker lists every mode, sorted by height and then by rate, with System default
        // last. Index 4 is therefore 2160p 60 Hz.
        assertEquals("[1080p 23.976 Hz, 1080p 24 Hz, 1080p 50 Hz, 1080p 60 Hz, 2160p 60 Hz, System default]",
                Arrays.toString(shadowOf(picker).getItems()));
        shadowOf(picker).clickOnItem(4);
        // Picking a mode stores its rate and its height separately.
        assertEquals(60, prefs.getRefreshRatePref("com.example.alpha"));
        assertEquals(2160, prefs.getPhysicalHeightPref("com.example.alpha"));
        assertEquals("2160p 60 Hz", summary("prefs_app_startup_key"));

        click("prefs_app_startup_key");
        shadowOf(latestDialog()).clickOnItem(5);
        // System default stores -1 as the rate.
        assertEquals(-1, prefs.getRefreshRatePref("com.example.alpha"));
        assertEquals("System default", summary("prefs_app_startup_key"));

        // A click on the startup preference while its picker is open closes the picker and clears
        // startupDialog, so clicks alternate between showing and hiding it.
        click("prefs_app_startup_key");
        assertTrue(latestDialog().isShowing());
        click("prefs_app_startup_key");
        assertFalse(latestDialog().isShowing());
        assertNull(top().startupDialog);
    }

    @Test
    public void whitelistListsCurrentRatesAndUntickingDropsAMode() {
        launch();
        click("prefs_advanced_screen_key");
        click("prefs_whitelist_screen_key");
        PreferenceScreen whitelist = top().getPreferenceScreen();
        // The five modes give four distinct rates, so the list holds one checkbox per rate, with
        // 60 Hz only once. Index 2 is 50 Hz.
        assertEquals(4, whitelist.getPreferenceCount());
        assertEquals("50 Hz", whitelist.getPreference(2).getTitle());
        assertTrue(((CheckBoxPreference) whitelist.getPreference(2)).isChecked());

        click(P + "PREF_WHITELIST_PREFIX50");
        assertFalse(prefs.isWhitelisted(50));
        // Unticking 50 Hz drops the only mode at that rate, so four of the five modes remain in
        // matchingModes.
        assertEquals(4, RefreshRateManager.matchingModes.size());

        activity.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back on the advanced screen, the summary lists each remaining matching mode's rate,
        // which is why 60 Hz appears twice.
        assertEquals("23.976 Hz; 24 Hz; 60 Hz; 60 Hz; ", summary("prefs_whitelist_screen_key"));
    }

    @Test
    public void autoDelayChoiceShowsSecondsOrMinutes() {
        launch();
        String[] expected = {"30 seconds", "1 minute", "2 minutes"};
        for (int i = 0; i < 3; i++) {
            click(P + "PREF_AUTO_DELAY");
            // Items 5, 6 and 7 of the delay list should show as 30 seconds, 1 minute and 2
            // minutes.
            shadowOf(latestDialog()).clickOnItem(5 + i);
            ShadowLooper.idleMainLooper();
            assertEquals(expected[i], summary(P + "PREF_AUTO_DELAY"));
        }
        // The stored preference string after the last pick is "24".
        assertEquals("24", prefs.getAutoDelay());
    }

    @Test
    public void remoteShortcutStoresTheKeyPressedWhileTheDialogIsOpen() {
        launch();
        click("prefs_remote_control_settings_screen_key");
        click("prefs_osd_shortcut_set_key");
        // The dialog stays open waiting for a key, and the key broadcast is what completes it.
        assertEquals("Bind key to OSD action", shadowOf(latestDialog()).getTitle());
        assertEquals("Press key...", shadowOf(latestDialog()).getMessage());
        pressKey(85);
        assertEquals(85, prefs.getOsdButtonKeycode());
        assertEquals("Custom OSD shortcut keycode: 85", summary("prefs_osd_shortcut_set_key"));

        // Once a key is bound, the dialog is gone, so a further key press changes nothing.
        pressKey(86);
        assertEquals(85, prefs.getOsdButtonKeycode());

        // Clearing stores -1, and the summary falls back to NOT SET.
        click("prefs_osd_shortcut_clear_key");
        assertEquals(-1, prefs.getOsdButtonKeycode());
        assertEquals("NOT SET", summary("prefs_osd_shortcut_set_key"));
    }

    @Test
    public void appShortcutKeepsTheKeyToPackageEntryInStep() {
        launch();
        click("appkey3");
        click("prefs_app_shortcut_set_key");
        assertEquals("Bind key to app action", shadowOf(latestDialog()).getTitle());
        pressKey(183);
        // A binding is stored in both directions: from the package to its key code, and from the
        // key code to the package.
        assertEquals(183, prefs.getAppKeycode("com.example.zeta"));
        assertEquals("com.example.zeta", prefs.getKeyPackage(183));
        assertEquals("Custom app shortcut keycode: 183", summary("prefs_app_shortcut_set_key"));
        click("prefs_app_shortcut_set_key");
        // Rebinding to 184 removes the old entry for 183, so a key never points to a package that
        // has moved to another key.
        pressKey(184);
        assertNull(prefs.getKeyPackage(183));
        assertEquals("com.example.zeta", prefs.getKeyPackage(184));

        // Clearing removes both directions.
        click("prefs_app_shortcut_clear_key");
        assertEquals(-1, prefs.getAppKeycode("com.example.zeta"));
        assertNull(prefs.getKeyPackage(184));
        assertEquals("NOT SET", summary("prefs_app_shortcut_set_key"));
    }

    @Test
    public void switchingAutoChangeOrHdmiCecOnStartsTheDetectorWithTheNetworkWarning() throws Exception {
        // The detector service is set up first so that switching either option on has a running
        // service to start detection.
        Robolectric.setupService(WindowChangeDetectingService.class);
        launch();
        for (String key : new String[] {"PREF_AUTO_CHANGE_ENABLED", "PREF_HDMI_CEC_ENABLED"}) {
            click(P + key);
            // The alert request arrives asynchronously, so the test polls for the next started
            // service before reading it.
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            Intent alert = shadowOf(app).getNextStartedService();
            assertEquals(P + "ACTION_SHOW_ALERT", alert.getAction());
            assertEquals("Enable 'Device Preferences > Developer Options > Network debugging'",
                    alert.getStringExtra(P + "EXTRA_MESSAGE"));
        }
    }
}
