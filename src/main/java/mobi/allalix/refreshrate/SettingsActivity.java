/*
 * Loads the settings layout, then checks two prerequisites in order: permission to draw over other
 * apps, then the accessibility service's connected flag. Each missing prerequisite shows a
 * cancelable warning that gives the system menu path for enabling it.
 */
package mobi.allalix.refreshrate;

import android.app.AlertDialog;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import mobi.allalix.refreshrate.services.WindowChangeDetectingService;

public class SettingsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before any check, so the settings UI loads even when a warning is
        // shown over it.
        setContentView(R.layout.activity_settings);

        // Without overlay permission, the warning names the special app access screen to visit.
        if (!Settings.canDrawOverlays(this)) {
            AlertDialog dlg = new AlertDialog.Builder(this)
                            .setTitle("Warning")
                            .setMessage("Enable 'Apps > Special app access > Display over other apps > Refresh Rate'")
                            .setCancelable(true)
                            .setNeutralButton(android.R.string.ok, (dialog, which) -> {
                                dialog.cancel();
                            }).create();

            if (!dlg.isShowing()) {
                dlg.show();
            }
            // Returning here skips the accessibility check, so at most one warning appears per
            // creation, and the overlay one takes priority.
            return;
        }

        // The static flag is read only when the activity is created; enabling the service
        // afterwards is not seen until the activity is created again.
        if (!WindowChangeDetectingService.connected) {
            AlertDialog dlg = new AlertDialog.Builder(this)
                            .setTitle("Warning")
                            .setMessage("Enable 'Device Preferences > Accessibility > Refresh Rate'")
                            .setCancelable(true)
                            .setNeutralButton(android.R.string.ok, (dialog, which) -> {
                                dialog.cancel();
                            }).create();

            if (!dlg.isShowing()) {
                dlg.show();
            }
        }
    }
}
