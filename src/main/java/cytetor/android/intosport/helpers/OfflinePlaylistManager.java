/*
 * Keeps a per-playlist "offline" flag as a boolean in the app's default shared preferences and
 * queues video downloads for playlists that carry it. The key is the prefix followed by the
 * playlist id, so playlist 42 uses "offline_playlists42". checkOfflineAndDownload runs
 * downloadVideos only when the connection check passes and the flag is set. downloadVideos skips
 * locked pages unless the purchase check succeeds, and queues every other page through a download
 * manager that stays attached to the activity for the whole loop.
 */
package cytetor.android.intosport.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OfflinePlaylistManager {
    static final String OFFLINE_PLAYLISTS_PREFIX = "offline_playlists";
    private Activity activity;
    private ConnectionManager connection_manager;

    public OfflinePlaylistManager(Activity act)
    {
        activity = act;
        connection_manager = new ConnectionManager(act.getApplicationContext());
    }

    public void setAsOffline(long playlist_id)
    {
        String offline_key = OFFLINE_PLAYLISTS_PREFIX + playlist_id;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(offline_key, true);
        edit.commit();
    }

    public void setAsNotOffline(long playlist_id)
    {
        String offline_key = OFFLINE_PLAYLISTS_PREFIX + playlist_id;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = settings.edit();
        // Stores false instead of removing the key; isOffline reads a stored false and a missing
        // key the same way.
        edit.putBoolean(offline_key, false);
        edit.commit();
        // TODO: also remove all files in folder
    }

    public boolean isOffline(long playlist_id)
    {
        String offline_key = OFFLINE_PLAYLISTS_PREFIX + playlist_id;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Playlists that were never marked have no key, so the default of false applies.
        return settings.getBoolean(offline_key, false);
    }

    /**
     * Downloads the playlist's videos if it is marked as offline and an acceptable
     * connection is available
     * @param playlist
     */
    public void checkOfflineAndDownload(APIManager.Playlist playlist) {
        // The connection is checked first, so a flagged playlist queues nothing while no
        // acceptable connection is available.
        if (connection_manager.isAcceptableConnectionAvailable()) {
            if (isOffline(playlist.getID())) {
                downloadVideos(playlist);
            }
        }
    }

    /**
     * Sends download requests
     * @param playlist
     */
    public void downloadVideos(APIManager.Playlist playlist) {
        long[] page_ids = playlist.getPageIDs();
        // Created once per call. Its billing service binds asynchronously, so until it connects,
        // hasPurchased answers only from user access or the cached preference and otherwise
        // returns false.
        PurchaseHelper purchase_helper = new PurchaseHelper(activity);
        /* Locked videos are only downloaded if all videos have been bought.
         * Free videos are always downloaded. */
        DataManager dm = new DataManager(activity);
        IntosportDownloadManager mgr = new IntosportDownloadManager();
        // Must be attached before queueDownload is called and is detached once the loop ends.
        mgr.attach(activity);
        for (int i = 0; i < page_ids.length; i++) {
            if (dm.isPageLocked(page_ids[i])) {
                // skip locked videos unless purchased
                if (!purchase_helper.hasPurchased()) {
                    continue;
                }
            }
            mgr.queueDownload(page_ids[i]);
        }
        mgr.detach();
    }
}
