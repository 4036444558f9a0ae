/*
 * Lists the default display's supported modes, offers them in a picker dialog and formats them as
 * labels. The constructor groups modes by physical height, sorts each group by refresh rate and
 * joins the groups from lowest to highest height, so modes is ordered by height and then by rate.
 * It also rebuilds the static matchingModes list from the per-rate whitelist in AppPreferences,
 * which must be initialised first. findModeLabel maps a stored rate and height back to a label;
 * showModePicker reports the choice through a ModeListener.
 */
package mobi.allalix.refreshrate.b;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class RefreshRateManager {

    private Context context;
    private WindowManager windowManager;

    public static Boolean manualOverride = false;

    /**
     * Static, so every instance rebuilds the same list. It holds the modes whose integer rate is
     * whitelisted, in the same order as modes.
     */
    public static ArrayList<Display.Mode> matchingModes;

    private AppPreferences prefs;

    private ArrayList<Display.Mode> modes;

    public RefreshRateManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        prefs = AppPreferences.getInstance();

        ArrayList<Display.Mode> orderedModes = new ArrayList<>();
        Map<Integer, ArrayList<Display.Mode>> map = new HashMap<>();
        Display.Mode[] supportedModes = windowManager.getDefaultDisplay().getSupportedModes();
        Comparator<Display.Mode> byRefresh = (Display.Mode o1, Display.Mode o2) -> Float.compare(o1.getRefreshRate(), o2.getRefreshRate());

        for (Display.Mode mode : supportedModes) {
            // Creates a group list the first time a height is seen.
            if (map.get(mode.getPhysicalHeight()) == null) {
                ArrayList<Display.Mode> resolutionArray = new ArrayList<>();
                map.put(mode.getPhysicalHeight(), resolutionArray);
            }

            ArrayList<Display.Mode> items = map.get(mode.getPhysicalHeight());

            if (items != null) {
                items.add(mode);
            }

        }

        Map<Integer, ArrayList<Display.Mode>> orderedResolutionMap = new HashMap<>();

        for (Map.Entry<Integer, ArrayList<Display.Mode>> entry : map.entrySet()) {
            Integer resolution = entry.getKey();
            ArrayList<Display.Mode> mappedModes = entry.getValue();

            // Sorts in place; a 2160 group holding 60, 23.976 and 50 Hz becomes 23.976, 50, 60.
            Collections.sort(mappedModes, byRefresh);

            orderedResolutionMap.put(resolution, mappedModes);
        }

        // A TreeSet sorts the heights in ascending order, which the HashMap does not.
        TreeSet<Integer> keys = new TreeSet<>(orderedResolutionMap.keySet());

        for (Integer key : keys) {
            ArrayList<Display.Mode> mappedModes = orderedResolutionMap.get(key);
            if (mappedModes != null)
                orderedModes.addAll(mappedModes);
        }

        modes = orderedModes;

        updateMatchingModes();

    }

    /**
     * Returns the label of the first mode whose integer rate and height equal the stored values.
     * For example, rate 23 with height 2160 matches a 23.976 Hz 2160p mode and gives "2160p 23.976
     * Hz".
     */
    String findModeLabel(int rate, int physicalHeight) {
        Display.Mode m = null;
        for (Display.Mode mode : modes) {
            if ((int) mode.getRefreshRate() == rate && mode.getPhysicalHeight() == physicalHeight) {
                m = mode;
                break;
            }
        }
        if (m != null) {
            return formatMode(m, false);
        } else {
            // A stored preference with no matching mode is reported with all prefs but the private
            // key attached. A plain "none" (-1/-1) is not reported.
            if (rate > 0 || physicalHeight > 0) {
                Map<Object, Object> reported = new HashMap<Object, Object>(prefs.getAllPrefs());
                reported.remove("mobi.allalix.refreshrate.PREF_KEY_PRIVATE");
                try {
                    // The exception exists only to carry this message into the Crashlytics log; it
                    // is caught at once and never propagates.
                    throw new Exception("selected refreshRate: " + rate + " selected physicalHeight: " + physicalHeight + " modes: " + modes.toString() + "| pref: " + reported.toString());
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        }
        return "System default";
    }

    public AlertDialog showModePicker(ModeListener modeListener, int initialModeId) {
        // Integer.MIN_VALUE means there is no current selection. The picker then lists every
        // resolution as plain items, with no choice preselected.
        boolean resolutionChanger = (initialModeId == Integer.MIN_VALUE) || prefs.isResolutionSwitching();

        ArrayList<Display.Mode> resolutions = new ArrayList<>();

        // In the other case only modes at the current width and height are listed, labelled by
        // rate alone.
        resolutions.addAll(resolutionChanger ? modes : getSameResolutionModes());

        CharSequence[] choices = new CharSequence[resolutions.size() + 1];
        for (int i = 0; i < resolutions.size(); i++) {
            choices[i] = formatMode(resolutions.get(i), !resolutionChanger);
        }
        // The extra last slot is the system default, so index resolutions.size() leads to
        // onSystemDefault.
        choices[choices.length - 1] = "System default";

        DialogInterface.OnClickListener onClick = (dialogInterface, i) -> {
            boolean systemDefault = i == resolutions.size();

            if (systemDefault) {
                modeListener.onSystemDefault();
            } else {
                Display.Mode mode = resolutions.get(i);
                modeListener.onModeSelected(mode);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(!resolutionChanger ? "Select refresh rate" : "Select display mode").setCancelable(true);

        if (initialModeId != Integer.MIN_VALUE) {
            // Falls back to the system-default row when no listed mode has the given id; if
            // several match, the last one wins.
            int defaultIndex = resolutions.size();
            for (int i = 0; i < resolutions.size(); i++) {
                if (resolutions.get(i).getModeId() == initialModeId) defaultIndex = i;
            }
            builder.setSingleChoiceItems(choices, defaultIndex, onClick);
        } else {
            builder.setItems(choices, onClick);
        }
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // The overlay window type lets the dialog appear above other apps, which requires the
            // overlay permission.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }

        return dialog;
    }

    public Display.Mode currentMode() {
        return windowManager.getDefaultDisplay().getMode();
    }

    public String formatMode(Display.Mode mode, boolean rateOnly) {
        // Whole rates get up to two decimals and others up to three, so 60 shows as "60" and
        // 23.976 as "23.976".
        String displayRate = new DecimalFormat(mode.getRefreshRate() % 1 == 0 ? "#.##" : "#.###").format(mode.getRefreshRate());

        if (rateOnly) return displayRate + " Hz";

        // For example "2160p 59.94 Hz".
        return mode.getPhysicalHeight() + "p " + displayRate + " Hz";
    }

    public ArrayList<Display.Mode> getModes() {
        return modes;
    }

    public ArrayList<Display.Mode> getSameResolutionModes() {
        // Both width and height must match, so a mode with the same height but a different width
        // is left out.
        Display.Mode currentMode = windowManager.getDefaultDisplay().getMode();
        ArrayList<Display.Mode> sameResolutionModes = new ArrayList<>();

        for (Display.Mode mode : modes) {
            if (mode.getPhysicalHeight() == currentMode.getPhysicalHeight() && mode.getPhysicalWidth() == currentMode.getPhysicalWidth())
                sameResolutionModes.add(mode);
        }

        return sameResolutionModes;
    }

    public void updateMatchingModes() {

        matchingModes = new ArrayList<>();

        for (Display.Mode mode : modes) {

            // The rate is truncated before the lookup, so a 23.976 Hz mode uses the entry for 23.
            if (prefs.isWhitelisted((int) mode.getRefreshRate())) matchingModes.add(mode);

        }
    }
}
