/*
 * Turns detector callbacks into display-mode requests, sharing state through the package-private
 * fields of a WindowChangeDetectingService. onDisplayOpened resets the stability counter and
 * onPhysicalHeight stores the reported height. onRefreshRate reads that height, waits until enough
 * reports have arrived, then asks RefreshRateChangeService to switch mode. onFrameStatus clears
 * the recorded fps and heights and may restore the app's saved mode. Key and error callbacks
 * forward to the service or raise an alert.
 */
package mobi.allalix.refreshrate.services;

import android.widget.Toast;

import java.util.Locale;

import mobi.allalix.refreshrate.a.RateListener;
import mobi.allalix.refreshrate.b.RefreshRateManager;

class DetectorEventHandler implements RateListener {
    final WindowChangeDetectingService service;

    DetectorEventHandler(WindowChangeDetectingService service) {
        this.service = service;
    }

    @Override
    public void onDisplayOpened() {
        service.stableFrames = 0;
        service.pendingModeChange = false;
    }

    @Override
    public void onRefreshRate(float fps) {
        int physicalHeight = -1;
        // Automatic switching runs only when it is enabled for the foreground app and no mode has
        // been picked by hand.
        if (service.prefs.isAutoEnabled(WindowChangeDetectingService.currentPackage) && !RefreshRateManager.manualOverride) {
            // The saved per-app height is used unless resolution matching is on and a height has
            // been reported; -1 means nothing was reported since the last onFrameStatus.
            if (!service.prefs.isResolutionAutoEnabled() || service.reportedHeight <= -1) {
                physicalHeight = service.prefs.getPhysicalHeightPref(WindowChangeDetectingService.currentPackage);
            } else {
                physicalHeight = service.reportedHeight;
                // Reported heights are clamped to at least 720, so a 576 report becomes 720.
                if (physicalHeight < 720) physicalHeight = 720;

                // This is true while the display's current height still differs from the last
                // applied height; onFrameStatus skips its reset while it is true.
                if (service.modeManager.currentMode().getPhysicalHeight() != service.appliedHeight) {
                    service.pendingModeChange = true;
                } else
                    service.pendingModeChange = false;
            }

            // A saved preference of -1 falls back to the height of the current mode.
            if (physicalHeight == -1)
                physicalHeight = service.modeManager.currentMode().getPhysicalHeight();

            // With an auto delay of "3", the first three calls after onDisplayOpened see counters
            // 0 to 2 and send nothing, and the fourth sees 3 and sends. Apps using the match key
            // never switch here. A non-numeric delay makes parseInt throw.
            if (!service.prefs.isMatchKey(WindowChangeDetectingService.currentPackage)
                    && service.stableFrames >= Integer.parseInt(service.prefs.getAutoDelay())) {
                service.appliedHeight = physicalHeight;
                RefreshRateChangeService.autoChangeRefresh(service.context, fps, physicalHeight);
            }
        }

        if (service.prefs.isAutoDisplayRates(WindowChangeDetectingService.currentPackage)) {
            // A toast appears only when fps differs from the previous value by 0.01 or more, so
            // repeated reports of one rate stay silent.
            if (!(Math.abs(service.lastFps - fps) < 0.01f)) {
                Toast.makeText(service.context, String.format(Locale.US, "%.3f", fps), Toast.LENGTH_LONG).show();
            }
        }
        service.lastFps = fps;
        service.lastReportedFps = fps;
        // This stays -1 when automatic switching is off, and the match button then sends -1 as the
        // height.
        service.lastHeight = physicalHeight;
        service.stableFrames++;
    }

    @Override
    public void onPhysicalHeight(int height) {
        service.reportedHeight = height;
    }

    @Override
    public void onKeyAction(int keyCode, int action) {
        // onKeyEvent sets the flag before handling a key itself, so the next key reported here is
        // consumed without action and the flag is cleared.
        if (!service.ignoreNextKey) {
            if (service.prefs.isHdmiCecEnabled()) {
                service.handleKeyEvent(keyCode, action);
            }
        } else {
            service.ignoreNextKey = false;
        }
    }

    @Override
    public void onError(String reason) {
        // The alert appears only for starts made through startDetector; starts from
        // onAccessibilityEvent clear the flag.
        if (WindowChangeDetectingService.networkWarningPending) {
            String msg = "Enable 'Device Preferences > Developer Options > Network debugging'";
            RefreshRateChangeService.showAlert(service.context, msg, "Warning");
        }
    }

    @Override
    public void onFrameStatus() {
        service.lastFps = 0;
        service.reportedHeight = -1;
        service.lastReportedFps = 0;
        service.lastHeight = -1;
        // The reset to the app's saved rate and height is skipped when auto reset is off, a height
        // change is pending, or a manual override is active.
        if (!service.prefs.isAutoReset(WindowChangeDetectingService.currentPackage) || service.pendingModeChange || RefreshRateManager.manualOverride)
            return;
        RefreshRateChangeService.autoChangeRefresh(
                service.context,
                service.prefs.getRefreshRatePref(WindowChangeDetectingService.currentPackage),
                service.prefs.getPhysicalHeightPref(WindowChangeDetectingService.currentPackage)
        );
    }
}
