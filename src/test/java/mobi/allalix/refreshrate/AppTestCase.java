/*
 * Every Robolectric test in the app extends this base. Before each test it rebuilds the static
 * state that would otherwise carry over: the AppPreferences singleton, the settings screen stack
 * and the manual-override flag. After each test it removes leftover windows. Subclasses call
 * setModes to give the default display a set of modes, mode to build one mode, installApp to
 * register packages with the shadow package manager, and waitFor to poll asynchronous work.
 */
package mobi.allalix.refreshrate;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.Display;
import android.view.WindowManagerGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import mobi.allalix.refreshrate.b.AppPreferences;
import mobi.allalix.refreshrate.b.RefreshRateManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: a fresh AppPreferences and screen stack for each test, display modes and apps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Prefix for preference keys, intent actions and extras, for example P + "ACTION_SHOW_ALERT".
     */
    protected static final String P = "mobi.allalix.refreshrate.";
    protected Application app;

    @Before
    public void resetAppState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singleton field is cleared by reflection so that AppPreferences.init builds a new
        // instance bound to this test's application instead of returning the earlier one.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppPreferences.init(app);
        // The screen stack and manualOverride are static, so a test starts with an empty stack and
        // automatic switching only if they are reset here.
        SettingsFragment.screenStack.clear();
        RefreshRateManager.manualOverride = false;
    }

    /** Closes the windows a test leaves open while their contexts still live. */
    @After
    public void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 25 ms each give the ten-second limit. Idling the main looper in every
        // round lets posted callbacks run while background threads make progress.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // The condition is checked again so that a timeout fails here instead of falling through
        // silently.
        assertTrue(condition.call());
    }

    /** Makes the given modes the display's supported modes, with the first one current. */
    protected static void setModes(Display.Mode... modes) throws Exception {
        // changeDisplay is private in the shadow, so it is called by reflection. It rewrites the
        // display config so that the first mode is both the current and the default mode, and
        // tests rely on that mode being current.
        Method change = ShadowDisplayManager.class.getDeclaredMethod("changeDisplay", int.class, Consumer.class);
        change.setAccessible(true);
        change.invoke(null, Display.DEFAULT_DISPLAY, (Consumer<DisplayConfig>) config -> {
            config.supportedModes = modes;
            config.modeId = modes[0].getModeId();
            config.defaultModeId = modes[0].getModeId();
        });
        // The supported modes are also registered with the shadow, then the looper is idled so
        // that display-change callbacks are delivered before the test continues.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        ShadowLooper.idleMainLooper();
    }

    protected static Display.Mode mode(int id, int height, float hz) {
        // The width follows a 16:9 ratio with integer division, for example 1080 gives 1920 and
        // 2160 gives 3840.
        return new Display.Mode(id, height * 16 / 9, height, hz);
    }

    protected void installApp(String packageName, CharSequence label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Only FLAG_SYSTEM is set, so the settings list can tell system apps apart from user apps.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
