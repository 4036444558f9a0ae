/*
 * Launches the settings activity and reads the first warning dialog it shows. The expected warning
 * depends on two things: whether overlay drawing is allowed, and whether the accessibility service
 * has reported itself connected. Overlay permission is checked first, because its warning is
 * expected even when the accessibility service is not connected.
 */
package mobi.allalix.refreshrate;

import android.app.AlertDialog;

import androidx.preference.PreferenceCategory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import mobi.allalix.refreshrate.services.WindowChangeDetectingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestCase {

    /**
     * Idling after setup lets the posted dialog appear, so the latest shadow alert is the launch
     * warning and not null.
     */
    private String launchWarning() {
        Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launchShowsTopScreenAndOverlayWarning() {
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("Enable 'Apps > Special app access > Display over other apps > Refresh Rate'", launchWarning());
        // After launch, the top of the screen stack is the root settings fragment, which holds the
        // apps category.
        PreferenceCategory apps = SettingsFragment.screenStack.peek().findPreference("prefs_apps_key");
        assertNotNull(apps);
    }

    @Test
    public void launchWithOverlayWarnsUntilAccessibilityConnects() {
        ShadowSettings.setCanDrawOverlays(true);
        // connected is a static flag, so it is set explicitly and does not depend on an earlier
        // test.
        WindowChangeDetectingService.connected = false;
        assertEquals("Enable 'Device Preferences > Accessibility > Refresh Rate'", launchWarning());
    }
}
