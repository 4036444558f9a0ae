/*
 * Forces a display mode by attaching an invisible, zero-size overlay window whose layout params
 * carry a preferred display mode id. Other components send it intents through the static helpers.
 * These ask for an exact rate and height, an automatic match for a detected fps, a toggle of the
 * mode-picker dialog, or an alert, and onStartCommand handles them all. onCreate must run first to
 * build the overlay params, the window manager and the ongoing notification. Removing the overlay
 * drops the mode request, and the service then stops itself.
 */
package mobi.allalix.refreshrate.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import mobi.allalix.refreshrate.R;
import mobi.allalix.refreshrate.b.RefreshRateManager;

public class RefreshRateChangeService extends Service {
    /**
     * This is the picker dialog, or null. OsdModeListener also dismisses it.
     */
    AlertDialog osdDialog;
    private RefreshRateManager modeManager;
    private WindowManager.LayoutParams layoutParams = null;
    private View overlayView = null;
    private boolean overlayShown = false;
    private WindowManager windowManager = null;
    private String title = "";

    /**
     * This is the id of the last applied mode, passed to the picker to mark the current choice; it
     * is -1 until applyMode runs.
     */
    private int currentModeId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        modeManager = new RefreshRateManager(this);

        title = getString(R.string.app_name);

        // The 0x0 transparent view draws nothing; it exists only so its window can carry the
        // preferred mode.
        overlayView = new View(this);
        overlayView.setBackgroundColor(Color.TRANSPARENT);

        // Adding the two flags with + gives the same value as |, because they are distinct bits.
        layoutParams = new WindowManager.LayoutParams(
                0, 0,
                0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        + WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setTitle(title);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "mobi.allalix.refreshrate.channel_001";
        String channelName = "Refresh Rate Tool";
        // The channel must exist before the builder below refers to its id.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
        mNotificationManager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        // A silent, ongoing service notification; channel importance is IMPORTANCE_MIN.
        Notification notification = notificationBuilder.setContentTitle(title)
                .setContentText(title)
                .setShowWhen(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setOnlyAlertOnce(true)
                .build();

        // This promotes the service to the foreground with notification id 101.
        // removeOverlayAndStop and finalize take it down with stopForeground(true).
        startForeground(101, notification);
    }

    /**
     * The first call adds the overlay window and later calls update it in place. overlayShown
     * tracks which applies, because adding an already attached view throws.
     */
    void applyMode(Display.Mode mode) {
        currentModeId = mode.getModeId();
        layoutParams.preferredDisplayModeId = mode.getModeId();
        if (overlayShown) {
            windowManager.updateViewLayout(overlayView, layoutParams);
        } else {
            windowManager.addView(overlayView, layoutParams);
            overlayShown = true;
        }
    }

    /**
     * Detaching the overlay removes its preferred-mode request. The notification is then removed
     * and the service stops itself.
     */
    private void removeOverlayAndStop() {
        if (overlayShown) {
            windowManager.removeView(overlayView);
            overlayShown = false;
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * This repeats the cleanup of removeOverlayAndStop, without stopSelf, if the object is
     * collected while the overlay is still attached.
     */
    @Override
    protected void finalize() throws Throwable {
        if (overlayShown) {
            windowManager.removeView(overlayView);
            overlayShown = false;
        }
        stopForeground(true);
        super.finalize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without overlay permission nothing can be shown, so every action is ignored. A null
        // intent, as delivered on a sticky restart, is ignored too.
        if (!Settings.canDrawOverlays(this)) return START_STICKY;
        if (intent == null) return START_STICKY;

        String action = intent.getAction();
        // An intent with no action removes the overlay and stops the service.
        if (action == null) {
            removeOverlayAndStop();
            return START_STICKY;
        }

        // The height is -1 when the extra is missing.
        int physicalHeight = intent.getIntExtra("mobi.allalix.refreshrate.EXTRA_PHYSICAL_HEIGHT", -1);

        // For an exact match the mode's height must equal physicalHeight and its rate, truncated
        // to int, must equal the request; a 59.94 Hz mode counts as 59. With no match, as for
        // changeRefresh(-1, -1) from key 0, the overlay is removed and the service stops.
        if (action.equals("mobi.allalix.refreshrate.ACTION_CHANGE_REFRESH")) {
            int refreshRate = intent.getIntExtra("mobi.allalix.refreshrate.EXTRA_REFRESH_RATE", -1);
            for (Display.Mode mode : modeManager.getModes())
                if (mode.getPhysicalHeight() == physicalHeight && (int) mode.getRefreshRate() == refreshRate) {
                    applyMode(mode);
                    return START_STICKY;
                }
            stopOverlay();
        }

        if (action.equals("mobi.allalix.refreshrate.ACTION_AUTO_CHANGE_REFRESH")) {
            // fps is -1 when the extra is missing, and -1 matches no mode rate.
            float fps = intent.getFloatExtra("mobi.allalix.refreshrate.EXTRA_FPS", -1);

            // Heights below the first entry of matchingModes are raised to it. With every rate off
            // the whitelist, matchingModes is empty and no mode matches.
            if (!RefreshRateManager.matchingModes.isEmpty()
                    && physicalHeight < RefreshRateManager.matchingModes.get(0).getPhysicalHeight())
                physicalHeight = RefreshRateManager.matchingModes.get(0).getPhysicalHeight();

            // many-to-one below
            for (Display.Mode mode : RefreshRateManager.matchingModes) {
                // Heights within 10 lines count as equal, and ratesMatch accepts multiples of fps.
                // The first matching entry wins, and a mode that is already active is not applied
                // again.
                if (Math.abs(mode.getPhysicalHeight() - physicalHeight) < 10
                        && ratesMatch(mode.getRefreshRate(), fps)) {
                    if (mode.getRefreshRate() != modeManager.currentMode().getRefreshRate()
                            || mode.getPhysicalHeight() != modeManager.currentMode().getPhysicalHeight())
                        applyMode(mode);
                    return START_STICKY;
                }
            }

            // A second pass retries with fps rounded. 23.976 first matches 23.976, 47.952, 95.904
            // or 119.88 Hz, and as 24 it then matches 24, 48, 96 or 120 Hz. If neither pass
            // matches, nothing changes and the service keeps running.
            fps = Math.round(fps);
            for (Display.Mode mode : RefreshRateManager.matchingModes) {
                if (Math.abs(mode.getPhysicalHeight() - physicalHeight) < 10
                        && ratesMatch(mode.getRefreshRate(), fps)) {
                    if (mode.getRefreshRate() != modeManager.currentMode().getRefreshRate()
                            || mode.getPhysicalHeight() != modeManager.currentMode().getPhysicalHeight())
                        applyMode(mode);
                    return START_STICKY;
                }
            }

        }

        // This toggles the picker. A visible dialog is closed; otherwise a new one is built around
        // currentModeId and shown, and any exception from show() is dropped.
        if (action.equals("mobi.allalix.refreshrate.ACTION_SHOW_OSD")) {
            if (osdDialog != null && osdDialog.isShowing()) {
                osdDialog.dismiss();
                osdDialog = null;
            } else {
                osdDialog = modeManager.showModePicker(new OsdModeListener(this), currentModeId);
                try {
                    osdDialog.show();
                } catch (Exception e) {
                }
            }

        }

        // Only this action is compared ignoring case.
        if (action.equalsIgnoreCase("mobi.allalix.refreshrate.ACTION_SHOW_ALERT")) {
            String message = intent.getStringExtra("mobi.allalix.refreshrate.EXTRA_MESSAGE");
            String title = intent.getStringExtra("mobi.allalix.refreshrate.EXTRA_MESSAGE_TITLE");
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setNeutralButton(android.R.string.ok, (dialog, id) -> dialog.cancel())
                    .create();
            // The overlay window type lets the dialog appear from a service; without a window the
            // dialog is not shown.
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                alertDialog.show();
            }
        }

        return START_STICKY;
    }

    final void stopOverlay() {
        removeOverlayAndStop();
    }

    public static void showOsd(Context context) {
        Intent i = new Intent(context, RefreshRateChangeService.class);
        i.setAction("mobi.allalix.refreshrate.ACTION_SHOW_OSD");
        context.startService(i);
    }

    /**
     * This starts the service, creating it if needed, with the detected fps and height;
     * onStartCommand does the matching.
     */
    public static void autoChangeRefresh(Context context, float fps, int physicalHeight) {
        Intent i = new Intent(context, RefreshRateChangeService.class);
        i.putExtra("mobi.allalix.refreshrate.EXTRA_FPS", fps);
        i.putExtra("mobi.allalix.refreshrate.EXTRA_PHYSICAL_HEIGHT", physicalHeight);
        i.setAction("mobi.allalix.refreshrate.ACTION_AUTO_CHANGE_REFRESH");
        context.startService(i);
    }

    /**
     * Mode rates are truncated before they are compared with refreshRate. Passing -1 for both
     * values matches no mode and stops the service.
     */
    public static void changeRefresh(Context context, int refreshRate, int physicalHeight) {
        Intent i = new Intent(context, RefreshRateChangeService.class);
        i.putExtra("mobi.allalix.refreshrate.EXTRA_REFRESH_RATE", refreshRate);
        i.putExtra("mobi.allalix.refreshrate.EXTRA_PHYSICAL_HEIGHT", physicalHeight);
        i.setAction("mobi.allalix.refreshrate.ACTION_CHANGE_REFRESH");
        context.startService(i);
    }

    /**
     * DetectorEventHandler.onError uses this for its warning.
     */
    public static void showAlert(Context context, String message, String msgTitle) {
        Intent i = new Intent(context, RefreshRateChangeService.class);
        i.setAction("mobi.allalix.refreshrate.ACTION_SHOW_ALERT");
        i.putExtra("mobi.allalix.refreshrate.EXTRA_MESSAGE", message);
        i.putExtra("mobi.allalix.refreshrate.EXTRA_MESSAGE_TITLE", msgTitle);
        context.startService(i);
    }

    /**
     * True when modeRate is fps times 1, 2, 4 or 5 within 0.01; for example 24 fps matches 24, 48
     * and 120 Hz, and 30 fps matches 60 and 120 Hz.
     */
    static boolean ratesMatch(float modeRate, float fps) {
        float eps = 0.01f;
        return Math.abs(modeRate - fps) < eps
                || Math.abs(modeRate - fps * 2) < eps
                || Math.abs(modeRate - fps * 4) < eps
                || Math.abs(modeRate - fps * 5) < eps;
    }
}
