/*
 * Receives choices from the mode picker. Picking a mode marks a manual override and applies it
 * through the overlay window. Picking the system default clears the override and stops the overlay
 * service. Both close the dialog.
 */
package mobi.allalix.refreshrate.services;

import android.view.Display;

import mobi.allalix.refreshrate.b.ModeListener;
import mobi.allalix.refreshrate.b.RefreshRateManager;

class OsdModeListener implements ModeListener {
    final RefreshRateChangeService service;

    OsdModeListener(RefreshRateChangeService service) {
        this.service = service;
    }

    @Override
    public void onSystemDefault() {
        RefreshRateManager.manualOverride = false;
        service.stopOverlay();
        service.osdDialog.dismiss();
    }

    @Override
    public void onModeSelected(Display.Mode mode) {
        RefreshRateManager.manualOverride = true;
        service.applyMode(mode);
        service.osdDialog.dismiss();
    }
}
