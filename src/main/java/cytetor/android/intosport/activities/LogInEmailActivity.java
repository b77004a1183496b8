package cytetor.android.intosport.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.DeviceHelper;
import cytetor.android.intosport.helpers.DownloadJSON;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.UserManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in runs in a chain of steps. onLogIn requests a CSRF token, onCSRFToken posts the
 * credentials, and onSignInResponse stores the user. It then reloads the categories node, and its
 * reload broadcast triggers leave.
 */
public class LogInEmailActivity extends FragmentActivity 
                                implements APIManager.OnCSRFTokenListener {
    private static final String TAG = "LogInEmailActivity";
    
    /**
     * Called only when the SDK is at least JELLY_BEAN.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void init_API16() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }
    
    EditText field_email, field_password;
    ViewGroup server_messages;
    
    ProgressDialog signingInDialog; 
    
    APIManager api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { init_API16(); }

        DeviceHelper device = new DeviceHelper(this);
        if(device.isSmall()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_log_in_email);

        // The dialog is shown by onLogIn and dismissed only by setErrors or leave, so every path
        // must end in one of them.
        signingInDialog = new ProgressDialog(this);
        signingInDialog.setIndeterminate(true);
        signingInDialog.setMessage("Signing in...");

        api = new APIManager(this);
        api.setOnCSRFTokenListener(this);

        field_email = (EditText) findViewById(R.id.field_email);
        field_password = (EditText) findViewById(R.id.field_password);
        server_messages = (ViewGroup) findViewById(R.id.server_messages);
    }
    
    public void onLogIn(View button) {
        signingInDialog.show();
        api.requestCSRFToken(true);
    }

    @Override
    public void onFailedCSRF() {
        setErrors(getResources().getString(R.string.csrf_failed_message));
    }

    @Override
    public void onCSRFToken(String token) {
        // The fields are read when the token arrives, not when the button is pressed.
        String email = field_email.getText().toString();
        String password = field_password.getText().toString();

        APIManager.LogInRequest request = 
                new APIManager.LogInRequest(token, email, password);

        // Declared final so the anonymous DownloadJSON below can use it.
        final JSONObject req_json;
        try {
            req_json = request.fill(new JSONObject());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating LogInRequest JSON", e);
            setErrors("Internal Error");
            return;
        }

        LinkManager linkManager = new LinkManager(this);

        new DownloadJSON() {
            @Override
            protected void initConnection(HttpURLConnection connection) {
                try {
                    connection.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    Log.e(TAG, "invalid HTTP connection");
                    setErrors("Internal Error");
                    return;
                }

                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                try {
                    OutputStreamWriter writer =
                            new OutputStreamWriter(connection.getOutputStream());

                    String req_json_text = req_json.toString();
                    writer.write(req_json_text);
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    // A write failure is only logged. Any resulting failure appears only through
                    // the response handled in onPostExecute.
                    Log.d(TAG, "I/O error sending LogInRequest", e);
                }
            }

            @Override
            protected void onPostExecute(JSONObject object) {
                // A null object means no JSON response was obtained.
                if(object == null) {
                    Log.e(TAG, "Failed to get JSON response for LogInRequest");
                    setErrors("Internal Error");
                } else {
                    final APIManager.SignUpOrLogInResponse response;
                    try {
                        response = new APIManager.SignUpOrLogInResponse();
                        response.load(object);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error reading sign-in response JSON", e);
                        setErrors("Internal Error");
                        return;
                    }

                    onSignInResponse(response);
                }
            }
        }.execute(linkManager.getRelativeToBase("/api/users/sign_in.json"));
    }

    void onSignInResponse(APIManager.SignUpOrLogInResponse response) {
        if(!response.getSuccess()) {
            setErrors(response.getErrorMessages());
        } else {
            UserManager user = new UserManager(this);
            // The display name is the first and last name joined by one space.
            user.logIn(response.getEmail(), response.getAuthToken(),
                        response.getFirstName()+" "+response.getLastName(),
                        response.hasSpa());

            // The dialog stays up while content loads and is dismissed in leave.
            signingInDialog.setMessage("Sign-in successful.\nLoading content...");
            NavigationNode categories =
                    NavigationNode.getFrom(this, Uri.parse("navigation://categories/"));
            // The receiver is registered before reload starts, so the "navigation_node_reload"
            // broadcast cannot arrive before anyone is listening.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(reloadReceiver, new IntentFilter("navigation_node_reload"));
            categories.reload(this);
        }
    }

    /**
     * Replaces all earlier messages. A null or empty argument just clears the list and dismisses
     * the dialog.
     */
    void setErrors(String... errors) {
        signingInDialog.dismiss();

        server_messages.removeAllViews();
        if(errors != null) {
            LayoutInflater inflater = getLayoutInflater();
            for(int i = 0; i < errors.length; i++) {
                // The view is inflated against the container so it gets that container's layout
                // params. It is not attached here; addView adds it below.
                View itemView = inflater.inflate(
                        R.layout.common_server_message, server_messages, false
                );

                TextView message = (TextView) itemView.findViewById(R.id.message);
                message.setText(errors[i]);

                server_messages.addView(itemView);
            }
        }
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            leave();
        }
    };

    void leave() {
        signingInDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.long_fade_in, R.anim.long_fade_out);
        // Finishing removes this screen, so pressing back from HomeActivity does not return to
        // sign-in.
        finish();
    }
    
    public void onForgotPassword(View button) {
        Intent intent = new Intent(this, PasswordReminderActivity.class);
        startActivity(intent);
    }
}
