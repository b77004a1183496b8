/*
 * Records a receipt with the backend in two asynchronous steps. First, the background step creates
 * an APIManager, registers this task as its CSRF listener and asks for a token. Then onCSRFToken
 * builds a create-receipt JSON body from the token, receipt_id and label. A DownloadText task
 * POSTs that body with the user's email and token headers to the receipts path, which LinkManager
 * resolves. A failed token request or JSON build is only logged, and nothing is sent.
 */
package cytetor.android.intosport.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.DownloadText;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.UserManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the receipt data given at construction until the token callback needs it.
 */
class RecordReceiptTask extends AsyncTask<String, Void, String> implements APIManager.OnCSRFTokenListener {

    private static final String TAG = "RecordReceiptTask";
    private APIManager api;
    private IntosportFragment fragment;
    private Context context;
    private String receipt_id, label;

    public RecordReceiptTask(IntosportFragment fragment, Context context, String receipt_id, String label) {
        this.context = context;
        this.fragment = fragment;
        this.receipt_id = receipt_id;
        this.label = label;
        Log.d(TAG, "RecordReceiptTask construct");
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "RecordReceiptTask onPreExecute");
    }

    @Override
    protected String doInBackground(String... params) {
        // The task's own result is always this empty string; the POST runs in a separate
        // DownloadText task started from the callback.
        String msg = "";
        Log.d(TAG, "RecordReceiptTask inBg");
        sendReceiptToBackend();
        return msg;
    }

    private void sendReceiptToBackend() {
        api = new APIManager(context);
        // The listener must be set before the request so that the answer reaches onCSRFToken or
        // onFailedCSRF on this object.
        api.setOnCSRFTokenListener(this);
        api.requestCSRFToken(true);
    }

    @Override
    public void onFailedCSRF() {
        // There is no retry, so the receipt is not sent.
        Log.e(TAG, "Failed to get CSRF");
    }

    @Override
    public void onCSRFToken(final String csrf_token) {
        Log.i(TAG, "onCSRFToken");

        APIManager.CreateReceiptRequest req = new APIManager.CreateReceiptRequest(csrf_token, receipt_id, label);
        JSONObject req_json;
        try {
            req_json = req.fill(new JSONObject());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON", e);
            // Returning here means no request is made for this receipt.
            return;
        }

        // Resolves the receipts path against the base URL for the execute call below.
        LinkManager linkManager = new LinkManager(context);

        // The anonymous DownloadText sets the method, auth headers and JSON body on the
        // HttpURLConnection passed to initConnection.
        new DownloadText(){

            @Override
            protected void initConnection(HttpURLConnection connection) {
                try {
                    connection.setRequestMethod("POST");

                    // pass the user auth headers so controller will respond
                    UserManager user = new UserManager(context);
                    connection.addRequestProperty("X-User-Email", user.getEmail());
                    connection.addRequestProperty("X-User-Token", user.getToken());

                } catch (ProtocolException e) {
                    Log.e(TAG, "invalid HTTP connection");
                    // Leaving here skips the content type and body, so nothing is written to the
                    // connection.
                    return;
                }
                // Request properties must be set before getOutputStream, because opening the
                // stream connects and later header changes are rejected.
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);   // allows for writing to connection.getOutputStream()

                try {
                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());

                    String req_json_text = req_json.toString();

                    Log.d(TAG, req_json_text);
                    writer.write(req_json_text);
                    // Flushing pushes the buffered JSON text through to the connection stream
                    // before it is closed.
                    writer.flush();
                    writer.close();

                } catch (IOException e) {
                    // couldn't write to the server
                    Log.d(TAG, "I/O error sending", e);
                }
            }

            @Override
            protected void onPostExecute(String response) {
            }

        }.execute(linkManager.getRelativeToBase(context.getResources().getString(R.string.receipts_path)));    }

    /**
     * Receives the empty string from doInBackground and only logs.
     */
    protected void onPostExecute(String access_token) {
        super.onPostExecute(access_token);
        Log.d(TAG, "RecordReceiptTask onPostExecute");
    }
}
