/*
 * Saves the display mode picked for one preference key into the owning fragment's settings, then
 * refreshes the fragment's preferences and closes its startup dialog.
 */
package mobi.allalix.refreshrate;

import android.view.Display;

import mobi.allalix.refreshrate.b.ModeListener;

class RefreshRateCallback implements ModeListener {

    final RefreshRateSettingsFragment owner;
    final String key;

    RefreshRateCallback(RefreshRateSettingsFragment owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void onSystemDefault() {
        // A value of -1 for both rate and height marks the key as using the system default instead
        // of a fixed mode.
        this.owner.settings.setRefreshRatePref(this.key, -1);
        this.owner.settings.setPhysicalHeightPref(this.key, -1);
        this.owner.updateAppPreferences();
        this.owner.startupDialog.dismiss();
    }

    @Override
    public void onModeSelected(Display.Mode mode) {
        // The rate is truncated to an int, so a 59.94 Hz mode is saved as 59.
        this.owner.settings.setRefreshRatePref(this.key, (int) mode.getRefreshRate());
        this.owner.settings.setPhysicalHeightPref(this.key, mode.getPhysicalHeight());
        this.owner.updateAppPreferences();
        this.owner.startupDialog.dismiss();
    }
}
