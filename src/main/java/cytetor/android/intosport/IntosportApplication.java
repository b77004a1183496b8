/*
 * Sets up app-wide state once per process. onCreate loads the title font from the assets, runs the
 * data manager's initData, then registers a callback for new-install metadata under the home
 * screen's class name. After that, screens share one lazily created analytics tracker, a
 * first-load flag kept in the default shared preferences, and an in-memory bitmap cache keyed by
 * category and item id. The tracker and cache accessors are synchronized, so background threads
 * and the main thread see one tracker and one map.
 */
package cytetor.android.intosport;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import cytetor.android.intosport.activities.HomeActivity;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.services.YozioNewInstallMetaDataCallback;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.yozio.android.Yozio;

import java.util.HashMap;

/**
 * Holds what the whole app shares: the title font, the analytics tracker and the images already
 * downloaded. The database tables are created here, before any screen queries them.
 */
public class IntosportApplication extends Application {
    private static final String PREF_FIRST_LOAD_COMPLETED = "first_load_completed";

    public Typeface title_typeface;

    private Tracker tracker;
    /**
     * Keys are the category, a slash and the item id, so category "video" with id 42 is stored as
     * "video/42". Only this class touches the map, and it only adds or replaces entries, so they
     * stay for the life of the process.
     */
    private final HashMap<String, Bitmap> image_cache = new HashMap<String, Bitmap>();

    @Override
    public void onCreate() {
        super.onCreate();

        title_typeface = Typeface.createFromAsset(getAssets(), "fonts/Oswald.ttf");

        DataManager dataManager = new DataManager(this);
        // The database is closed in finally, so it is released even when initData throws; the
        // exception still escapes onCreate.
        try {
            dataManager.initData();
        } finally {
            dataManager.close();
        }

        Yozio.setNewInstallMetaDataCallback(HomeActivity.class.getName(), new YozioNewInstallMetaDataCallback());
    }

    /**
     * Built on the first call; synchronized so two threads cannot each create a tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.analytics_tracking_id));
        }
        return tracker;
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    /** Remembers that the first screens have been shown, so the start skips the app tour. */
    public void notifyFirstLoadCompleted(boolean completed) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(PREF_FIRST_LOAD_COMPLETED, completed).commit();
    }

    public boolean isFirstLoadCompleted() {
        // Defaults to false, so a fresh install counts as not yet loaded until
        // notifyFirstLoadCompleted(true) is written.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_FIRST_LOAD_COMPLETED, false);
    }

    public synchronized Bitmap tryGetCachedImage(String itemCategory, long item_id) {
        return image_cache.get(itemCategory + "/" + item_id);
    }

    public synchronized void setCachedImage(String itemCategory, long item_id, Bitmap image) {
        image_cache.put(itemCategory + "/" + item_id, image);
    }
}
