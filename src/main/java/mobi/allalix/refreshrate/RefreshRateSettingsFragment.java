/*
 * Builds the Leanback settings screens for per-app refresh-rate rules, remote shortcut keys and
 * the refresh-rate whitelist, keeping most values in AppPreferences. Each instance shows either
 * the whole preference resource or one sub-screen named by the "root" argument. Per-app screens
 * are keyed "appkeyN", where N indexes the list returned by AppLoader.listApps(). onAttach
 * registers a ShortcutKeyReceiver for key-press broadcasts and pushes the fragment onto
 * SettingsFragment.screenStack, and onDetach undoes both. Clicking a set-key entry records the
 * action in pendingAction and opens a "Press key..." dialog, while clear-key entries reset the
 * stored keycode to -1, shown as NOT SET.
 */
package mobi.allalix.refreshrate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Display;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;

import mobi.allalix.refreshrate.b.AppInfo;
import mobi.allalix.refreshrate.b.AppLoader;
import mobi.allalix.refreshrate.b.AppPreferences;
import mobi.allalix.refreshrate.b.RefreshRateManager;
import mobi.allalix.refreshrate.services.WindowChangeDetectingService;

/**
 * One instance is created per visible screen, and its helpers below are built in onAttach, so none
 * of them can be used before the fragment is attached.
 */
public class RefreshRateSettingsFragment extends LeanbackPreferenceFragmentCompat {
    AppLoader apps;
    AppPreferences settings;
    AlertDialog keyDialog;
    /**
     * Names the binding the key dialog is for: osd, home, recents, volup, voldown, match or app.
     * It is empty until a set-key entry is clicked and is not reset anywhere in this class.
     */
    String pendingAction = "";
    private FragmentActivity host;
    private RefreshRateManager displayModes;
    private ShortcutKeyReceiver keyReceiver;
    /**
     * Picker opened from a per-app startup entry, kept so that a second click on that entry
     * dismisses it instead of stacking another dialog.
     */
    AlertDialog startupDialog;

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Preference p;
        // Keyless preferences skip every branch below and only get the default handling.
        if (preference.getKey() == null)
            return super.onPreferenceTreeClick(preference);
        else if (preference.getKey().equals("mobi.allalix.refreshrate.PREF_SHOW_SYSTEM_APPS")) {
            // Re-runs the app list so the visible entries follow the system-apps toggle.
            refreshAppList();
        }
        else if (preference.getKey().equals("prefs_osd_shortcut_set_key")) {
            pendingAction = "osd";
            // Each set-key branch only records the action and opens the dialog; no keycode is
            // stored until a key press arrives.
            showKeyPressDialog();
        }
        else if (preference.getKey().equals("prefs_home_shortcut_set_key")) {
            pendingAction = "home";
            showKeyPressDialog();
        }
        else if (preference.getKey().equals("prefs_recents_shortcut_set_key")) {
            pendingAction = "recents";
            showKeyPressDialog();
        }
        else if (preference.getKey().equals("prefs_vol_up_shortcut_set_key")) {
            pendingAction = "volup";
            showKeyPressDialog();
        }
        else if (preference.getKey().equals("prefs_match_shortcut_set_key")) {
            pendingAction = "match";
            showKeyPressDialog();
        }
        else if (preference.getKey().equals("prefs_vol_down_shortcut_set_key")) {
            pendingAction = "voldown";
            showKeyPressDialog();
        }
        else if (preference.getKey().equals("prefs_recents_shortcut_clear_key")) {
            // -1 is the unset value for every keycode here. The matching set-key summary is reset
            // to NOT SET so the screen agrees with storage without being rebuilt.
            settings.setRecentsButtonKeycode(-1);
            p = findPreference("prefs_recents_shortcut_set_key");
            if (p != null) p.setSummary("NOT SET");
        }
        else if (preference.getKey().equals("prefs_vol_up_shortcut_clear_key")) {
            settings.setHomeVolUpKeycode(-1);
            p = findPreference("prefs_vol_up_shortcut_set_key");
            if (p != null) p.setSummary("NOT SET");
        }
        else if (preference.getKey().equals("prefs_match_shortcut_clear_key")) {
            settings.setMatchButtonKeycode(-1);
            p = findPreference("prefs_match_shortcut_set_key");
            if (p != null) p.setSummary("NOT SET");
        }
        else if (preference.getKey().equals("prefs_vol_down_shortcut_clear_key")) {
            settings.setHomeVolDownKeycode(-1);
            p = findPreference("prefs_vol_down_shortcut_set_key");
            if (p != null) p.setSummary("NOT SET");
        }
        else if (preference.getKey().equals("prefs_osd_shortcut_clear_key")) {
            settings.setOsdButtonKeycode(-1);
            p = findPreference("prefs_osd_shortcut_set_key");
            if (p != null) p.setSummary("NOT SET");
        }
        else if (preference.getKey().equals("prefs_home_shortcut_clear_key")) {
            settings.setHomeButtonKeycode(-1);
            p = findPreference("prefs_home_shortcut_set_key");
            if (p != null) p.setSummary("NOT SET");
        }
        else if (preference.getKey().equals("prefs_app_shortcut_set_key")) {
            pendingAction = "app";
            showKeyPressDialog();
        }
        else if (preference.getKey().equals("prefs_app_startup_key")) {
            // The startup entry sits directly under the app's screen, so the parent key gives the
            // list index: "appkey7" becomes 7. The index is only valid while listApps() returns
            // the same order refreshAppList used to number the screens.
            int index = Integer.parseInt(preference.getParent().getKey().replace("appkey", ""));
            AppInfo app = apps.listApps().get(index);

            // A click while the picker is still open closes it and stops here, so the entry
            // toggles the dialog.
            if (startupDialog != null && startupDialog.isShowing()) {
                startupDialog.dismiss();
                startupDialog = null;
                return super.onPreferenceTreeClick(preference);
            }
            // The callback carries the package name, so the chosen mode is tied to this app.
            startupDialog = displayModes.showModePicker(new RefreshRateCallback(this, app.packageName),
                    Integer.MIN_VALUE);

            // Any exception from show() is swallowed, leaving startupDialog set but not showing;
            // the next click then builds a fresh picker.
            try {
                startupDialog.show();
            } catch (Exception e) {
            }
        }
        else if (preference.getKey().equals("prefs_app_shortcut_clear_key")) {
            // The clear entry is nested one level deeper than the other per-app entries, so the
            // index comes from the grandparent's appkeyN key.
            int index = Integer.parseInt(preference.getParent().getParent().getKey().replace("appkey", ""));
            AppInfo app = apps.listApps().get(index);
            int oldkey = settings.getAppKeycode(app.packageName);

            // The reverse keycode-to-package entry is cleared first, so the old key no longer
            // points at this app once its own keycode becomes -1.
            if (oldkey != -1)
                settings.setKeyPackage(oldkey, null);

            settings.setAppKeycode(app.packageName, -1);
            p = findPreference("prefs_app_shortcut_set_key");
            if (p != null) p.setSummary("NOT SET");
        }
        else if (preference.getKey().equals("prefs_auto_app_key")) {
            int index = Integer.parseInt(preference.getParent().getKey().replace("appkey", ""));
            AppInfo app = apps.listApps().get(index);
            // By the time this click is handled the switch already holds its new state, so isChecked() is
            // the value to save.
            boolean isAuto = ((SwitchPreference)preference).isChecked();

            settings.setAutoEnabled(app.packageName, isAuto);
        }
        else if (preference.getKey().equals("prefs_app_manual_match_key")) {
            int index = Integer.parseInt(preference.getParent().getKey().replace("appkey", ""));
            AppInfo app = apps.listApps().get(index);
            boolean isKey = ((SwitchPreference)preference).isChecked();

            settings.setMatchKey(app.packageName, isKey);
        }
        else if (preference.getKey().equals("prefs_app_display_framerate_key")) {
            // Like the other per-app switches, the checked state read here is saved against the
            // package of the appkeyN parent.
            int index = Integer.parseInt(preference.getParent().getKey().replace("appkey", ""));
            AppInfo app = apps.listApps().get(index);
            boolean isEnabled = ((SwitchPreference)preference).isChecked();

            settings.setAutoDisplayRates(app.packageName, isEnabled);
        }
        else if (preference.getKey().equals("prefs_auto_reset_key")) {
            int index = Integer.parseInt(preference.getParent().getKey().replace("appkey", ""));
            AppInfo app = apps.listApps().get(index);
            boolean isReset = ((SwitchPreference)preference).isChecked();

            settings.setAutoReset(app.packageName, isReset);
        }
        else if (preference.getParent() != null && preference.getParent().getKey() != null &&
                preference.getParent().getKey().equals("prefs_whitelist_screen_key")) {
            displayModes.updateMatchingModes();
        }

        // Every handled branch still falls through to the superclass, so its default click
        // handling runs as well.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    protected void onBindPreferences() {
        updateWhitelistSummary();
        Preference p = findPreference("mobi.allalix.refreshrate.PREF_AUTO_DELAY");
        if (p != null) {
            // The stored delay counts 5-second steps: "6" reads as 30 seconds, "12" as 1 minute,
            // and "24" as (24*5)/60 = 2 minutes. Values 7 to 11 match no branch and leave the
            // summary empty.
            int queueDelay = Integer.parseInt(settings.getAutoDelay());
            String delayText = "";
            if (queueDelay <= 6)
                delayText = (queueDelay * 5) + " seconds";
            if (queueDelay == 12)
                delayText = ((queueDelay * 5) / 60) + " minute";
            if (queueDelay > 12)
                delayText = ((queueDelay * 5) / 60) + " minutes";

            p.setSummary(delayText);
        }
        // Both refreshes run on every screen. Each one returns early unless its own preferences
        // are present.
        refreshAppList();
        updateAppPreferences();
    }

    // Stores a pressed key as the shortcut of the app shown on this screen
    void saveAppShortcutKey(int keycode) {
        // Only per-app screens have a root key containing appkey; on any other screen the key
        // press is ignored.
        String keyName = getArguments().getString("root", null);
        if (keyName != null && keyName.contains("appkey")) {
            int index = Integer.parseInt(keyName.replace("appkey", ""));
            AppInfo app = apps.listApps().get(index);
            // The old key's reverse entry is cleared, so only the new key launches the app.
            int oldkey = settings.getAppKeycode(app.packageName);
            if (oldkey != -1)
                settings.setKeyPackage(oldkey, null);
            // Both directions are written, package to keycode and keycode to package, so either
            // one can be looked up.
            settings.setAppKeycode(app.packageName, keycode);
            settings.setKeyPackage(keycode, app.packageName);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Pushed before anything else so SettingsFragment.screenStack always matches the visible
        // screen; onDetach() pops it.
        SettingsFragment.screenStack.push(this);
        super.onAttach(context);

        if (context instanceof FragmentActivity)
            host = (FragmentActivity) context;

        // The helpers are built from the host activity each time the fragment is attached.
        apps = new AppLoader(host);
        settings = new AppPreferences(host);
        displayModes = new RefreshRateManager(host);
        keyReceiver = new ShortcutKeyReceiver(this);

        // The receiver gets key presses sent by the accessibility service while a bind dialog is
        // open. It is unregistered in onDetach().
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("mobi.allalix.refreshrate.AccessibilityService.keypressed");
            host.registerReceiver(keyReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Without arguments no preferences are loaded at all. The fragment expects
        // "preferenceResource" and an optional "root" key.
        if (getArguments() == null)
            return;

        String keyName = getArguments().getString("root", null);
        int res = getArguments().getInt("preferenceResource");
        
        // No root key means the top-level screen: the whole resource is added and the app entries
        // are filled in.
        if (keyName == null) {
            addPreferencesFromResource(res);
            refreshAppList();
        }
        else {
            // The hierarchy is rooted at keyName, so findPreference below only sees that
            // sub-screen.
            setPreferencesFromResource(res, keyName);

            if (keyName.equals("prefs_whitelist_screen_key")) {
                PreferenceScreen screen = findPreference("prefs_whitelist_screen_key");
                if (screen != null) {
                    // The children from the XML are replaced by one checkbox for each mode
                    // returned by getSameResolutionModes. Each key ends in the rate cut to an int,
                    // so a 59.94 Hz mode is keyed with 59.
                    screen.removeAll();
                    ArrayList<Display.Mode> matchingModes = displayModes.getSameResolutionModes();
                    for (Display.Mode mode : matchingModes) {
                        CheckBoxPreference chk = new CheckBoxPreference(host, null);
                        boolean checked = settings.isWhitelisted((int) mode.getRefreshRate());
                        chk.setChecked(checked);
                        chk.setKey("mobi.allalix.refreshrate.PREF_WHITELIST_PREFIX" + (int) mode.getRefreshRate());
                        chk.setTitle(displayModes.formatMode(mode, true));
                        screen.addPreference(chk);
                    }
                }
            }

            if (keyName.equals("prefs_advanced_screen_key"))
                updateWhitelistSummary();

            if (keyName.equals("prefs_remote_control_settings_screen_key")) {
                // Each summary shows the stored keycode, or NOT SET when it is -1.
                String summaryText = settings.getOsdButtonKeycode() == -1 ? "NOT SET" : "Custom OSD shortcut keycode: " + settings.getOsdButtonKeycode();
                setPrefSummary(summaryText, "prefs_osd_shortcut_set_key");

                summaryText = settings.getHomeButtonKeycode() == -1 ? "NOT SET" : "Custom HOME shortcut keycode: " + settings.getHomeButtonKeycode();
                setPrefSummary(summaryText, "prefs_home_shortcut_set_key");

                summaryText = settings.getRecentsButtonKeycode() == -1 ? "NOT SET" : "Custom RECENT APPS shortcut keycode: " + settings.getRecentsButtonKeycode();
                setPrefSummary(summaryText, "prefs_recents_shortcut_set_key");

                summaryText = settings.getHomeVolUpKeycode() == -1 ? "NOT SET" : "Custom VOLUME UP shortcut keycode: " + settings.getHomeVolUpKeycode();
                setPrefSummary(summaryText, "prefs_vol_up_shortcut_set_key");

                summaryText = settings.getMatchButtonKeycode() == -1 ? "NOT SET" : "Match frame rate shortcut keycode: " + settings.getMatchButtonKeycode();
                setPrefSummary(summaryText, "prefs_match_shortcut_set_key");

                summaryText = settings.getHomeVolDownKeycode() == -1 ? "NOT SET" : "Custom VOLUME DOWN shortcut keycode: " + settings.getHomeVolDownKeycode();
                setPrefSummary(summaryText, "prefs_vol_down_shortcut_set_key");
            }
        }

        // Both switches share one change handler. Each switch exists only on the screen that
        // defines it, hence the null checks.
        SwitchPreference p = findPreference("mobi.allalix.refreshrate.PREF_AUTO_CHANGE_ENABLED");
        if (p != null) {
            // Notify the window detection service when the switch is turned on
            p.setOnPreferenceChangeListener(PreferenceChangeHandler.INSTANCE);
        }

        p = findPreference("mobi.allalix.refreshrate.PREF_HDMI_CEC_ENABLED");
        if (p != null) {
            p.setOnPreferenceChangeListener(PreferenceChangeHandler.INSTANCE);
        }
    }

    /**
     * newValue must be a Boolean, as a switch supplies; false leaves the service untouched.
     */
    static void handlePreferenceChange(Preference preference, Object newValue) {
        // Only turning the switch on notifies the service.
        if ((Boolean) newValue)
            WindowChangeDetectingService.startDetector();
    }

    /**
     * Missing preferences are skipped, so this can be called with keys that are absent from the
     * current screen.
     */
    void setPrefSummary(String summaryText, String preferenceName) {
        Preference p = findPreference(preferenceName);
        if (p != null) p.setSummary(summaryText);
    }

    private void refreshAppList() {
        PreferenceCategory appsPref = findPreference("prefs_apps_key");
        if (appsPref == null)
            return;
        // Hide all app entries first
        for (int i = 0; i < 300; i++) {
            PreferenceScreen app = findPreference("appkey" + i);
            if (app != null)
                app.setVisible(false);
        }

        ArrayList<AppInfo> userApps = apps.listApps();
        for (int i = 0; i < userApps.size(); i++) {
            AppInfo app = userApps.get(i);

            PreferenceScreen p = findPreference("appkey" + i);
            // Returning at the first missing screen drops every later app, so the list shows at
            // most as many apps as there are appkey screens in the XML.
            if (p == null) return;

            String summary = app.modeText;
            boolean isAuto = settings.isAutoEnabled(app.packageName);
            boolean autoReset = settings.isAutoReset(app.packageName);

            // For an app with auto and reset both on, the summary is modeText followed by a new
            // line with "Auto refresh rate / Default switching". Reset alone adds nothing.
            if (isAuto)
                summary += "\nAuto refresh rate";

            if (autoReset && isAuto) // Rate switching + auto reset
                summary += " / Default switching";

            p.setTitle(app.label);
            p.setSummary(summary);
            if (app.icon != null)
                p.setIcon(app.icon);

            p.setVisible(true);
        }
    }

    final void updateAppPreferences() {
        // Only per-app screens continue. Their switches and summaries are then loaded from
        // settings for the app at the parsed index.
        String keyName = getArguments().getString("root", null);
        if (keyName == null || !keyName.contains("appkey"))
            return;

        int index = Integer.parseInt(keyName.replace("appkey", ""));

        PreferenceScreen p = findPreference(keyName);
        AppInfo app = apps.listApps().get(index);

        Preference pp = findPreference("prefs_app_startup_key");
        SwitchPreference sp = findPreference("prefs_auto_app_key");
        SwitchPreference spMatchKey = findPreference("prefs_app_manual_match_key");
        SwitchPreference spDisplayFps = findPreference("prefs_app_display_framerate_key");
        SwitchPreference spReset = findPreference("prefs_auto_reset_key");

        Preference key = findPreference("prefs_app_shortcut_set_key");
        if (key != null) {
            int keycode = settings.getAppKeycode(app.packageName);
            String summaryText = keycode == -1 ? "NOT SET" : "Custom app shortcut keycode: " + keycode;
            setPrefSummary(summaryText, "prefs_app_shortcut_set_key");
        }

        if (p != null)
            p.setTitle(app.label);

        if (pp != null)
            pp.setSummary(app.modeText);

        if (sp != null)
            sp.setChecked(settings.isAutoEnabled(app.packageName));

        if (spMatchKey != null)
            spMatchKey.setChecked(settings.isMatchKey(app.packageName));

        if (spDisplayFps != null)
            spDisplayFps.setChecked(settings.isAutoDisplayRates(app.packageName));

        if (spReset != null)
            spReset.setChecked(settings.isAutoReset(app.packageName));
    }

    private void showKeyPressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        String title = "";

        // An unknown or empty pendingAction leaves the title empty.
        switch (pendingAction) {
            case "osd":
                title = "Bind key to OSD action";
                break;
            case "home":
                title = "Bind key to HOME action";
                break;
            case "recents":
                title = "Bind key to RECENT APPS action";
                break;
            case "volup":
                title = "Bind key to VOLUME UP action";
                break;
            case "voldown":
                title = "Bind key to VOLUME DOWN action";
                break;
            case "app":
                title = "Bind key to app action";
                break;
            case "match":
                title = "Bind key to MATCH FRAME RATE action";
                break;
        }

        builder.setTitle(title);
        builder.setMessage("Press key...").setCancelable(true);
        // A new dialog is built on every call and kept in keyDialog, replacing any earlier
        // reference.
        keyDialog = builder.create();

        if (!keyDialog.isShowing())
            keyDialog.show();
    }

    private void updateWhitelistSummary() {
        Preference p = findPreference("prefs_whitelist_screen_key");
        if (p == null) return;

        String texts = "";
        // Lists the static matchingModes, each followed by "; ": two modes give "A; B; ", and no
        // modes give an empty summary.
        for (Display.Mode mode : RefreshRateManager.matchingModes) {
            texts += displayModes.formatMode(mode, true) + "; ";
        }

        p.setSummary(texts);
    }

    @Override
    public void onDetach() {
        // Unregisters the receiver registered in onAttach and pops the entry pushed there,
        // keeping screenStack balanced.
        host.unregisterReceiver(keyReceiver);
        SettingsFragment.screenStack.pop();
        super.onDetach();
    }
}
