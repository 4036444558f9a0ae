/*
 * Exercises the two services directly. WindowChangeDetectingService turns window changes and
 * remote keys into start intents for RefreshRateChangeService. RefreshRateChangeService is driven
 * by passing those intents to onStartCommand, and it applies modes through a plain overlay view
 * whose layout parameters name the preferred display mode. Tests read requests as compact strings
 * from describe, and read applied modes from the overlay views in the shadow window manager. The
 * display has five modes, with 1080p 60 Hz (mode 1) current.
 */
package mobi.allalix.refreshrate.services;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.allalix.refreshrate.AppTestCase;
import mobi.allalix.refreshrate.b.AppPreferences;
import mobi.allalix.refreshrate.b.RefreshRateManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the recording shadow so that volume keys can be checked.
 */
@Config(shadows = ServicesTest.RecordingAudioManager.class)
public class ServicesTest extends AppTestCase {
    private AppPreferences prefs;

    /** Records volume adjustments, which Robolectric's AudioManager does not keep. */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        /**
         * Static, so it is cleared before each test.
         */
        static final List<Integer> adjustments = new ArrayList<>();

        @Implementation
        protected void adjustVolume(int direction, int flags) {
            adjustments.add(direction);
        }
    }

    @Before
    public void setUpDisplay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        setModes(mode(1, 1080, 60f), mode(2, 1080, 23.976f), mode(3, 1080, 24f), mode(4, 1080, 50f), mode(5, 2160, 60f));
        prefs = AppPreferences.getInstance();
        // currentPackage is static, so each test starts with no app recorded.
        WindowChangeDetectingService.currentPackage = null;
        RecordingAudioManager.adjustments.clear();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Strips the prefix and writes -9 for any missing extra, for example
     * "ACTION_AUTO_CHANGE_REFRESH 50.0 -9 1080". The float extra always prints with a decimal
     * point.
     */
    static String describe(Intent intent) {
        return intent.getAction().replace(P, "") + " " + intent.getFloatExtra(P + "EXTRA_FPS", -9)
                + " " + intent.getIntExtra(P + "EXTRA_REFRESH_RATE", -9)
                + " " + intent.getIntExtra(P + "EXTRA_PHYSICAL_HEIGHT", -9);
    }

    /** The mode-request overlays: plain views, where dialogs are decor views. */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // An exact class match keeps only plain View instances and skips subclasses such as
            // dialog decor views.
            if (view.getClass() == View.class) overlays.add(view);
        }
        return overlays;
    }

    private static int requestedMode(View overlay) {
        return ((WindowManager.LayoutParams) overlay.getLayoutParams()).preferredDisplayModeId;
    }

    /**
     * The shadow context only records started-service intents, so each intent is passed to
     * onStartCommand by hand and the looper is idled so the result shows.
     */
    private static void deliver(RefreshRateChangeService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private static AccessibilityEvent windowOf(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    private static void press(WindowChangeDetectingService service, int keyCode) {
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void windowChangeRequestsTheAppsSavedModeAndKeepsAManualMode() {
        installApp("com.example.zeta", "Zeta", false);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.zeta", "com.example.zeta.Main"));
        prefs.setRefreshRatePref("com.example.zeta", 50);
        prefs.setPhysicalHeightPref("com.example.zeta", 1080);
        WindowChangeDetectingService service = Robolectric.setupService(WindowChangeDetectingService.class);

        // Neither a non-main activity of the app nor a system UI window may cause a request.
        service.onAccessibilityEvent(windowOf("com.example.zeta", "com.example.zeta.Popup"));
        service.onAccessibilityEvent(windowOf("com.android.systemui", "com.android.systemui.Main"));
        assertNull(nextStarted());

        service.onAccessibilityEvent(windowOf("com.example.zeta", "com.example.zeta.Main"));
        assertEquals("ACTION_AUTO_CHANGE_REFRESH 50.0 -9 1080", describe(nextStarted()));
        assertEquals("com.example.zeta", WindowChangeDetectingService.currentPackage);

        // While a manual override is on, even the app's main window leaves the mode alone.
        RefreshRateManager.manualOverride = true;
        service.onAccessibilityEvent(windowOf("com.example.zeta", "com.example.zeta.Main"));
        assertNull(nextStarted());
    }

    @Test
    public void remoteKeysRunTheirBoundActions() throws Exception {
        installApp("com.example.zeta", "Zeta", false);
        ComponentName main = new ComponentName("com.example.zeta", "com.example.zeta.Main");
        ComponentName search = new ComponentName("com.example.zeta", "com.example.zeta.Search");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // Search is a second activity with its own label, so the key must open the leanback
        // launcher activity and not simply any activity of the package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(search).nonLocalizedLabel = "A search";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(search, new IntentFilter(Intent.ACTION_SEARCH));
        prefs.setKeyPackage(183, "com.example.zeta");
        prefs.setOsdButtonKeycode(184);
        prefs.setHomeButtonKeycode(185);
        prefs.setRecentsButtonKeycode(186);
        prefs.setHomeVolUpKeycode(24);
        prefs.setHomeVolDownKeycode(25);
        prefs.setMatchButtonKeycode(187);
        WindowChangeDetectingService service = Robolectric.setupService(WindowChangeDetectingService.class);

        press(service, 183);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        press(service, 184);
        assertEquals(P + "ACTION_SHOW_OSD", nextStarted().getAction());
        press(service, 185);
        press(service, 186);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());
        press(service, 24);
        press(service, 25);
        assertEquals(Arrays.asList(AudioManager.ADJUST_RAISE, AudioManager.ADJUST_LOWER), RecordingAudioManager.adjustments);

        press(service, 187);
        // With no current app, the match key asks for fps 0 and height -1. Once currentPackage and
        // the last fps and height are set, it asks for those values.
        assertEquals("ACTION_AUTO_CHANGE_REFRESH 0.0 -9 -1", describe(nextStarted()));
        WindowChangeDetectingService.currentPackage = "com.example.zeta";
        service.lastReportedFps = 23.976f;
        service.lastHeight = 2160;
        press(service, 187);
        assertEquals("ACTION_AUTO_CHANGE_REFRESH 23.976 -9 2160", describe(nextStarted()));

        // Each of the eight presses of a bound key sent one broadcast, and the eighth carries 187.
        // DPAD_CENTER and BACK add none.
        assertEquals(8, shadowOf(app).getBroadcastIntents().size());
        assertEquals(187, shadowOf(app).getBroadcastIntents().get(7).getIntExtra("data", 0));
        press(service, KeyEvent.KEYCODE_DPAD_CENTER);
        press(service, KeyEvent.KEYCODE_BACK);
        assertEquals(8, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void numericButtonsResetOrPickTheNthModeOfTheCurrentResolution() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(P + "PREF_NUMERIC_BUTTONS_ENABLED", true).commit();
        WindowChangeDetectingService service = Robolectric.setupService(WindowChangeDetectingService.class);

        // Key 3 picks the third 1080p rate in ascending order (23.976, 24, 50, 60), which is 50,
        // and turns manual override on.
        press(service, KeyEvent.KEYCODE_3);
        assertEquals("ACTION_CHANGE_REFRESH -9.0 50 1080", describe(nextStarted()));
        assertTrue(RefreshRateManager.manualOverride);
        // Key 0 requests -1 for both rate and height and turns the override off.
        press(service, KeyEvent.KEYCODE_0);
        assertEquals("ACTION_CHANGE_REFRESH -9.0 -1 -1", describe(nextStarted()));
        assertFalse(RefreshRateManager.manualOverride);
        // Only four rates exist at 1080p, so key 5 requests nothing.
        press(service, KeyEvent.KEYCODE_5);
        assertNull(nextStarted());
    }

    @Test
    public void changeRefreshAppliesTheExactModeThroughOneOverlayAndResetsWithoutAMatch() {
        RefreshRateChangeService service = Robolectric.setupService(RefreshRateChangeService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service runs in the foreground with a notification on this channel.
        assertEquals(P + "channel_001", notification.getChannelId());

        RefreshRateChangeService.changeRefresh(app, 50, 1080);
        deliver(service, nextStarted());
        assertEquals(1, overlays().size());
        // 50 Hz at 1080 matches mode 4 exactly.
        assertEquals(4, requestedMode(overlays().get(0)));

        RefreshRateChangeService.changeRefresh(app, 60, 2160);
        deliver(service, nextStarted());
        // A new request replaces the overlay instead of adding a second one.
        assertEquals(1, overlays().size());
        assertEquals(5, requestedMode(overlays().get(0)));

        RefreshRateChangeService.changeRefresh(app, 30, 1080);
        deliver(service, nextStarted());
        // No mode has 30 Hz at 1080, so the overlay is removed and the service stops itself.
        assertEquals(0, overlays().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void autoChangePicksExactThenRoundedMultiplesOfTheFrameRate() {
        RefreshRateChangeService service = Robolectric.setupService(RefreshRateChangeService.class);

        RefreshRateChangeService.autoChangeRefresh(app, 23.976f, 1080);
        deliver(service, nextStarted());
        // 23.976 matches mode 2 exactly.
        assertEquals(2, requestedMode(overlays().get(0)));

        RefreshRateChangeService.autoChangeRefresh(app, 12.5f, 720);
        deliver(service, nextStarted());
        // No mode exists at 720, and 12.5 × 4 = 50, so mode 4 (1080p 50 Hz) is chosen.
        assertEquals(4, requestedMode(overlays().get(0)));

        RefreshRateChangeService.autoChangeRefresh(app, 29.97f, 2160);
        deliver(service, nextStarted());
        // The only 2160p mode is 60 Hz, and 29.97 × 2 = 59.94 rounds to 60, so mode 5 is chosen.
        assertEquals(5, requestedMode(overlays().get(0)));
    }

    @Test
    public void autoChangeLeavesTheDisplayAloneWhenItShowsThatModeAlreadyOrNoRateIsWhitelisted() {
        RefreshRateChangeService service = Robolectric.setupService(RefreshRateChangeService.class);
        RefreshRateChangeService.autoChangeRefresh(app, 30f, 1080);
        deliver(service, nextStarted());
        // The current mode, 1080p 60 Hz, is already a multiple of 30 (2 × 30), so no overlay is
        // added.
        assertEquals(0, overlays().size());

        for (int hz : new int[] {23, 24, 50, 60}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(P + "PREF_WHITELIST_PREFIX" + hz, false).commit();
        }
        // Every whitelist key is turned off and a RefreshRateManager is built again, after which a
        // 24 fps request adds no overlay.
        new RefreshRateManager(app);
        RefreshRateChangeService.autoChangeRefresh(app, 24f, 1080);
        deliver(service, nextStarted());
        assertEquals(0, overlays().size());
    }

    @Test
    public void osdPickerTogglesAppliesAModeAndSystemDefaultRemovesTheOverlay() {
        RefreshRateChangeService service = Robolectric.setupService(RefreshRateChangeService.class);
        RefreshRateChangeService.showOsd(app);
        deliver(service, nextStarted());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The OSD lists only the rates of the current 1080p resolution, with System default last.
        // Index 2 is 50 Hz.
        assertEquals("[23.976 Hz, 24 Hz, 50 Hz, 60 Hz, System default]", Arrays.toString(shadowOf(picker).getItems()));
        shadowOf(picker).clickOnItem(2);
        // Picking from the OSD counts as a manual choice and applies mode 4.
        assertTrue(RefreshRateManager.manualOverride);
        assertEquals(4, requestedMode(overlays().get(0)));

        RefreshRateChangeService.showOsd(app);
        deliver(service, nextStarted());
        assertTrue(service.osdDialog.isShowing());
        // A second showOsd while the picker is open dismisses it and clears osdDialog.
        RefreshRateChangeService.showOsd(app);
        deliver(service, nextStarted());
        assertNull(service.osdDialog);

        RefreshRateChangeService.showOsd(app);
        deliver(service, nextStarted());
        // Index 4 is System default. It clears manual override and removes the overlay.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ShadowLooper.idleMainLooper();
        assertFalse(RefreshRateManager.manualOverride);
        assertEquals(0, overlays().size());
    }

    @Test
    public void alertShowsItsTitleAndMessage() {
        RefreshRateChangeService service = Robolectric.setupService(RefreshRateChangeService.class);
        // The message comes first in the arguments and the title second.
        RefreshRateChangeService.showAlert(app, "Some message", "Some title");
        deliver(service, nextStarted());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Some title", shadowOf(alert).getTitle());
        assertEquals("Some message", shadowOf(alert).getMessage());
    }
}
