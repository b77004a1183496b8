package cytetor.android.intosport.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Downloads a page of text into a string. Override onPostExecute to handle the
 * result.
 */
public abstract class DownloadText extends AsyncTask<String, Integer, String> {
    private static final String TAG = "DownloadText";
    final int BUF_LEN = 16384;

    /**
     * Only the first argument is used, as the URL. Extra arguments are ignored.
     */
    @Override
    protected String doInBackground(String... argStrings) {
        return downloadText(argStrings[0]);
    }
    
    /**
     * Override this method to set any HTTP request parameters, such as
     * timeouts, request method, the User-Agent header, etc.
     * @param connection The HttpURLConnection to be configured.
     */
    protected void initConnection(HttpURLConnection connection) {
        return;
    }

    /**
     * Download the contents of a URL to a String.
     * @param _url
     * @return Response body on success or null on failure
     */
    private String downloadText(String _url) {
        Log.d(TAG, "Downloading text: " + _url);
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        String res = null;

        try {
            URL url = new URL(_url);
            urlConnection = (HttpURLConnection)url.openConnection();
            initConnection(urlConnection);
            in = urlConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(in, Charset.forName("UTF-8")); 
            // ^ default charset on Android isn't necessarily UTF8.
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[BUF_LEN];
            int count;

            // read may return fewer than BUF_LEN chars, so only count chars are appended. -1 marks
            // the end of the stream.
            while ((count = isr.read(buf, 0, BUF_LEN)) != -1) {
                sb.append(buf, 0, count);
            }
            if (in != null) {
                in.close();
            }
            res = sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error fetching text", e);
        }
        return res;
    }

    @Override
    protected abstract void onPostExecute(String text);
}
