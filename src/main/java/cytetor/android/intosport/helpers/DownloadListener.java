/*
 * Callbacks for progress and status changes of downloads, identified by id.
 */
package cytetor.android.intosport.helpers;

public interface DownloadListener {
    public void onDownloadProgress(long downloadID, float fraction);
    public void onDownloadStatusChange(long downloadID, int status);
}
