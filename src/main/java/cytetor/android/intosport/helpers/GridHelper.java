/*
 * Sizes grid cells and picks the status icon shown on each video cell. DeviceHelper decides
 * whether the large-screen grid layout is in effect, and PurchaseHelper decides whether locked
 * videos stay locked. On large devices, cells are sized to split the device width across the
 * grid's columns and the status icon is hidden. On other devices the icon reflects lock and
 * download state. Both helpers are created in the constructor, and onDestroy passes teardown on to
 * the PurchaseHelper.
 */
package cytetor.android.intosport.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import cytetor.android.intosport.R;

public class GridHelper {
    private Activity activity;
    private DeviceHelper device;
    private View grid_view;
    private PurchaseHelper purchase;

    public GridHelper(Activity _activity, View _grid_view) {
        activity = _activity;
        device = new DeviceHelper(activity);
        grid_view = _grid_view;
        purchase = new PurchaseHelper(activity);
    }

    /**
     * Set the width and height of the cell so that it fills a grid row appropriately.
     */
    public void setAppropriateCellWidth(View cell) {
        if (isGridLayout()) {
            // Two columns is the fallback when the grid view is not a GridLayout or reports zero
            // columns, which also keeps the division below from dividing by zero.
            int cols_num = 2;
            if (grid_view instanceof GridLayout) {
                cols_num = ((GridLayout)grid_view).getColumnCount();
                if (cols_num == 0) {
                    cols_num = 2;
                }
            }
            activity.getResources().getDimensionPixelSize(R.dimen.tile_spacing);
            // The cell must already carry GridLayout.LayoutParams, otherwise this cast throws
            // ClassCastException.
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) cell.getLayoutParams();
            // Height is half the width; e.g. a device width of 1080 with two columns gives (1080 -
            // 12) / 2 = 534 wide and 267 high.
            params.width = (device.getWidth() - 12)
                    / cols_num;
            params.height = params.width / 2;
            cell.setLayoutParams(params);
        }
    }

    /**
     * Set the icon visible in the video status icon box according to the screen size,
     * locked/unlocked status and download status.
     */
    public void setAppropriateCellIcon(View result_view, boolean is_locked,
                                       int download_status) {
        ImageView video_status_ic =
                (ImageView)result_view.findViewById(R.id.video_status_ic);
        // The lock icon wins over every other state; once a purchase is recorded, locked cells
        // fall through to the layout and download checks.
        if (is_locked && !purchase.hasPurchased()) {
            video_status_ic.setImageResource(R.drawable.ic_video_lock);
            video_status_ic.setVisibility(View.VISIBLE);
        } else if (isGridLayout()) {
            // In the grid layout both the icon and its background are removed from layout with
            // GONE, whatever the download status.
            video_status_ic.setVisibility(View.GONE);
            ImageView video_status_bg =
                    (ImageView)result_view.findViewById(R.id.video_status_bg);
            video_status_bg.setVisibility(View.GONE);
        } else if (download_status == DownloadStatus.COMPLETE) {
            video_status_ic.setImageResource(R.drawable.ic_video_play);
            video_status_ic.setVisibility(View.VISIBLE);
        } else {
            // Any status other than COMPLETE, including queued, in-progress and failed, shows the
            // download icon.
            video_status_ic.setImageResource(R.drawable.ic_video_download);
            video_status_ic.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the video status icon and its background, where present.
     */
    public void hideCellIcon(View result_view) {
        View video_status_ic = result_view.findViewById(R.id.video_status_ic);
        View video_status_bg = result_view.findViewById(R.id.video_status_bg);
        // INVISIBLE keeps the views' space in the layout; the null checks let this run on cell
        // layouts that lack either view.
        if (video_status_ic != null) {
            video_status_ic.setVisibility(View.INVISIBLE);
        }
        if (video_status_bg != null) {
            video_status_bg.setVisibility(View.INVISIBLE);
        }        
    }

    private boolean isGridLayout() {
        return device.isLarge();
    }

    public void onDestroy() {
        purchase.onDestroy();
    }
}
