/*
 * Hosts the leanback settings UI and opens each preference screen as a new
 * RefreshRateSettingsFragment. Each one is built from the same settings XML with a chosen root
 * key. findPreference resolves keys against the fragment on top of a shared static stack, so the
 * screen that is currently registered there answers lookups.
 */
package mobi.allalix.refreshrate;

import android.content.Context;
import android.os.Bundle;

import androidx.leanback.preference.LeanbackSettingsFragmentCompat;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.Stack;

public class SettingsFragment extends LeanbackSettingsFragmentCompat implements DialogPreference.TargetFragment {

    /**
     * Static, so every instance shares it; peek in findPreference throws EmptyStackException while
     * nothing has been pushed.
     */
    static final Stack<PreferenceFragmentCompat> screenStack = new Stack<>();

    /** Creates a new preference fragment showing the given root screen. */
    private PreferenceFragmentCompat createRootScreen(String rootScreen) {
        // The XML resource and root key travel as fragment arguments; a null root means the
        // top-level screen.
        PreferenceFragmentCompat fragment = new RefreshRateSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("preferenceResource", R.xml.settings);
        args.putString("root", rootScreen);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Preference findPreference(CharSequence key) {
        return screenStack.peek().findPreference(key);
    }

    /** Shows the root screen for the preference fragment. */
    @Override
    public void onPreferenceStartInitialScreen() {
        startPreferenceFragment(createRootScreen(null));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Returning false leaves fragment-type preferences to the default handling; only nested
        // screens are opened by this class.
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Each nested screen gets a fresh fragment rooted at the clicked screen's key. For
        // example, a screen with key X opens settings.xml starting at X.
        PreferenceFragmentCompat fragment = createRootScreen(pref.getKey());
        startPreferenceFragment(fragment);
        return true;
    }
}
