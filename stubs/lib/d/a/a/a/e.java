// Stand-in for the crash-reporting SDK's logger, which no registry here serves: a(tag, level) tells
// whether that level is logged for the tag.
package d.a.a.a;

import android.util.Log;

public class e {

    public boolean a(String tag, int level) {
        return Log.isLoggable(tag, level);
    }
}
