/*
 * Captures a keycode delivered by broadcast and assigns it to the shortcut that the owning
 * fragment is waiting on, as named by its pendingAction string. The keycode is read from the int
 * extra "data", and a missing extra yields 0. A value is saved only while the key dialog is
 * showing. Each action stores the code through its own setter and updates the matching preference
 * summary.
 */
package mobi.allalix.refreshrate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ShortcutKeyReceiver extends BroadcastReceiver {

    final RefreshRateSettingsFragment owner;

    ShortcutKeyReceiver(RefreshRateSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // With no key dialog, nothing is waiting, so the broadcast is ignored and
            // pendingAction is left as it was.
            if (null == this.owner.keyDialog) {
                return;
            }

            final int keyCode = intent.getIntExtra("data", 0);

            if (this.owner.keyDialog.isShowing()) {
                // pendingAction must be non-null here. The labels are distinct, so at most one of
                // these independent ifs matches.
                if (this.owner.pendingAction.equals("osd")) {
                    this.owner.settings.setOsdButtonKeycode(keyCode);
                    this.owner.setPrefSummary("Custom OSD shortcut keycode: " + keyCode, "prefs_osd_shortcut_set_key");
                }

                if (this.owner.pendingAction.equals("home")) {
                    this.owner.settings.setHomeButtonKeycode(keyCode);
                    this.owner.setPrefSummary("Custom HOME shortcut keycode: " + keyCode, "prefs_home_shortcut_set_key");
                }

                if (this.owner.pendingAction.equals("recents")) {
                    this.owner.settings.setRecentsButtonKeycode(keyCode);
                    this.owner.setPrefSummary("Custom RECENT APPS shortcut keycode: " + keyCode, "prefs_recents_shortcut_set_key");
                }

                if (this.owner.pendingAction.equals("volup")) {
                    this.owner.settings.setHomeVolUpKeycode(keyCode);
                    this.owner.setPrefSummary("Custom VOLUME UP shortcut keycode: " + keyCode, "prefs_vol_up_shortcut_set_key");
                }

                if (this.owner.pendingAction.equals("match")) {
                    this.owner.settings.setMatchButtonKeycode(keyCode);
                    this.owner.setPrefSummary("Match frame rate shortcut keycode: " + keyCode, "prefs_match_shortcut_set_key");
                }

                if (this.owner.pendingAction.equals("voldown")) {
                    this.owner.settings.setHomeVolDownKeycode(keyCode);
                    this.owner.setPrefSummary("Custom VOLUME DOWN shortcut keycode: " + keyCode, "prefs_vol_down_shortcut_set_key");
                }

                if (this.owner.pendingAction.equals("app")) {
                    // The app shortcut is saved through the fragment instead of directly in
                    // settings.
                    this.owner.saveAppShortcutKey(keyCode);
                    this.owner.setPrefSummary("Custom app shortcut keycode: " + keyCode, "prefs_app_shortcut_set_key");
                }
            }

            // The dialog is dismissed and pendingAction is cleared after each handled broadcast,
            // even when no label matched or the dialog was hidden, so one key press ends the
            // capture.
            this.owner.keyDialog.dismiss();
            this.owner.pendingAction = "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
