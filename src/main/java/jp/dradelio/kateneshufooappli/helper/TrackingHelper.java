/*
 * Static wrappers that start and pause Adobe Mobile lifecycle data collection for an activity.
 */
package jp.dradelio.kateneshufooappli.helper;

import android.app.Activity;

import com.adobe.mobile.Config;

public class TrackingHelper {

    public static void startActivity(Activity activity) {
        Config.collectLifecycleData(activity);
    }

    public static void stopActivity() {
        Config.pauseCollectingLifecycleData();
    }

}
