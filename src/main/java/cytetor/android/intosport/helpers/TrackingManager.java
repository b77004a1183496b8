/*
 * Sends a screen-view hit to the application's analytics Tracker whenever trackScreen is called,
 * setting the screen name on that shared tracker first.
 */
package cytetor.android.intosport.helpers;

import cytetor.android.intosport.IntosportApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TrackingManager {

    private IntosportApplication application;

    public TrackingManager(IntosportApplication application) {
        this.application = application;
    }

    public void trackScreen(String screenName) {
        Tracker tracker = application.getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
