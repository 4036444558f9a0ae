// Stand-in for androidx.leanback:leanback-preference, which no registry here serves: a fragment that
// shows one preference fragment at a time in its container, keeps the earlier ones on its back stack
// and pops them on BACK; a list preference's choices show apart, and its screen is bound anew after.
package androidx.leanback.preference;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public abstract class LeanbackSettingsFragmentCompat extends Fragment implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    private static final int CONTAINER_ID = View.generateViewId();

    public abstract void onPreferenceStartInitialScreen();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager screens = getChildFragmentManager();
        OnBackPressedCallback back = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                screens.popBackStack();
            }
        };
        screens.addOnBackStackChangedListener(() -> back.setEnabled(screens.getBackStackEntryCount() > 0));
        requireActivity().getOnBackPressedDispatcher().addCallback(this, back);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root may take the id of a <fragment> tag, so the screens go in a child of it.
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout screens = new FrameLayout(inflater.getContext());
        screens.setId(CONTAINER_ID);
        root.addView(screens);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    public void startPreferenceFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (getChildFragmentManager().findFragmentById(CONTAINER_ID) != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(CONTAINER_ID, fragment).commit();
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        // Only a ListPreference gets choices here; any other dialog preference, a
        // MultiSelectListPreference included, gives false, while the library shows its own panel
        // for multi-select lists too.
        if (!(pref instanceof ListPreference)) {
            return false;
        }
        ListPreference list = (ListPreference) pref;
        new AlertDialog.Builder(requireContext())
                .setTitle(list.getTitle())
                .setSingleChoiceItems(list.getEntries(), list.findIndexOfValue(list.getValue()), (dialog, which) -> {
                    String value = list.getEntryValues()[which].toString();
                    if (list.callChangeListener(value)) {
                        list.setValue(value);
                    }
                    dialog.dismiss();
                    // Back from the choices, the list's screen is shown and bound again.
                    getChildFragmentManager().beginTransaction().detach(caller).attach(caller).commit();
                })
                .show();
        return true;
    }
}
