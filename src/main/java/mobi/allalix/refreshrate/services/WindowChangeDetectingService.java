/*
 * Watches foreground window changes and key presses as an accessibility service. When another
 * app's activity comes to the front, it requests that app's saved rate and height from
 * RefreshRateChangeService and clears any manual override. When detection features are on, it also
 * starts the shared LogcatController, whose callbacks go to a DetectorEventHandler that reads and
 * writes this service's package-private counters and heights. Key presses, whether from onKeyEvent
 * or relayed by the detector, go through handleKeyEvent, which maps configured keys to app
 * launches, the mode picker, global actions, volume, a manual match or numeric mode choice.
 * onCreate must run before events arrive, as it builds the preferences, the mode manager and the
 * detector.
 */
package mobi.allalix.refreshrate.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobi.allalix.refreshrate.a.LogcatController;
import mobi.allalix.refreshrate.b.AppPreferences;
import mobi.allalix.refreshrate.b.RefreshRateManager;

public class WindowChangeDetectingService extends AccessibilityService {
    public static boolean connected = false;
    /**
     * This is the package of the last activity handled in onAccessibilityEvent, and null until
     * then. DetectorEventHandler looks up per-app settings with it.
     */
    public static String currentPackage;
    RefreshRateManager modeManager;
    AppPreferences prefs;
    Context context;
    private AudioManager audioManager;
    /**
     * A key's index in this list picks the same-resolution mode at that index, so KEYCODE_3 (index
     * 2) picks the third mode.
     */
    private ArrayList<Integer> keyCodes = new ArrayList<>(
            Arrays.asList(
                    KeyEvent.KEYCODE_1,
                    KeyEvent.KEYCODE_2,
                    KeyEvent.KEYCODE_3,
                    KeyEvent.KEYCODE_4,
                    KeyEvent.KEYCODE_5,
                    KeyEvent.KEYCODE_6,
                    KeyEvent.KEYCODE_7,
                    KeyEvent.KEYCODE_8,
                    KeyEvent.KEYCODE_9
            ));
    boolean ignoreNextKey = false;

    /**
     * The detector is static so startDetector can reach it; it stays null if construction in
     * onCreate throws.
     */
    private static LogcatController detector;

    /**
     * This counts onRefreshRate calls since the last onDisplayOpened and is compared with the auto
     * delay setting.
     */
    int stableFrames = 0;
    boolean pendingModeChange = false;
    float lastFps = 0;
    /**
     * This is the height from onPhysicalHeight, and -1 when none has arrived since onFrameStatus.
     */
    int reportedHeight = -1;
    /**
     * This is the height last sent by automatic or match switching; comparing it with the current
     * mode sets pendingModeChange.
     */
    int appliedHeight = -1;
    float lastReportedFps = 0;
    int lastHeight = -1;

    /**
     * The flag is true only for starts made through startDetector, and onError then shows the
     * network-debugging alert.
     */
    static boolean networkWarningPending = false;

    public WindowChangeDetectingService() {
    }

    final void handleKeyEvent(int keyCode, int action) {
        // Only key-up is acted on, so each press triggers once.
        if (action != KeyEvent.ACTION_UP) return;
        // Every key-up except centre and back is broadcast within this package, before any mapping
        // below.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_BACK) {
            try {
                final Intent intent = new Intent();
                intent.setAction("mobi.allalix.refreshrate.AccessibilityService.keypressed");
                intent.setPackage(getPackageName());
                intent.putExtra("data", keyCode);
                sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A key bound to a package launches that package's first MAIN activity, sorted by display
        // name, and skips every other mapping, even when no activity is found.
        if (prefs.getKeyPackage(keyCode) != null) {
            String keyPackage = prefs.getKeyPackage(keyCode);
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.setPackage(keyPackage);
            PackageManager pm = getPackageManager();
            List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
            Collections.sort(
                    appList,
                    new ResolveInfo.DisplayNameComparator(pm)
            );
            if (appList.size() > 0) {
                ResolveInfo launchable = appList.get(0);
                ActivityInfo activity = launchable.activityInfo;
                ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName,
                        activity.name
                );
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.setComponent(name);
                startActivity(i);
            }
            return;
        }

        // Configured keys are checked in this order and the first equal one wins, so when two
        // settings share a keycode only the earlier one acts.
        if (keyCode == prefs.getOsdButtonKeycode()) {
            RefreshRateChangeService.showOsd(this);
        } else if (keyCode == prefs.getHomeButtonKeycode()) {
            performGlobalAction(GLOBAL_ACTION_HOME);
        } else if (keyCode == prefs.getRecentsButtonKeycode()) {
            performGlobalAction(GLOBAL_ACTION_RECENTS);
        } else if (keyCode == prefs.getHomeVolUpKeycode()) {
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == prefs.getHomeVolDownKeycode()) {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == prefs.getMatchButtonKeycode()) {
            // Applies the last detected fps and height by hand; skipped while systemui is in
            // front.
            if (!"com.android.systemui".equals(WindowChangeDetectingService.currentPackage)) {
                appliedHeight = lastHeight;
                pendingModeChange = false;
                RefreshRateChangeService.autoChangeRefresh(context, lastReportedFps, lastHeight);
            }
        } else if (prefs.isNumericButtonsEnabled()) {
            // Key 0 sends -1 for both values, which matches no mode, so the overlay is removed;
            // the override is then cleared. KEYCODE_0 is not in keyCodes, so the lookup below does
            // nothing for it.
            if (keyCode == KeyEvent.KEYCODE_0) {
                RefreshRateChangeService.changeRefresh(this, -1, -1);
                RefreshRateManager.manualOverride = false;
            }

            ArrayList<Display.Mode> modes = modeManager.getSameResolutionModes();
            int keyIndex = keyCodes.indexOf(keyCode);
            if (keyIndex > -1 && keyIndex < modes.size()) {
                RefreshRateChangeService.changeRefresh(
                        this,
                        (int) modes.get(keyIndex).getRefreshRate(),
                        modes.get(keyIndex).getPhysicalHeight()
                );
                RefreshRateManager.manualOverride = true;
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events other than window-state changes, and events without a package or class, are
        // ignored.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        if (event.getPackageName() == null || event.getClassName() == null) return;

        ComponentName componentName = new ComponentName(
                event.getPackageName().toString(),
                event.getClassName().toString()
        );
        ActivityInfo activityInfo = null;
        // A class name that is not an activity fails this lookup, and the event is ignored.
        try {
            activityInfo = getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        boolean isActivity = (activityInfo != null);

        if (isActivity && !componentName.getPackageName().equals("com.android.systemui")) {
            Log.i("RefreshRate", "Current acivity " + componentName.flattenToString());
            String pkg = componentName.getPackageName();
            // Coming back to the same app while a mode was picked by hand keeps that mode.
            // Otherwise the app's saved mode is requested and the override is cleared.
            if (pkg.equals(currentPackage) && RefreshRateManager.manualOverride) return;
            RefreshRateChangeService.autoChangeRefresh(
                    this,
                    prefs.getRefreshRatePref(pkg),
                    prefs.getPhysicalHeightPref(pkg)
            );
            currentPackage = pkg;
            RefreshRateManager.manualOverride = false;

            if (prefs.isAutoDisplayRates(pkg) || prefs.isHdmiCecEnabled() || prefs.isAutoEnabled(pkg)) {
                networkWarningPending = false;
                // The start here leaves networkWarningPending false, so a later onError shows no
                // alert.
                detector.start();
            }
        }

    }

    public static void startDetector() {
        if (detector != null) {
            networkWarningPending = true;
            detector.start();
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // The flag is set before handling, so the next key the detector reports is dropped.
        // Returning false lets the key go on to the foreground app.
        ignoreNextKey = true;
        handleKeyEvent(event.getKeyCode(), event.getAction());
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // The service is configured in code for window-state events only. Key filtering is
        // requested so that onKeyEvent receives presses.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;
        info.flags = info.flags | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        info.flags = info.flags | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        info.flags = info.flags | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        this.setServiceInfo(info);
        // The flag is static so other components can check that the service is connected;
        // onDestroy clears it.
        connected = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // DetectorEventHandler uses this context for toasts, alerts and mode requests.
        context = this;
        prefs = AppPreferences.getInstance();
        modeManager = new RefreshRateManager(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            detector = new LogcatController(new DetectorEventHandler(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        detector.stop();
        connected = false;
        super.onDestroy();
    }
}
