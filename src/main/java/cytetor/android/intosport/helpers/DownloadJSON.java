/*
 * Fetches a URL on a background thread and parses the body as a JSON object, then passes it, or
 * null, to the subclass's onPostExecute. Subclasses can override initConnection to adjust the
 * request before the response code is read. Any exception is logged and produces null.
 */
package cytetor.android.intosport.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public abstract class DownloadJSON extends AsyncTask<String, Integer, JSONObject> {
    private static final String TAG = "DownloadJSON";
    final int BUF_LEN = 16 * 1024;


    @Override
    protected JSONObject doInBackground(String... strings) {
        // Only the first URL passed to execute is used.
        return downloadJSON(strings[0]);
    }

    @Override
    abstract protected void onPostExecute(JSONObject json);


    /**
     * Called after the connection opens and before the response code is requested, while request
     * settings can still be changed.
     */
    protected void initConnection(HttpURLConnection connection) { }

    private JSONObject downloadJSON(String _url){
        Log.d(TAG, "Downloading JSON: " + _url);

        JSONObject json = null;

        try {
            // Open the connection to our URL
            URL url = new URL(_url);

            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            initConnection(connection);

            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                // ask for the status once more if the first attempt failed
                responseCode = connection.getResponseCode();
            }
            Log.d(TAG, "JSON response code: " + responseCode);

            InputStream input;
            // For 4xx and 5xx responses the error stream is read, so a JSON error body still
            // reaches onPostExecute.
            if(responseCode >= 400 && responseCode <= 599)
                input = connection.getErrorStream();
            else
                input = connection.getInputStream();

            InputStreamReader isr = new InputStreamReader(input, Charset.forName("UTF-8"));


            StringBuilder sb = new StringBuilder();

            char[] buf = new char[BUF_LEN];

            // Reads up to 16K characters at a time until end of stream, appending only as many as
            // each read returned.
            while (true) {
                int count = isr.read(buf, 0, BUF_LEN);
                if (count == -1)
                    break;
                sb.append(buf, 0, count);
            }

            Log.d(TAG, sb.toString());
            // A body that isn't a JSON object throws here, and the catch returns null.
            json = new JSONObject(sb.toString());

            if ( input != null )
                input.close();
        } catch ( Exception e ) {
            Log.e(TAG, "Error fetching JSON", e);
        }

        return json;
    }
}
