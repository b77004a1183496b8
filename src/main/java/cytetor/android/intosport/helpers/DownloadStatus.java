/*
 * Plain int constants naming a page's download state; the download manager maps the platform's
 * status codes onto these five values.
 */
package cytetor.android.intosport.helpers;

/**
 * Download status codes.
 */
public class DownloadStatus {
    public static final int NONE = 0;
    public static final int QUEUED = 1;
    public static final int IN_PROGRESS = 2;
    public static final int COMPLETE = 3;
    public static final int FAILED = 4;
}
