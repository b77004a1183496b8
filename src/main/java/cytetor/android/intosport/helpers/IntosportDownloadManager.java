/*
 * Tracks video downloads per page by storing, through DataManager, the Android download ID
 * assigned to each page and asking the platform DownloadManager for status and byte counts. attach
 * must be called first, since it creates the DataManager, looks up the system service and starts a
 * Handler task. Every DL_UPDATE_PERIOD milliseconds that task queries all recorded downloads and
 * pushes progress and status to the listener; detach closes the DataManager and stops the task.
 * Page IDs are converted to download IDs for every query, and results are mapped back to page IDs
 * and to DownloadStatus codes through convertStatus. A page with no download ID but a recorded
 * location is reported as complete.
 */
package cytetor.android.intosport.helpers;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

/**
 * Manages video downloads through Android's DownloadManager.
 *
 * All download-related information in this class uses the ID of the INTOSPORT page.
 * This class handles Android download IDs internally and sometimes has to convert
 * between them.
 */
public class IntosportDownloadManager implements DownloadManager {
    /**
     * Number of milliseconds to wait before the download manager checks on the
     * progress of an active download.
     */
    public static final int DL_UPDATE_PERIOD = 250;
    private static final String TAG = "DownloadManager";

    private Context context;
    private DataManager dataManager;
    android.app.DownloadManager androidDLManager;
    DownloadListener listener;

    /**
     * Created at construction, so the Handler binds to the constructing thread's Looper; the poll
     * task and listener callbacks run on that thread, which must have a Looper.
     */
    private Handler dlUpdateHandler = new Handler();
    /**
     * Polls once per period; the outer finally reposts it after every run, including early returns
     * and exceptions, so polling continues until detach removes it.
     */
    private Runnable dlUpdateTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Nothing is queried until attach has created the DataManager and a listener is
                // set, but the task still reschedules itself.
                if (dataManager == null || listener == null) {
                    return;
                }

                // Get a list of all download IDs
                Cursor c = dataManager.findDownloads();
                long[] download_ids;
                try {
                    download_ids = new long[c.getCount()];
                    // With no recorded downloads the system query is skipped entirely.
                    if (download_ids.length == 0) {
                        return;
                    }
                    int i = 0;
                    while (c.moveToNext()) {
                        // The array is sized from getCount, and each row's download ID is read in
                        // cursor order.
                        download_ids[i++] = dataManager.getCurrentDownloadID(c);
                    }
                } finally {
                    c.close();
                }

                // Check the status of each download
                android.app.DownloadManager.Query dlQuery = new android.app.DownloadManager.Query();
                // One system query covers every recorded download ID instead of one query per
                // page.
                dlQuery.setFilterById(download_ids);
                c = androidDLManager.query(dlQuery);
                try {
                    int colpos_id = c.getColumnIndex(android.app.DownloadManager.COLUMN_ID);
                    int colpos_bytes_downloaded = c.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int colpos_bytes_total = c.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int colpos_status = c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS);
                    while (c.moveToNext()) {
                        long download_id = c.getLong(colpos_id);
                        // Each row is mapped back from the Android download ID to the page ID the
                        // listener expects.
                        long page_id = dataManager.getPageIDForDownload(download_id);
                        long bytes_downloaded = c.getLong(colpos_bytes_downloaded);
                        long bytes_total = c.getLong(colpos_bytes_total);
                        int status = convertStatus(c.getInt(colpos_status));
                        // Both callbacks fire for every download on every tick, changed or not;
                        // e.g. 5,000,000 of 20,000,000 bytes is reported as 0.25.
                        listener.onDownloadProgress(page_id, (float)bytes_downloaded / bytes_total);
                        listener.onDownloadStatusChange(page_id, status);
                    }
                } finally {
                    c.close();
                }
            } finally {
                dlUpdateHandler.postDelayed(this, DL_UPDATE_PERIOD);
            }
        }
    };

    @Override
    public void attach(Context _context) {
        // Null is rejected up front because every later call depends on the DataManager and the
        // service obtained from this context.
        if (_context == null) {
            throw new NullPointerException();
        }
        context = _context;
        dataManager = new DataManager(context);
        androidDLManager = (android.app.DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Log.d(TAG, String.valueOf(androidDLManager));
        IntentFilter dlFilter = new IntentFilter();
        dlFilter.addAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The first poll runs one period after attach and then keeps reposting itself.
        dlUpdateHandler.postDelayed(dlUpdateTask, DL_UPDATE_PERIOD);
    }

    @Override
    public void detach() {
        // After this, methods that use dataManager throw NullPointerException until attach is
        // called again; the listener is left in place.
        dataManager.close();
        dataManager = null;
        context = null;
        dlUpdateHandler.removeCallbacks(dlUpdateTask);
    }

    @Override
    public void queueDownload(long page_id) {
        android.app.DownloadManager.Request androidDLRequest;

        // A stored download ID for the page decides whether the system must be asked before
        // queueing again.
        Long existing_download = dataManager.getDownloadID(page_id);
        if (existing_download != null) {
            // Skip if the download is pending, running, paused or complete; otherwise queue it again.
            android.app.DownloadManager.Query dlQuery = new android.app.DownloadManager.Query();
            dlQuery.setFilterById(existing_download);
            Cursor c = androidDLManager.query(dlQuery);
            try {
                // If the system has no row for the old ID, or that download failed, execution
                // falls through and a fresh request replaces it.
                if (c.moveToNext()) {
                    int status = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
                    switch (status) {
                    case android.app.DownloadManager.STATUS_PENDING:
                    case android.app.DownloadManager.STATUS_RUNNING:
                    case android.app.DownloadManager.STATUS_PAUSED:
                    case android.app.DownloadManager.STATUS_SUCCESSFUL:
                        return;
                    }
                }
            } finally {
                c.close();
            }
        }

        // The page row supplies the video URL and the download title.
        Context context = dataManager.getContext();
        Cursor c = dataManager.findPageWithID(page_id);
        try {
            // An unknown page is logged and nothing is queued.
            if (!c.moveToNext()) {
                Log.e(TAG, "Attempt to download nonexistent page: " + page_id);
                return;
            }
            Uri video_uri = Uri.parse(dataManager.currentPageVideoURL(c));
            androidDLRequest = new android.app.DownloadManager.Request(video_uri);
            androidDLRequest.setVisibleInDownloadsUi(false);
            androidDLRequest.setTitle(dataManager.currentPageName(c));
            // The file goes in the app's external Movies directory, named after the URL's last
            // path segment; e.g. a URL ending in /clips/run.mp4 is saved as run.mp4.
            androidDLRequest.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES,
                                                              video_uri.getLastPathSegment());
        } finally {
            c.close();
        }
        // Enqueueing happens after the page cursor is closed; the new ID overwrites any stale one
        // stored for the page.
        long download_id = androidDLManager.enqueue(androidDLRequest);
        dataManager.setDownloadID(page_id, download_id);
    }

    @Override
    public long[] getDownloads() {
        Cursor c = dataManager.findDownloads();
        try {
            long[] pages_list = new long[c.getCount()];
            for (int i = 0; i < pages_list.length; i++) {
                // If the cursor yields fewer rows than getCount reported, the array is truncated
                // to the rows actually read.
                if (!c.moveToNext()) {
                    Log.e(TAG, "Cursor has wrong number of rows");
                    return Arrays.copyOf(pages_list, i);
                }
                pages_list[i] = dataManager.getCurrentDownloadPageID(c);
            }
            return pages_list;
        } finally {
            c.close();
        }
    }

    @Override
    public float getDownloadCompletion(long page_id) {
        // Returns 0 when no ID is stored, the system has no row, or the total size is 0; otherwise
        // it divides the byte counts, e.g. 3,000 of 12,000 bytes gives 0.25.
        Long download_id = dataManager.getDownloadID(page_id);
        if (download_id != null) {
            android.app.DownloadManager.Query dlQuery = new android.app.DownloadManager.Query();
            dlQuery.setFilterById(download_id);
            Cursor c = androidDLManager.query(dlQuery);
            try {
                if (c.moveToNext()) {
                    long total_bytes = c.getLong(c.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long bytes_downloaded = c.getLong(c.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    if (total_bytes == 0) {
                        return 0;
                    }
                    return (float)bytes_downloaded / total_bytes;
                }
            } finally {
                c.close();
            }
        }
        return 0;
    }

    @Override
    public int getDownloadStatus(long page_id) {
        Long download_id = dataManager.getDownloadID(page_id);
        // Without a download ID, a recorded location alone is enough for the page to be reported
        // as COMPLETE.
        if (download_id == null) {
            if (dataManager.getDownloadLocation(page_id) != null) {
                return DownloadStatus.COMPLETE;
            } else {
                return DownloadStatus.NONE;
            }
        }
        android.app.DownloadManager.Query dlQuery = new android.app.DownloadManager.Query();
        dlQuery.setFilterById(download_id);
        Cursor c = androidDLManager.query(dlQuery);
        try {
            if (c.moveToNext()) {
                int status = c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
                return convertStatus(status);
            } else {
                // This download_id is stored for the page, but no such record can be found
                // in DownloadManager's database. Discard it from Intosport's database.
                dataManager.setDownloadID(page_id, null);
                return DownloadStatus.NONE;
            }
        } finally {
            c.close();
        }
    }

    private int convertStatus(int android_status) {
        int status;
        switch (android_status) {
            // Paused and pending both map to QUEUED, since neither is transferring bytes.
            case android.app.DownloadManager.STATUS_PAUSED:
            case android.app.DownloadManager.STATUS_PENDING:
                status = DownloadStatus.QUEUED;
                break;
            case android.app.DownloadManager.STATUS_RUNNING:
                status = DownloadStatus.IN_PROGRESS;
                break;
            case android.app.DownloadManager.STATUS_SUCCESSFUL:
                status = DownloadStatus.COMPLETE;
                break;
            case android.app.DownloadManager.STATUS_FAILED:
                status = DownloadStatus.FAILED;
                break;
            // Any code not listed is logged and treated as FAILED.
            default:
                Log.e(TAG, "Unknown download status ID: " + android_status);
                status = DownloadStatus.FAILED;
        }
        return status;
    }

    @Override
    public void cancelDownload(long page_id) {
        Long download_id = dataManager.getDownloadID(page_id);
        if (download_id != null) {
            // remove stops the system download and deletes any partial or complete file it wrote;
            // clearing the ID then makes the page report NONE unless a location is recorded.
            androidDLManager.remove(download_id);
            dataManager.setDownloadID(page_id, null);
        }
    }

    @Override
    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void deleteDownload(long id) {
        // With a recorded location, the file at that URI's path is deleted and the page's download
        // record dropped; otherwise any in-flight download is cancelled instead.
        Uri location = dataManager.getDownloadLocation(id);
        if (location != null) {
            new File(location.getPath()).delete();
            dataManager.deleteDownloadForPageID(id);
        } else {
            cancelDownload(id);
        }
    }

    @Override
    public Uri getDownloadLocation(long id) {
        // Reads the stored location only; it does not consult the system download or check that
        // the file exists.
        return dataManager.getDownloadLocation(id);
    }
}
