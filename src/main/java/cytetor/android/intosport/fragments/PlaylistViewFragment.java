/*
 * Shows one playlist, either official or user-created, and keeps its rows in step with the
 * download service and the server. Both onCreateView and onResume ask APIManager for the
 * playlists. Each answer reaches onPlaylists, which picks the playlist by the ID in the arguments
 * and rebuilds one row per page found in the local database; it also sets the count, poster,
 * offline switch and main action icon. Every row and its arrow buttons carry the page ID tag,
 * which download callbacks, reordering and deletion use to find rows; the rows' order after an
 * edit is sent back with updateUserPlaylistAsync. The fields actionMode and action_type record
 * which contextual bar is open, and clicks are routed differently while bulk selection is active.
 */
package cytetor.android.intosport.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cytetor.android.intosport.R;
import cytetor.android.intosport.activities.VideoActivity;
import cytetor.android.intosport.activities.VideoWebViewActivity;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.DataManager;
import cytetor.android.intosport.helpers.DeviceHelper;
import cytetor.android.intosport.helpers.DownloadListener;
import cytetor.android.intosport.helpers.DownloadManager;
import cytetor.android.intosport.helpers.DownloadStatus;
import cytetor.android.intosport.helpers.GridHelper;
import cytetor.android.intosport.helpers.IntosportDownloadManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.OfflinePlaylistManager;
import cytetor.android.intosport.helpers.PurchaseHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * FRAGMENT USED TO DISPLAY PLAYLIST INFO, EITHER OFFICIAL OR USER-CREATED
 */
public class PlaylistViewFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, APIManager.OnPlaylistsListener, DownloadListener {

    /**
     * Argument keys: ARG_PLAYLIST_ID holds a long, and ARG_OFFICIAL_PLAYLISTS holds a boolean that
     * defaults to false, in which case the ID is looked up among the user playlists.
     */
    public static final String ARG_PLAYLIST_ID = "ARG_PLAYLIST_ID";
    public static final String ARG_OFFICIAL_PLAYLISTS = "ARG_OFFICIAL_PLAYLISTS";

    private static final String TAG = "PlaylistViewFragment";
    /**
     * Shared database helper, opened in onCreateView and closed and nulled in onStop and
     * onDestroy; updateMainActionIcon and updateDescriptionSection reopen it when it is null,
     * while onPlaylists works on its own local instance.
     */
    DataManager dataManager;

    /**
     * Both values are read from the arguments on every onPlaylists call; user_playlist decides
     * whether long-press selection is allowed.
     */
    long playlist_id;
    boolean user_playlist;

    View rootView;
    DeviceHelper device;

    /**
     * The inflated layout; rootView refers to the same view once onCreateView finishes.
     */
    View playlist_view;
    ImageView poster_view;
    TextView playlist_count;
    LinearLayout subitems;
    APIManager api;
    /**
     * Null until onPlaylists finds a matching playlist; the row tap and both action modes read its
     * name.
     */
    APIManager.Playlist playlist;
    /**
     * Created on demand and released right after use: each method that uses it calls onDestroy and
     * sets it back to null.
     */
    PurchaseHelper purchase;
    DownloadManager downloader;

    /**
     * Page IDs in the playlist's order; null until a playlist loads, which onActionButtonClick
     * checks before using it.
     */
    private long[] pageIDArray;

    /**
     * Optional callback receiving playlist IDs; stays null until setUpdateListener is called.
     */
    OnPlaylistUpdateListener updateListener = null;

    /**
     * Recomputed by updateMainActionIcon; any_can_be_downloaded decides whether the main action
     * button downloads or plays.
     */
    private boolean any_unlocked = false;
    private boolean any_can_be_downloaded = false;

    public void setUpdateListener(OnPlaylistUpdateListener listener){
        updateListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume(){
        // A fresh request on every resume, so the rows are rebuilt each time the fragment comes
        // back to the foreground.
        super.onResume();
        api = new APIManager(getActivity());
        api.getPlaylistsAsync(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Released here so the helper is not held while stopped; the methods that reopen it on
        // demand handle the null.
        if (dataManager != null) {
            dataManager.close();
            dataManager = null;
        }

        // Finishing the mode runs its onDestroyActionMode, which clears selection or restores the
        // reorder arrows.
        if (actionMode != null)
            actionMode.finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        playlist_view = inflater.inflate(R.layout.fragment_playlist, container, false);
        poster_view = (ImageView)playlist_view.findViewById(R.id.playlist_image);
        playlist_count = (TextView)playlist_view.findViewById(R.id.playlist_video_count);
        subitems = (LinearLayout)playlist_view.findViewById(R.id.playlist_videos_list);

        dataManager = new DataManager(getActivity());
        // The downloader reports progress and status changes back to this fragment until onDestroy
        // detaches it.
        downloader = new IntosportDownloadManager();
        downloader.attach(getActivity());
        downloader.setDownloadListener(this);

        device = new DeviceHelper(getActivity());

        api = new APIManager(getActivity());
        // Together with the request in onResume, the first display can receive two answers;
        // onPlaylists clears the rows each time, so they are not duplicated.
        api.getPlaylistsAsync(this);

        // On the smallest devices or before Lollipop the switch is hidden and the toggle button
        // shown, or the switch is shown again if the layout has no toggle button; otherwise the
        // toggle button, if present, is hidden. updateOfflineSwitch later uses whichever control
        // is visible.
        if (device.isSmallest() || !device.gteLollipop()){
            playlist_view.findViewById(R.id.playlist_offline_switch).setVisibility(View.GONE);
            if (playlist_view.findViewById(R.id.playlist_offline_toggle_button) != null)
                playlist_view.findViewById(R.id.playlist_offline_toggle_button).setVisibility(View.VISIBLE);
            else
                playlist_view.findViewById(R.id.playlist_offline_switch).setVisibility(View.VISIBLE);
        } else {
            if (playlist_view.findViewById(R.id.playlist_offline_toggle_button) != null)
                playlist_view.findViewById(R.id.playlist_offline_toggle_button).setVisibility(View.GONE);
            else
                playlist_view.findViewById(R.id.playlist_offline_switch).setVisibility(View.VISIBLE);
        }

        rootView = playlist_view;
        return playlist_view;
    }

    @Override
    public void onPlaylists(APIManager.GetPlaylistsResponse playlists) {
        // Runs for each playlist answer; without arguments, or when no playlist matches, it only
        // logs and leaves the current rows as they are.
        Bundle arguments = getArguments();

        if (arguments == null) {
            Log.e(TAG, "No arguments passed to fragment");
        } else {
            // Load the playlist info
            playlist_id = arguments.getLong(ARG_PLAYLIST_ID);
            // Any playlist not flagged as official is treated as user-created, which enables
            // selection and deletion by long press.
            user_playlist = true;
            if (arguments.getBoolean(ARG_OFFICIAL_PLAYLISTS, false))
                user_playlist = false;

            if (arguments.getBoolean(ARG_OFFICIAL_PLAYLISTS, false))
                playlist = playlists.getOfficialPlaylistByID(playlist_id);
            else
                playlist = playlists.getUserPlaylistByID(playlist_id);

            if (playlist == null) {
                if (arguments.getBoolean(ARG_OFFICIAL_PLAYLISTS, false))
                    Log.e(TAG, "Official playlist #" + playlist_id + " not found");
                else
                    Log.e(TAG, "User playlist #" + playlist_id + " not found");
            } else {
                // Done first, because the switch depends only on playlist_id and not on the rows.
                updateOfflineSwitch();

                // Display info in the UI
                pageIDArray = playlist.getPageIDs();
                // This local helper hides the dataManager field and is closed in the finally
                // block; the field stays open for the click and download handlers.
                DataManager dataManager = new DataManager(getActivity());
                Activity activity = this.getActivity();
                // Reset here because updateMainActionIcon can only turn any_unlocked on, never
                // off.
                any_unlocked = false;
                any_can_be_downloaded = false;
                purchase = new PurchaseHelper(this.getActivity());
                GridHelper grid_helper = new GridHelper(getActivity(), subitems);

                // Clears rows from an earlier answer before rebuilding.
                subitems.removeAllViews();

                try {
                    Cursor c = dataManager.findPagesWithIDs(pageIDArray);
                    // The shown count is the cursor's row count, not the length of pageIDArray.
                    int video_count = c.getCount();

                    // Playlist video count
                    if (video_count == 1){
                        // One row gives "1 VIDEO"; any other count, including zero, gives for
                        // example "0 VIDEOS" or "3 VIDEOS".
                        playlist_count.setText("1 VIDEO");
                    } else {
                        playlist_count.setText(String.valueOf(c.getCount()) + " VIDEOS");
                    }

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // For each result
                    while (c.moveToNext()) {
                        View subitem = inflater.inflate(R.layout.playlist_video_item, subitems, false);

                        // Gather video info
                        String page_path = dataManager.currentPagePath(c);
                        long page_id = dataManager.getPageID(page_path);
                        String category_title = dataManager.getPageCategoryNames(page_path);
                        String video_title = dataManager.currentPageName(c);
                        String poster_url = dataManager.currentPageImageURL(c);
                        String s = "intosport://content-pages/" + page_path + "/?category=" + dataManager.currentPageMainCategory(c);

                        // The default tag holds the navigation node, and tag_id holds the page ID
                        // as a Long; findResultViewByPageID, updateMainActionIcon and both action
                        // modes read it back with a Long cast.
                        NavigationNode.ContentPage node = (NavigationNode.ContentPage)NavigationNode.getFrom(activity, Uri.parse("navigation://content-pages/" + page_path + "/"));
                        subitem.setTag(node);
                        subitem.setTag(R.id.tag_id, page_id);

                        subitem.setOnClickListener(this);

                        // The arrow buttons get the page ID now; their position tags are written
                        // by setPositionTags once every row exists.
                        ImageButton move_down = (ImageButton) subitem.findViewById(R.id.move_down);
                        move_down.setTag(R.id.tag_id, page_id);
                        move_down.setOnClickListener(this);

                        ImageButton move_up = (ImageButton) subitem.findViewById(R.id.move_up);
                        move_up.setTag(R.id.tag_id, page_id);
                        move_up.setOnClickListener(this);

                        // Long press starts or toggles bulk selection, but only for user
                        // playlists.
                        subitem.setOnLongClickListener(this);


                        ImageView thumbnail = (ImageView) subitem.findViewById(R.id.result_thumbnail);
                        dataManager.putImageFromURL("video", page_id, poster_url, thumbnail);

                        // Find and display cell icon
                        int download_status = downloader.getDownloadStatus(page_id);
                        boolean is_locked = dataManager.isPageLocked(page_path);

                        // The row icon reflects both whether the page is locked and its current
                        // download status.
                        grid_helper.setAppropriateCellIcon(subitem, is_locked, download_status);

                        // The first row fills the description (on large screens only) and also
                        // supplies the playlist poster.
                        if (c.isFirst()) {
                            updateDescriptionSection(subitem);
                            dataManager.putImageFromURL("video", page_id, poster_url, poster_view);
                        }

                        // If we're on a tablet, hide the arrow - tapping a video there only shows its description
                        if (device.isLarge()){
                            View go_arrow = subitem.findViewById(R.id.go_arrow);
                            if (go_arrow != null)
                                go_arrow.setVisibility(View.GONE);
                        }

                        TextView title_label = (TextView) subitem.findViewById(R.id.result_title);
                        title_label.setText(video_title);

                        TextView subtitle_label = (TextView) subitem.findViewById(R.id.result_subtitle);
                        subtitle_label.setText(category_title);


                        subitems.addView(subitem);
                    }
                    // Both calls below walk the complete row list, so they run only after the loop
                    // has added every row.
                    c.close();
                    updateMainActionIcon();
                    setPositionTags();


                } finally {
                    // Close the database.
                    dataManager.close();
                    // On the normal path updateMainActionIcon has already released and cleared the
                    // purchase helper, so this check skips a second release.
                    if (purchase != null)
                        purchase.onDestroy();
                    purchase = null;
                    grid_helper.onDestroy();
                }
            }
        }
    }

    /**
     * Hands the currently loaded playlist to OfflinePlaylistManager; before any playlist loads it
     * passes null.
     */
    public void checkOfflineAndDownload(){
        new OfflinePlaylistManager(getActivity()).checkOfflineAndDownload(playlist);
    }

    /**
     * Stores each row's index on both arrow buttons for onClick and hides the arrows that cannot
     * move: with three rows, row 0 hides up and row 2 hides down, and a single row hides both.
     */
    private void setPositionTags(){
        ViewGroup results = (ViewGroup)playlist_view.findViewById(R.id.playlist_videos_list);
        int video_count = results.getChildCount();
        // For each result

        for (int i = 0; i < video_count; i++) {
            View v = results.getChildAt(i);

            View move_down = v.findViewById(R.id.move_down);
            move_down.setTag(R.id.tag_current_position, i);

            if (i == video_count - 1)
                move_down.setVisibility(View.INVISIBLE);
            else
                move_down.setVisibility(View.VISIBLE);

            View move_up = v.findViewById(R.id.move_up);
            move_up.setTag(R.id.tag_current_position, i);
            if (i == 0)
                move_up.setVisibility(View.INVISIBLE);
            else
                move_up.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Sets the playlist action button from every row's lock and download state, reading page IDs
     * from row tags, so it reflects any reordering or deletion.
     */
    private void updateMainActionIcon(){
        if (dataManager == null)
            dataManager = new DataManager(getActivity());

        if (purchase == null)
            purchase = new PurchaseHelper(getActivity());

        ViewGroup results = (ViewGroup)playlist_view.findViewById(R.id.playlist_videos_list);
        int video_count = results.getChildCount();
        // For each result
        any_can_be_downloaded = false;

        for (int i = 0; i < video_count; i++) {
            View v = results.getChildAt(i);

            // Every row built in onPlaylists has this tag, so the cast does not meet a null here.
            long page_id = (Long) v.getTag(R.id.tag_id);

            int download_status = downloader.getDownloadStatus(page_id);
            boolean is_locked = dataManager.isPageLocked(page_id);

            // A row counts as available when it is unlocked or a purchase exists. Only available
            // rows that are not COMPLETE turn on the download icon.
            if (!is_locked || purchase.hasPurchased()) {
                any_unlocked = true;
                if (!any_can_be_downloaded && download_status != DownloadStatus.COMPLETE)
                    any_can_be_downloaded = true;
            }
        }

        // The download icon wins if any available row is not complete; otherwise a lock is shown
        // when rows exist but none is available, else play. Example: two locked rows and no
        // purchase give the lock; an empty list gives play.
        ImageButton action_button = (ImageButton)playlist_view.findViewById(R.id.playlist_action_button);
        if (any_can_be_downloaded)
            action_button.setImageResource(R.drawable.ic_video_download);
        else {
            if (!any_unlocked && video_count != 0)
                action_button.setImageResource(R.drawable.ic_video_lock);
            else
                action_button.setImageResource(R.drawable.ic_video_play);
        }

        // Released immediately, so the next caller creates a fresh helper.
        purchase.onDestroy();
        purchase = null;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the database and the downloader link; after this no further download callbacks
        // update rows.
        if (dataManager != null) {
            dataManager.close();
        }
        dataManager = null;

        if (downloader != null)
            downloader.detach();
        downloader = null;
    }

    /**
     * Queues every available page of pageIDArray in playlist order, using the same rule as
     * updateMainActionIcon: unlocked, or any purchase exists.
     */
    private void downloadVideos(){
        if (purchase == null)
            purchase = new PurchaseHelper(getActivity());

        // Go through and download
        for (int i = 0; i < pageIDArray.length; i++) {
            if (!dataManager.isPageLocked(pageIDArray[i]) || purchase.hasPurchased())
                downloader.queueDownload(pageIDArray[i]);
        }

        purchase.onDestroy();
        purchase = null;
    }

    public void onActionButtonClick(View v){
        Log.i(TAG, "onActionButtonClick ");
        // Before the playlist has loaded there is nothing to download or play.
        if (pageIDArray == null)
            return;
        Log.i(TAG, Arrays.toString(pageIDArray));
        // The button's behavior follows the last icon computation: download when any available
        // video is incomplete, otherwise play.
        if (any_can_be_downloaded) {
            downloadVideos();
        } else {
            // Play all videos locally
            ArrayList<String> video_urls = new ArrayList<String>();

            // Pages without a download location are skipped, so the player gets only downloaded
            // files, in playlist order.
            for (int i = 0; i < pageIDArray.length; i++) {
                Uri dl_uri = downloader.getDownloadLocation(pageIDArray[i]);
                if (dl_uri != null)
                    video_urls.add(dl_uri.toString());
            }

            Intent intent = new Intent(getActivity(), VideoActivity.class);
            // Passed as a string list under the "video_urls" extra; the list can be empty.
            intent.putExtra("video_urls", video_urls);
            getActivity().startActivity(intent);
        }
    }


    /**
     * Linear scan over the rows; returns the first row whose tag_id matches, or null, for example
     * when a download event is for a page not in this playlist.
     */
    private View findResultViewByPageID(long page_id){
        ViewGroup results = (ViewGroup)playlist_view.findViewById(R.id.playlist_videos_list);
        // Iterate through all views!
        for (int i = 0; i < results.getChildCount(); i++) {
            View v = results.getChildAt(i);

            if (v.getTag(R.id.tag_id) != null) {
                long id = (Long) v.getTag(R.id.tag_id);
                if (page_id == id) {
                    return v;
                }
            }
        }
        return null;
    }

    private void updateProgressBar(View download_view){
        // The view must be a row carrying a tag_id, as returned by findResultViewByPageID.
        long page_id = (Long) download_view.getTag(R.id.tag_id);
        ProgressBar download_progress_bar = (ProgressBar) download_view.findViewById(R.id.download_progress_bar);
        int dl_status = downloader.getDownloadStatus(page_id);
        // COMPLETE hides the bar and recomputes the main action icon, since that icon depends on
        // every row's status. IN_PROGRESS shows the bar, QUEUED shows it reset to 0, and any other
        // status leaves it untouched.
        if (dl_status == DownloadStatus.COMPLETE) {
            download_progress_bar.setVisibility(View.INVISIBLE);
            updateMainActionIcon();
        } else if (dl_status == DownloadStatus.IN_PROGRESS)
            download_progress_bar.setVisibility(View.VISIBLE);
        else if (dl_status == DownloadStatus.QUEUED) {
            download_progress_bar.setVisibility(View.VISIBLE);
            download_progress_bar.setProgress(0);
        }
    }

    @Override
    public void onDownloadProgress(long pageId, float completion) {
        // Events for pages without a row here are ignored.
        View download_view = findResultViewByPageID(pageId);
        if (download_view != null) {

            // This runs first so that a QUEUED reset of the bar to 0 is immediately overwritten
            // by the real progress below.
            updateProgressBar(download_view);

            ProgressBar download_progress_bar = (ProgressBar) download_view.findViewById(R.id.download_progress_bar);
            // completion runs from 0 to 1; for example 0.456 becomes a progress of 46.
            download_progress_bar.setProgress(Math.round(completion * 100));

            // Only the exact value 1.0 refreshes the row icon, so it changes from its download
            // state to the completed one.
            if (completion == 1.0f) {
                GridHelper grid_helper = new GridHelper(getActivity(), subitems);
                grid_helper.setAppropriateCellIcon(download_view,
                        dataManager.isPageLocked(pageId),
                        downloader.getDownloadStatus(pageId));

            }

        }
    }

    @Override
    public void onDownloadStatusChange(long id, int status) {
        // Status changes only adjust the progress bar and, on completion, the main action icon.
        View view = findResultViewByPageID(id);
        if (view != null)
            updateProgressBar(view);
    }

    /**
     * Reads the current offline state for playlist_id and shows it on whichever control
     * onCreateView left visible; if the switch is hidden and the layout has no toggle button,
     * nothing is set.
     */
    private void updateOfflineSwitch(){
        CompoundButton offline_switch = (CompoundButton)playlist_view.findViewById(R.id.playlist_offline_switch);
        if (offline_switch.getVisibility() != View.VISIBLE)
            offline_switch = (CompoundButton)playlist_view.findViewById(R.id.playlist_offline_toggle_button);
        OfflinePlaylistManager offline_manager = new OfflinePlaylistManager(getActivity());
        if (offline_switch != null)
            offline_switch.setChecked(offline_manager.isOffline(playlist_id));
    }


    @Override
    public void onClick(View v) {
        // While bulk selection is active, every tap toggles selection just like a long press,
        // instead of moving or opening a row.
        if (actionMode != null && action_type.equals("bulk_action")){
            onLongClick(v);
        } else if (v.getId() == R.id.move_down) {
            // Example moving down: position 1 of 3 rows passes 3 > 2, so the row is removed at 1
            // and reinserted at 2; the last row fails the check. The new order is only local until
            // Done is pressed.
            int position = (Integer)v.getTag(R.id.tag_current_position);
            long page_id = (Long)v.getTag(R.id.tag_id);

            LinearLayout results = (LinearLayout) playlist_view.findViewById(R.id.playlist_videos_list);

            View moving_row = findResultViewByPageID(page_id);

            // removeViewAt runs before addView, so position + 1 indexes the list after the
            // removal.
            if (results.getChildCount() > position + 1) {
                results.removeViewAt(position);
                results.addView(moving_row, position+1);
                setPositionTags();
            }



        } else if (v.getId() == R.id.move_up) {
            // Example moving up: position 2 is reinserted at 1; position 0 fails the check and
            // stays in place.
            int position = (Integer)v.getTag(R.id.tag_current_position);
            long page_id = (Long)v.getTag(R.id.tag_id);

            LinearLayout results = (LinearLayout) playlist_view.findViewById(R.id.playlist_videos_list);

            View moving_row = findResultViewByPageID(page_id);

            if (position > 0) {
                results.removeViewAt(position);
                results.addView(moving_row, position-1);
                setPositionTags();
            }
        } else {
            // A plain tap does nothing while reorder mode is open.
            if (actionMode == null) {
                // If on a tablet, show the description!
                if (device.isLarge()) {
                    updateDescriptionSection(v);
                } else {

                    // On phones the tapped row opens the video page screen, with links built from
                    // the page path and the playlist name as its title.
                    long pageId = (Long) v.getTag(R.id.tag_id);
                    final Intent intent = new Intent(getActivity(), VideoWebViewActivity.class);
                    String page_path = dataManager.getPagePathForExternalID(pageId);
                    String link = "intosport://content-pages/" + page_path;
                    String uri = "navigation://content-pages/" + page_path;
                    String title = this.playlist.getName();

                    intent.putExtra("context_link", link);
                    intent.putExtra("navigation_uri", uri);
                    intent.putExtra("EXTRA_OVERRIDE_TITLE", title);

                    Activity activity = getActivity();
                    activity.startActivity(intent);
                    // The slide animations must be set right after startActivity to apply to this
                    // transition.
                    activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

                }
            }
        }
    }

    /**
     * Clears the selected state of every row, used before marking the row whose description is
     * shown.
     */
    private void deselectAll(){
        ViewGroup results = (ViewGroup)playlist_view.findViewById(R.id.playlist_videos_list);

        for (int i = 0; i < results.getChildCount(); i++) {
            results.getChildAt(i).setSelected(false);
        }

    }

    /**
     * Only large screens have a description section; the shown row is marked selected so it stands
     * out from the others.
     */
    private void updateDescriptionSection(View v){

        if (device.isLarge()) {
            deselectAll();
            v.setSelected(true);

            long pageId = (Long) v.getTag(R.id.tag_id);

            // The field is cleared in onStop, so reopen it when the playlist is reloaded on resume
            if (dataManager == null)
                dataManager = new DataManager(getActivity());

            String page_path = dataManager.getPagePathForExternalID(pageId);
            TextView video_description = (TextView) playlist_view.findViewById(R.id.playlist_video_description);
            // The description is stored as HTML, so it is rendered through Html.fromHtml rather
            // than set as plain text.
            video_description.setText(Html.fromHtml(dataManager.getPageDescription(page_path)));
        }
    }

    /**
     * Receives playlist IDs through onPlaylistUpdate.
     */
    public interface OnPlaylistUpdateListener {
        public void onPlaylistUpdate(long[] playlistIds);
    }


    /**
     * actionMode is non-null while a contextual bar is open; action_type is "reorder" or
     * "bulk_action" and decides how onClick treats taps.
     */
    private ActionMode actionMode;
    private String action_type;

    /**
     * Shows the arrow buttons and hides the go arrow on every row, then opens the reorder bar;
     * always returns true.
     */
    public boolean onClickReorder(){
        ViewGroup results = (ViewGroup) playlist_view.findViewById(R.id.playlist_videos_list);

        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            row.findViewById(R.id.reorder_buttons).setVisibility(View.VISIBLE);
            row.findViewById(R.id.go_arrow).setVisibility(View.INVISIBLE);
        }

        action_type = "reorder";
        actionMode = ((ActionBarActivity)getActivity()).startSupportActionMode(actionModeReorderCallback);
        return true;
    }

    /**
     * Reorder mode: arrows move rows locally, and the Done item saves the resulting order.
     */
    private ActionMode.Callback actionModeReorderCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_playlist_reorder_view, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Done saves the order: page IDs are collected in the current child order and sent as
            // the playlist's new video list.
            if (item.getItemId() == R.id.action_done) {

                ViewGroup results = (ViewGroup) playlist_view.findViewById(R.id.playlist_videos_list);
                long[] playlist_video_ids = new long[results.getChildCount()];
                for (int i = 0; i < results.getChildCount(); i++) {
                    View row = results.getChildAt(i);
                    row.findViewById(R.id.reorder_buttons).setVisibility(View.INVISIBLE);
                    row.findViewById(R.id.go_arrow).setVisibility(View.VISIBLE);
                    playlist_video_ids[i] = (Long) row.getTag(R.id.tag_id);
                }


                api.updateUserPlaylistAsync(playlist_id, playlist.getName(), playlist_video_ids);

                mode.finish(); // Action picked, so close the CAB
                return true;
            } else {
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including through onStop, so rows always return to their
            // normal arrows.
            actionMode = null;
            action_type = null;

            ViewGroup results = (ViewGroup) playlist_view.findViewById(R.id.playlist_videos_list);

            for (int i = 0; i < results.getChildCount(); i++) {
                View row = results.getChildAt(i);
                row.findViewById(R.id.reorder_buttons).setVisibility(View.INVISIBLE);
                row.findViewById(R.id.go_arrow).setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public boolean onLongClick(View v) {

        // Official playlists return false, leaving the long press unhandled and starting no
        // selection.
        if (user_playlist) {
            if (v.isSelected()) {
                v.setSelected(false);

                LinearLayout results = (LinearLayout) rootView.findViewById(R.id.playlist_videos_list);
                // Figure out if there are any selected...
                if (actionMode != null) {
                    boolean anySelected = false;
                    for (int i = 0; i < results.getChildCount(); i++) {
                        if (results.getChildAt(i).isSelected()) {
                            anySelected = true;
                            break;
                        }
                    }

                    // Deselecting the last selected row closes the bulk bar.
                    if (!anySelected)
                        actionMode.finish();
                }

            } else {
                v.setSelected(true);

                // Only the first selection starts the bar; later long presses just add rows.
                if (actionMode == null) {
                    action_type = "bulk_action";
                    // Start the CAB using the ActionMode.Callback defined above
                    actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(actionModeCallback);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Bulk mode: the delete item removes the selected rows and saves the rest as the playlist.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.playlist_context, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_del_playlist) {
                // Get the views
                ViewGroup results = (ViewGroup) rootView.findViewById(R.id.playlist_videos_list);
                ArrayList<Long> ids = new ArrayList<Long>();
                // Get IDs, in their on-screen order
                for (int i = results.getChildCount() - 1; i >= 0; i--) {
                    View v = results.getChildAt(i);
                    if (v.isSelected())
                        ((ViewGroup) v.getParent()).removeView(v);
                    else {
                        Object id_tag = v.getTag(R.id.tag_id);
                        if (id_tag != null)
                            ids.add(0, (Long) id_tag);
                    }
                }

                long[] idarr = new long[ids.size()];
                for (int i = 0; i < idarr.length; i++) {
                    idarr[i] = ids.get(i);
                }
                // The remaining IDs are sent as the playlist's videos, as the reorder action does.
                api.updateUserPlaylistAsync(playlist_id, playlist.getName(), idarr);
                mode.finish(); // Action picked, so close the CAB
                return true;
            } else {
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only selection is cleared here; rows removed by the delete action stay removed.
            actionMode = null;
            ViewGroup results = (ViewGroup) rootView.findViewById(R.id.playlist_videos_list);
            for (int i = 0; i < results.getChildCount(); i++) {
                results.getChildAt(i).setSelected(false);
            }
        }
    };

}
