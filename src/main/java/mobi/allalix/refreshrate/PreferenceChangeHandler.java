/*
 * Routes every preference change to RefreshRateSettingsFragment's static handler through one
 * shared listener instance.
 */
package mobi.allalix.refreshrate;

import androidx.preference.Preference;

public final class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {

    public static final PreferenceChangeHandler INSTANCE = new PreferenceChangeHandler();

    private PreferenceChangeHandler() {
    }

    @Override
    public final boolean onPreferenceChange(Preference pref, Object newValue) {
        RefreshRateSettingsFragment.handlePreferenceChange(pref, newValue);
        // Returning true always accepts the change, so the preference stores the new value after
        // the handler has run.
        return true;
    }
}
