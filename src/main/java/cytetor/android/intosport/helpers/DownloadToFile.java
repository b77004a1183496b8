package cytetor.android.intosport.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file to a local location, given a URL and local filename. Subscribe to
 * the result by overriding onPostExecute().
 */
public abstract class DownloadToFile extends AsyncTask<String, Void, Void> {
    private static final String TAG = "DownloadToFile";
    final int BUF_LEN = 16384;

    @Override
    /** @param argStrings[0] URL of the source file.
      * @param argStrings[1] Local absolute path of destination file.
      */
    protected Void doInBackground(String... argStrings) {
        beginDownload(argStrings[0], new File(argStrings[1]));
        return null;
    }

    /**
     * Subclass should override this method to set any HTTP request parameters, such as
     * timeouts, request method, the User-Agent header, etc.
     * @param connection The HttpURLConnection to be configured.
     */
    protected void initConnection(HttpURLConnection connection) {
        return;
    }

    private void beginDownload(String _url, File file) {
        InputStream in = null;
        HttpURLConnection urlConnection = null;

        try {
            // The destination file is opened, replacing any existing content, before the URL is
            // contacted. After a failure the file is deleted, so no partial file is left.
            FileOutputStream out = new FileOutputStream(file);
            URL url = new URL(_url);
            urlConnection = (HttpURLConnection)url.openConnection();
            initConnection(urlConnection);
            in = urlConnection.getInputStream();
            byte[] buf = new byte[BUF_LEN];
            int count;
            
            // Writes only count bytes, since the last read is usually shorter than the buffer.
            while ((count = in.read(buf, 0, BUF_LEN)) != -1) {
                out.write(buf, 0, count);
            }
            out.close();
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching file", e);
            file.delete();
        }
    }
}
