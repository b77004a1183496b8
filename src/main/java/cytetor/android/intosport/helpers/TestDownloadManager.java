/*
 * Simulates downloads without any network. queueDownload starts a 30-second CountDownTimer for an
 * ID. The timer moves its status from QUEUED to IN_PROGRESS to COMPLETE and reports progress to
 * the listener about once a second. All state lives in static lists that share one index per
 * download, so every instance sees the same downloads, and entries are never removed.
 * cancelDownload stops the timer and resets the status to NONE, after which queueing that ID
 * starts it again from zero.
 */
package cytetor.android.intosport.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.List;

public class TestDownloadManager implements DownloadManager {

    /**
     * Only one listener is held, and each set replaces it; the status callbacks are skipped while
     * it is null.
     */
    private DownloadListener listener;

    /** Class properties matched by positional references */
    private static List<Long> download_ids = new ArrayList<>();
    /**
     * This list and the next two line up with download_ids, so index i in each describes the same
     * download, and queueDownload appends to all four together to keep them aligned.
     */
    private static List<Integer> download_statuses = new ArrayList<>();
    private static List<Float> download_completions = new ArrayList<>();
    /**
     * A slot is null whenever no timer is running for that download.
     */
    private static List<CountDownTimer> download_timers = new ArrayList<>();

    public TestDownloadManager() {
    }


    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }


    public void attach(Context context) {
        // nothing to do
    }

    public void detach() {
        // nothing to do
    }


    public long[] getDownloads() {
        long[] ids = new long[download_ids.size()];
        for (int i=0; i<ids.length; i++) {
            ids[i] = download_ids.get(i);
        }
        return ids;
    }


    public int getDownloadStatus(long id) {

        // This is a linear search where the first match wins; queueDownload never appends an ID
        // twice, so there is at most one match.
        for (int i=0; i<download_ids.size(); i++) {
            if (download_ids.get(i) == id) {
                return download_statuses.get(i);
            }
        }

        // no download by this ID
        return DownloadStatus.NONE;
    }


    public float getDownloadCompletion(long id) {

        for (int i=0; i<download_ids.size(); i++) {
            if (download_ids.get(i) == id) {
                return download_completions.get(i);
            }
        }

        // no download by this ID
        return 0f;
    }

    public Uri getDownloadLocation(long id) {
        // No file is ever produced, so there is never a location to return.
        return null;
    }


    public void queueDownload(long id) {

        // save this download by this ID
        int new_index = -1;
        for (int i=0; i<download_ids.size(); i++) {
            if (download_ids.get(i) == id) {
                new_index = i;
                break;
            }
        }
        // A value of -1 means the ID is unknown, so a fresh slot is appended with status NONE,
        // completion 0 and no timer.
        if (new_index == -1) {
            // new download!
            new_index = download_ids.size();
            download_ids.add(id);
            download_statuses.add(DownloadStatus.NONE);
            download_completions.add(0f);
            download_timers.add(null);
        }

        // queue this download
        switch (download_statuses.get(new_index)) {

        // Only a NONE download is started; any other status, such as QUEUED, IN_PROGRESS or
        // COMPLETE, leaves it untouched.
        case DownloadStatus.NONE:
            // start of a new download

            // status is now "queued"
            download_statuses.set(new_index, DownloadStatus.QUEUED);
            if (listener != null) listener.onDownloadStatusChange(id, DownloadStatus.QUEUED);
            initDownload(new_index);

            break;
        }
    }


    /**
     * The timer keeps pos and uses it as its index, which stays valid because slots are never
     * removed or reordered.
     */
    private void initDownload(final int pos) {
        // create a timer for this download
        download_timers.set(pos, new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // on every tick of the timer

                // what should we do
                switch (download_statuses.get(pos)) {

                // A download that has just started becomes IN_PROGRESS on its first tick and then
                // falls through to report progress in that same tick.
                case DownloadStatus.NONE:
                case DownloadStatus.QUEUED:
                    // just started
                    download_statuses.set(pos, DownloadStatus.IN_PROGRESS);
                    if (listener != null) listener.onDownloadStatusChange(download_ids.get(pos), DownloadStatus.IN_PROGRESS);
                    // *FALL THROUGH*!

                case DownloadStatus.IN_PROGRESS:
                    // progressing
                    float completion = (30000-millisUntilFinished)/30000f;
                    // With 21000 ms left, completion is (30000-21000)/30000 = 0.3; the first tick,
                    // with about 30000 ms left, gives about 0.
                    download_completions.set(pos, completion);
                    listener.onDownloadProgress(download_ids.get(pos), completion);
                    break;

                // Any status other than NONE, QUEUED or IN_PROGRESS stops this timer.
                default:
                    // don't run anymore
                    cancel();
                    break;
                }
            }

            @Override
            public void onFinish() {
                download_timers.set(pos, null);

                // notify the download listener that it is complete
                download_statuses.set(pos, DownloadStatus.COMPLETE);
                if (listener != null) {
                    // Progress of exactly 1 is sent before COMPLETE, because the last tick, with
                    // about 1000 ms left, reports only about 0.97.
                    listener.onDownloadProgress(download_ids.get(pos), 1f);
                    listener.onDownloadStatusChange(download_ids.get(pos), DownloadStatus.COMPLETE);
                }
            }
        }.start());
    }


    public void cancelDownload(long id) {
        // find this download
        for (int i=0; i<download_ids.size(); i++) {
            if (download_ids.get(i) != id) continue;

            // change the status of this download, if it is active
            switch (download_statuses.get(i)) {

            // Only active downloads are reset; a NONE or COMPLETE download is left as it is and no
            // callback fires.
            case DownloadStatus.QUEUED:
            case DownloadStatus.IN_PROGRESS:
                // status is now "none"
                download_statuses.set(i, DownloadStatus.NONE);
                if (listener != null) listener.onDownloadStatusChange(id, DownloadStatus.NONE);

                // and cancel the timer
                CountDownTimer timer = download_timers.get(i);
                if (timer != null) {
                    timer.cancel();
                    download_timers.set(i, null);
                }
                break;
            }

            // The search stops at the first matching ID.
            break;
        }
    }


    public void deleteDownload(long id) {
        // nothing to do
    }
}
