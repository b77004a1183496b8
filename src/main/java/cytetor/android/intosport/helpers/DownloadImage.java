package cytetor.android.intosport.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image from the URL in strings[0] off the main thread. onPostExecute gets the
 * decoded bitmap, or null after any failure.
 */
public abstract class DownloadImage extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "DownloadImage";

    @Override
    protected Bitmap doInBackground(String... strings) {
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(strings[0]).openConnection();
            InputStream input = connection.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching image", e);
        }
        return bitmap;
    }

    @Override
    abstract protected void onPostExecute(Bitmap bitmap);
}
