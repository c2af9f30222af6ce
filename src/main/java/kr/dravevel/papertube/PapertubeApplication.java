/*
 * Application holding the global DEVELOPER_MODE flag that MainActivity sets.
 */
package kr.dravevel.papertube;

import android.app.Application;

public class PapertubeApplication extends Application {

    public static boolean DEVELOPER_MODE = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
