// Stand-in for the crash-reporting SDK's utilities, which no registry here serves: d(context) is
// the app icon's resource id from the application info.
package d.a.a.a.a.b;

import android.content.Context;

public class o {

    public static int d(Context context) {
        return context.getApplicationInfo().icon;
    }
}
