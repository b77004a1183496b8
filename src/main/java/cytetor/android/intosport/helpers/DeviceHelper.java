/*
 * Answers layout questions for one activity: its screen size class from the configuration, display
 * width and shorter side in pixels, orientation, and whether the platform is Lollipop or newer.
 */
package cytetor.android.intosport.helpers;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public class DeviceHelper {
    private static final String TAG = "DeviceHelper";
    private Activity activity;

    public DeviceHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Both large and extra-large size classes count, so deviceType reports either one as a tablet.
     */
    public boolean isLarge(){
        return (screenLayout() & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
               (screenLayout() & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                       Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public boolean isSmall(){ return (! isLarge()); }

    /**
     * Compares the shorter display side, in pixels, against 500; for example, a 480x800 display
     * gives 480 and counts as smallest.
     */
    public boolean isSmallest(){ return (getNarrowestwidth() <= 500); }

    public int getWidth(){
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public int getNarrowestwidth(){
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Takes the smaller dimension, so the result does not change with orientation.
        return size.x < size.y ? size.x : size.y;
    }
    public String deviceType(){
        return isLarge() ? "tablet" : "phone";
    }
    private int screenLayout(){
        return activity.getResources().getConfiguration().screenLayout;
    }
    public Boolean isLandscape(){
        int orientation = activity.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean gteLollipop(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
