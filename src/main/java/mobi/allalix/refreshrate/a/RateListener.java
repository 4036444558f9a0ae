/*
 * Callbacks fired by LogcatTask for each recognised log line and by AdbLogSource on a connection
 * error.
 */
package mobi.allalix.refreshrate.a;

public interface RateListener {

    void onRefreshRate(float fps);

    void onPhysicalHeight(int physicalHeight);

    void onKeyAction(final int keycode, final int action);

    void onDisplayOpened();

    void onError(final String message);

    void onFrameStatus();
}
