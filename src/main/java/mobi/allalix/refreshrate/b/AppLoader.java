/*
 * Builds the sorted list of installed apps shown with their saved display modes. For each package
 * it reads the stored refresh rate and height from AppPreferences and asks RefreshRateManager for
 * a matching mode label; the label is "System default" when nothing matches. AppPreferences.init
 * must run before construction, since the constructor fetches the instance.
 */
package mobi.allalix.refreshrate.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppLoader {

    private final PackageManager packageManager;
    private RefreshRateManager rateManager;
    /**
     * System packages listed here stay in the list even when system apps are hidden.
     */
    private String[] excludedPackages = {
            "com.amazon.amazonvideo.livingroom",
            "com.netflix.ninja",
            "com.google.android.youtube.tv"
    };
    private AppPreferences prefs;
    public AppLoader(Context context) {
        packageManager = context.getPackageManager();
        rateManager = new RefreshRateManager(context);
        prefs = AppPreferences.getInstance();
    }

    public ArrayList<AppInfo> listApps() {
        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<AppInfo> apps = new ArrayList<>();

        boolean tv = false;

        for (ApplicationInfo ai : installedApplications) {

            int refreshRate = -1;
            int physicalHeight = -1;

            // system apps stay hidden unless listed in excludedPackages
            if (!prefs.isShowSystemApps() && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // tv marks an excluded system app for this pass only; it is reset right after, so
                // the next app starts from false.
                if(Arrays.asList(excludedPackages).contains(ai.packageName))tv = true;
                if (!tv) {
                    continue;
                } else {
                    tv = false;
                }
            }

            String label = packageManager.getApplicationLabel(ai).toString();

            // Both values default to -1 when unset, which findModeLabel treats as no mode and does
            // not report.
            refreshRate = prefs.getRefreshRatePref(ai.packageName);

            physicalHeight = prefs.getPhysicalHeightPref(ai.packageName);

            String text = rateManager.findModeLabel(refreshRate, physicalHeight);

            Drawable icon = null;

            try {
                // If a package was removed after the list was read, the icon stays null and the
                // row is still added.
                icon = packageManager.getApplicationIcon(ai.packageName);
            } catch (PackageManager.NameNotFoundException ignored) {

            }

            apps.add(new AppInfo(label, ai.packageName, text, icon));

        }

        // Uses AppInfo.compareTo, which orders by label without regard to case.
        Collections.sort(apps);

        return apps;
    }
}
