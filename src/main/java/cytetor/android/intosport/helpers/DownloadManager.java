package cytetor.android.intosport.helpers;

import android.content.Context;
import android.net.Uri;

/**
 * Every method takes the ID of an app page, never a platform download ID. attach must run before
 * any other call, and detach releases what it set up.
 */
public interface DownloadManager {
    /**
     * Initialize the download manager.
     */
    void attach(Context context);

    /**
     * Release objects allocated in attach.
     */
    void detach();

    /**
     * Queue a download request.
     * @param page_id ID of the page whose video we want to download.
     */
    void queueDownload(long page_id);

    /**
     * Get the IDs of all pages that have downloads recorded.
     */
    long[] getDownloads();

    /**
     * Get the completion of one download operation.
     *
     * @param page_id ID of the page whose video download we want to check.
     * @return Completion as a fraction (0 to 1).
     */
    float getDownloadCompletion(long page_id);

    /**
     * Get the download status for the given page, as defined in DownloadStatus.
     */
    int getDownloadStatus(long id);

    /**
     * Cancel an active download or failed download.
     */
    void cancelDownload(long page_id);

    /**
     * Delete a downloaded video file for the given page.
     */
    void deleteDownload(long page_id);

    /**
     * Set a listener for events related to in-progress downloads.
     */
    void setDownloadListener(DownloadListener listener);

    /**
     * Return the location of the downloaded video.
     */
    Uri getDownloadLocation(long id);
}
