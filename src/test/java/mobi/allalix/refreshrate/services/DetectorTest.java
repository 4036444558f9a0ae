/*
 * Checks frame-rate detection against log lines served by an AdbDaemon on port 5555. Each test
 * brings the Zeta app's main activity to the front through an accessibility event, writes log
 * lines, and waits for the service's public fields (stableFrames, reportedHeight, lastReportedFps)
 * to reflect them. Mode requests are read as described start intents, and they are gathered into
 * one list across the test so that counts add up over time. After each test the service is
 * destroyed and the daemon closed.
 */
package mobi.allalix.refreshrate.services;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adbd.AdbDaemon;
import mobi.allalix.refreshrate.AppTestCase;
import mobi.allalix.refreshrate.a.LogcatController;
import mobi.allalix.refreshrate.b.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DetectorTest extends AppTestCase {
    private static final String APP = "com.example.zeta";
    /**
     * Started-service intents are consumed as they are read, so the descriptions are collected
     * here and counted cumulatively.
     */
    private final List<String> requests = new ArrayList<>();
    private AppPreferences prefs;
    private WindowChangeDetectingService service;
    private AdbDaemon daemon;

    @Before
    public void setUpAppInFront() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The only 23.976 Hz rate exists at both 1080p and 2160p, so the requested height decides
        // which mode is meant.
        setModes(mode(1, 1080, 60f), mode(2, 1080, 23.976f), mode(3, 2160, 23.976f));
        installApp(APP, "Zeta", false);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(APP, APP + ".Main"));
        prefs = AppPreferences.getInstance();
        // Auto switching is on for Zeta in every test.
        prefs.setAutoEnabled(APP, true);
        service = Robolectric.setupService(WindowChangeDetectingService.class);
    }

    @After
    public void stopDetectorAndDaemon() throws Exception {
        service.onDestroy();
        if (daemon != null) daemon.close();
    }

    private void appComesToFront() throws Exception {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(APP);
        event.setClassName(APP + ".Main");
        service.onAccessibilityEvent(event);
        // With a daemon present, the method waits up to 10000 for the detector's log stream before
        // returning, so lines logged afterwards are read.
        if (daemon != null) daemon.awaitLogStream(10000);
    }

    private int requested(String description) {
        // Drains every started service into requests before counting, so each call sees all
        // requests since the test began.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            requests.add(ServicesTest.describe(intent));
        }
        return Collections.frequency(requests, description);
    }

    /**
     * Reads the static detector and its private task by reflection. The method returns true once
     * that AsyncTask has reached FINISHED.
     */
    private static boolean detectorFinished() throws Exception {
        Field detector = WindowChangeDetectingService.class.getDeclaredField("detector");
        Field task = LogcatController.class.getDeclaredField("task");
        detector.setAccessible(true);
        task.setAccessible(true);
        return ((AsyncTask<?, ?, ?>) task.get(detector.get(null))).getStatus() == AsyncTask.Status.FINISHED;
    }

    @Test
    public void frameRatesSwitchTheModeAfterTheDelayAtTheReportedHeight() throws Exception {
        // The delay is set to "2" and resolution switching is enabled, so the request should carry
        // the height reported in the log.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(P + "PREF_AUTO_DELAY", "2").putBoolean(P + "PREF_AUTO_RESOLUTION_ENABLED", true).commit();
        prefs.setAutoDisplayRates(APP, true);
        daemon = new AdbDaemon(5555);
        // The line logged before the app comes to front must not produce a request, as the final
        // 50.0 check shows.
        daemon.log("FrameRate(for last 120 frames) = 50.000 (cleared before the detector reads)");
        appComesToFront();

        // stableFrames is forced to 5 so that the test can see the BlockType line reset it to 0.
        service.stableFrames = 5;
        daemon.log("NvMMLiteOpen : Block : BlockType = 261");
        waitFor(() -> service.stableFrames == 0);
        daemon.log("Display Resolution (3840x2160)");
        waitFor(() -> service.reportedHeight == 2160);
        daemon.log("unrelated line");
        // Two 23.976 readings show a toast with that rate but send no request yet. The third
        // reading sends a request at the reported height of 2160.
        daemon.log("FrameRate(for last 120 frames) = 23.976\nFrameRate(for last 120 frames) = 23.976");
        waitFor(() -> service.stableFrames == 2);
        assertEquals(0, requested("ACTION_AUTO_CHANGE_REFRESH 23.976 -9 2160"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("23.976", ShadowToast.getTextOfLatestToast());

        daemon.log("FrameRate(for last 120 frames) = 23.976");
        waitFor(() -> requested("ACTION_AUTO_CHANGE_REFRESH 23.976 -9 2160") == 1);
        assertEquals(0, requested("ACTION_AUTO_CHANGE_REFRESH 50.0 -9 2160"));

        service.onDestroy();
        // Destroying the service must also close its connection to the daemon.
        waitFor(() -> daemon.connections() == 0);
    }

    @Test
    public void matchKeyAppRecordsTheRateAndFrameStatusAndKeysAct() throws Exception {
        prefs.setMatchKey(APP, true);
        prefs.setAutoReset(APP, true);
        prefs.setRefreshRatePref(APP, 60);
        prefs.setPhysicalHeightPref(APP, 1080);
        prefs.setOsdButtonKeycode(184);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(P + "PREF_HDMI_CEC_ENABLED", true).commit();
        daemon = new AdbDaemon(5555);
        appComesToFront();
        // For a match-key app, coming to front requests the saved 60 Hz at 1080 immediately.
        assertEquals(1, requested("ACTION_AUTO_CHANGE_REFRESH 60.0 -9 1080"));

        daemon.log("FrameRate = 24");
        // A reading of 24 is recorded as 23.976 but sends no request for a match-key app.
        waitFor(() -> service.lastReportedFps == 23.976f);
        assertEquals(0, requested("ACTION_AUTO_CHANGE_REFRESH 23.976 -9 1080"));
        daemon.log("NVMEDIAFrameStatusReporting");
        // The frame-status line leads to the saved mode being requested a second time.
        waitFor(() -> requested("ACTION_AUTO_CHANGE_REFRESH 60.0 -9 1080") == 2);

        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 184));
        daemon.log("handleComboKeys keyAction keycode: 184, action: 1");
        daemon.log("handleComboKeys keyAction keycode: 184, action: 1");
        daemon.log("FrameRate = 30");
        // Waiting until the 30 reading shows as 29.97 lets the earlier key-action lines be read
        // before the OSD requests are counted. The key event and the logged key actions together
        // give two OSD requests.
        waitFor(() -> service.lastReportedFps == 29.97f);
        assertEquals(2, requested("ACTION_SHOW_OSD -9.0 -9 -9"));
    }

    @Test
    public void detectorStartedByAWindowChangeShowsNoAlertWithoutNetworkDebugging() throws Exception {
        appComesToFront();
        // Without a daemon, the detector task runs to FINISHED, and no network-debugging alert may
        // be requested.
        waitFor(DetectorTest::detectorFinished);
        assertEquals(0, requested("ACTION_SHOW_ALERT -9.0 -9 -9"));
    }

    @Test
    public void keyPairIsMadeOnceAndKeptInThePreferences() throws Exception {
        String publicKey = prefs.getPublicKey();
        String privateKey = prefs.getPrivateKey();
        // Building a LogcatController must leave the stored key pair unchanged, because the keys
        // already exist in the preferences.
        new LogcatController(null);
        assertEquals(publicKey, prefs.getPublicKey());
        assertEquals(privateKey, prefs.getPrivateKey());
        assertFalse(publicKey.isEmpty());
    }
}
