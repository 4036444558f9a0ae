/*
 * Row data for one installed app: its label, its package, the label of its saved display mode and
 * its icon. Sorting compares labels without regard to case, so "apple" comes before "Zebra".
 */
package mobi.allalix.refreshrate.b;

import android.graphics.drawable.Drawable;

public class AppInfo implements Comparable<AppInfo> {
    public String label;
    public String packageName;
    public String modeText;
    public Drawable icon;

    public int compareTo(AppInfo other) {
        return label.toLowerCase().compareTo(other.label.toLowerCase());
    }

    public AppInfo(String label, String packageName, String modeText, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.modeText = modeText;
        this.icon = icon;
    }
}
