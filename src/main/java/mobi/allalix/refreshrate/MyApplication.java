/*
 * Initializes the shared preferences store once from the application context, when the process
 * creates the Application and before any activity starts.
 */
package mobi.allalix.refreshrate;

import android.app.Application;

import mobi.allalix.refreshrate.b.AppPreferences;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AppPreferences.init(getApplicationContext());
    }
}
