/*
 * Process-wide wrapper around the default SharedPreferences. It holds per-app display choices,
 * button keycodes, feature switches and the ADB key pair. init creates the single instance once;
 * getInstance returns null until then, and later init calls keep the first context. Per-app
 * settings use a fixed key prefix followed by the package name, so each package has its own entry.
 * Setters write with apply, which updates the in-memory values at once and saves to disk in the
 * background, so a getter called right after a setter already sees the new value.
 */
package mobi.allalix.refreshrate.b;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Map;

public class AppPreferences {

    /**
     * Set only by init and never replaced once created.
     */
    private static AppPreferences instance;
    private final SharedPreferences preferences;

    public static void init(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Returns every stored entry, both key strings included; RefreshRateManager copies it for its
     * diagnostic report.
     */
    public Map getAllPrefs() {
        return preferences.getAll();
    }

    /**
     * -1 means no rate is stored for the package. It is compared with the integer part of each
     * mode's rate, so 59 matches a 59.94 Hz mode.
     */
    public int getRefreshRatePref(String packageName){
        return preferences.getInt("mobi.allalix.refreshrate.PREF_REFRESH_RATE_PREFIX" +packageName, -1);
    }

    public void setRefreshRatePref(String packageName, int refreshRatePref) {
        preferences.edit()
                .putInt("mobi.allalix.refreshrate.PREF_REFRESH_RATE_PREFIX" + packageName, refreshRatePref)
                .apply();
    }

    /**
     * Global switches like this one default to off when never set.
     */
    public boolean isResolutionAutoEnabled() {
        return preferences.getBoolean("mobi.allalix.refreshrate.PREF_AUTO_RESOLUTION_ENABLED", false);
    }

    /**
     * Per-package switches default to false for packages that were never configured.
     */
    public boolean isAutoReset(String packageName) {
        return preferences.getBoolean("mobi.allalix.refreshrate.PREF_AUTO_RESET_PREFIX" + packageName, false);
    }

    public void setAutoReset(String packageName, boolean enabled) {
        preferences.edit()
                .putBoolean("mobi.allalix.refreshrate.PREF_AUTO_RESET_PREFIX" + packageName, enabled)
                .apply();
    }

    /**
     * -1 means no height is stored; together with the rate pref it selects one mode.
     */
    public int getPhysicalHeightPref(String packageName){
        return preferences.getInt("mobi.allalix.refreshrate.PREF_PHYSICAL_HEIGHT_PREFIX" +packageName, -1);
    }

    public void setPhysicalHeightPref(String packageName, int physicalHeightPref) {
        preferences.edit()
                .putInt("mobi.allalix.refreshrate.PREF_PHYSICAL_HEIGHT_PREFIX" + packageName, physicalHeightPref)
                .apply();
    }

    public boolean isAutoDisplayRates(String packageName) {
        return preferences.getBoolean("mobi.allalix.refreshrate.PREF_AUTO_DISPLAY_RATES_PREFIX"+packageName, false);
    }

    public void setAutoDisplayRates(String packageName, boolean enabled) {
        preferences.edit()
                .putBoolean("mobi.allalix.refreshrate.PREF_AUTO_DISPLAY_RATES_PREFIX"+packageName, enabled)
                .apply();
    }

    /**
     * Stored as text with a default of "1"; callers convert it to a number themselves.
     */
    public String getAutoDelay() {
        return preferences.getString("mobi.allalix.refreshrate.PREF_AUTO_DELAY", "1");
    }

    /**
     * Global button keycodes default to -1 when no key is assigned.
     */
    public int getHomeButtonKeycode() {
        return preferences.getInt("mobi.allalix.refreshrate.HOME_BUTTON_KEYCODE", -1);
    }

    public void setHomeButtonKeycode(int keycode) {
        preferences.edit()
                .putInt("mobi.allalix.refreshrate.HOME_BUTTON_KEYCODE", keycode)
                .apply();
    }

    public int getOsdButtonKeycode() {
        return preferences.getInt("mobi.allalix.refreshrate.OSD_BUTTON_KEYCODE", -1);
    }

    public void setOsdButtonKeycode(int keycode) {
        preferences.edit()
                .putInt("mobi.allalix.refreshrate.OSD_BUTTON_KEYCODE", keycode)
                .apply();
    }

    public int getMatchButtonKeycode() {
        return preferences.getInt("mobi.allalix.refreshrate.MATCH_BUTTON_KEYCODE", -1);
    }

    public void setMatchButtonKeycode(int keycode) {
        preferences.edit()
                .putInt("mobi.allalix.refreshrate.MATCH_BUTTON_KEYCODE", keycode)
                .apply();
    }

    /**
     * Keyed by the package name after the prefix, so each app is switched on or off on its own.
     */
    public boolean isAutoEnabled(String packageName) {
        return preferences.getBoolean("mobi.allalix.refreshrate.PREF_AUTO_PREFIX" + packageName, false);
    }

    public void setAutoEnabled(String packageName, boolean enabled) {
        preferences.edit()
                .putBoolean("mobi.allalix.refreshrate.PREF_AUTO_PREFIX" + packageName, enabled)
                .apply();
    }

    /**
     * Base64 PKCS#8 text written by LogcatController; null until the first key pair is generated.
     */
    public String getPrivateKey() {
        return preferences.getString("mobi.allalix.refreshrate.PREF_KEY_PRIVATE", null);
    }

    public void setPrivateKey(String key) {
        preferences.edit()
                .putString("mobi.allalix.refreshrate.PREF_KEY_PRIVATE", key)
                .apply();
    }

    /**
     * Base64 X.509 text. LogcatController generates a new pair whenever either key reads as null.
     */
    public String getPublicKey() {
        return preferences.getString("mobi.allalix.refreshrate.PREF_KEY_PUBLIC", null);
    }

    public void setPublicKey(String key) {
        preferences.edit()
                .putString("mobi.allalix.refreshrate.PREF_KEY_PUBLIC", key)
                .apply();
    }

    /**
     * AppLoader reads this to decide whether system packages, other than its listed ones, are
     * shown.
     */
    public boolean isShowSystemApps() {
        return preferences.getBoolean("mobi.allalix.refreshrate.PREF_SHOW_SYSTEM_APPS", false);
    }

    public boolean isHdmiCecEnabled() {
        return preferences.getBoolean("mobi.allalix.refreshrate.PREF_HDMI_CEC_ENABLED", false);
    }

    /**
     * showModePicker reads this to offer every resolution instead of only the current one.
     */
    public boolean isResolutionSwitching() {
        return preferences.getBoolean("mobi.allalix.refreshrate.PREF_RESOLUTION_SWITCHING", false);
    }

    public boolean isNumericButtonsEnabled() {
        return preferences.getBoolean("mobi.allalix.refreshrate.PREF_NUMERIC_BUTTONS_ENABLED", false);
    }

    /**
     * Per-package flag stored under its own prefix and defaulting to false.
     */
    public boolean isMatchKey(String packageName) {
        return preferences.getBoolean("mobi.allalix.refreshrate.PREF_MATCH_KEY_PREFIX" + packageName, false);
    }

    public void setMatchKey(String packageName, boolean enabled) {
        preferences.edit()
                .putBoolean("mobi.allalix.refreshrate.PREF_MATCH_KEY_PREFIX" + packageName, enabled)
                .apply();
    }

    /**
     * Per-rate switch keyed by integer Hz, so a 59.94 Hz mode uses the entry for 59. A rate that
     * was never set counts as allowed.
     */
    public boolean isWhitelisted(int hz) {
        return (preferences.getBoolean("mobi.allalix.refreshrate.PREF_WHITELIST_PREFIX" + hz, true));
    }

    public int getRecentsButtonKeycode() {
        return preferences.getInt("mobi.allalix.refreshrate.RECENTS_BUTTON_KEYCODE", -1);
    }

    public void setRecentsButtonKeycode(int keycode) {
        preferences.edit()
                .putInt("mobi.allalix.refreshrate.RECENTS_BUTTON_KEYCODE", keycode)
                .apply();
    }

    public int getHomeVolDownKeycode() {
        return preferences.getInt("mobi.allalix.refreshrate.HOME_VOL_DOWN_KEYCODE", -1);
    }

    public void setHomeVolDownKeycode(int keycode) {
        preferences.edit()
                .putInt("mobi.allalix.refreshrate.HOME_VOL_DOWN_KEYCODE", keycode)
                .apply();
    }

    public int getHomeVolUpKeycode() {
        return preferences.getInt("mobi.allalix.refreshrate.HOME_VOL_UP_KEYCODE", -1);
    }

    public void setHomeVolUpKeycode(int keycode) {
        preferences.edit()
                .putInt("mobi.allalix.refreshrate.HOME_VOL_UP_KEYCODE", keycode)
                .apply();
    }

    /**
     * Per-package keycode, -1 when none is assigned.
     */
    public int getAppKeycode(String packageName) {
        return preferences.getInt("mobi.allalix.refreshrate.PREF_APP_KEYCODE_PREFIX" + packageName, -1);
    }

    public void setAppKeycode(String packageName, int keycode) {
        preferences.edit()
                .putInt("mobi.allalix.refreshrate.PREF_APP_KEYCODE_PREFIX" + packageName, keycode)
                .apply();
    }

    /**
     * Reverse lookup stored under the bare keycode with no prefix, so keycode 42 lives under the
     * key "42". Returns null when no package is bound.
     */
    public String getKeyPackage(int keycode) {
        return preferences.getString(keycode + "", null);
    }

    /**
     * Separate from the per-package keycode entry; nothing in this class updates one when the
     * other changes.
     */
    public void setKeyPackage(int keycode, String packageName) {
        preferences.edit()
                .putString(keycode + "", packageName)
                .apply();
    }

    /**
     * Reads the app's default SharedPreferences file, so any instances see the same stored values.
     */
    public AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
