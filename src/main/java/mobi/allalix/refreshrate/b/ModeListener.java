/*
 * Receives the picker's result: either a chosen display mode or the system default.
 */
package mobi.allalix.refreshrate.b;

import android.view.Display;

public interface ModeListener {

    void onModeSelected(Display.Mode mode);

    void onSystemDefault();
}
