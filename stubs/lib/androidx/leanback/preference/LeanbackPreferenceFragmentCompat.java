// Stand-in for androidx.leanback:leanback-preference, which no registry here serves: only what this
// app uses, a preference fragment whose clicks on screens go to the settings fragment around it.
package androidx.leanback.preference;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

public abstract class LeanbackPreferenceFragmentCompat extends PreferenceFragmentCompat {

    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
