/*
 * Lets the user ask for a password reset e-mail: a click fetches a CSRF token through APIManager,
 * then the token and the typed address are posted as JSON to the passwords reset endpoint. The
 * activity is its own CSRF listener, so onCSRFToken and onFailedCSRF carry on the flow that
 * onLogIn starts. sendingDialog covers the whole exchange. Failures appear as rows in
 * server_messages, while any response leads to a confirmation alert whose OK button closes the
 * screen.
 */
package cytetor.android.intosport.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.DeviceHelper;
import cytetor.android.intosport.helpers.DownloadText;
import cytetor.android.intosport.helpers.LinkManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PasswordReminderActivity to show messages and allow user to type e-mail to get reminder
 */
public class PasswordReminderActivity extends FragmentActivity implements APIManager.OnCSRFTokenListener
{
    private static final String TAG = "PasswordReminderActivity";
	/**
	 * Extends the layout under the status bar; the flag exists only from Jelly Bean on.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void init_API16() {
        View view = getWindow().getDecorView();
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

    ProgressDialog sendingDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
    		init_API16(); // full screen
        // depending on the screen size....
    	DeviceHelper helper = new DeviceHelper(this);
    	if(helper.isSmall()) 
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_password_reminder);

        sendingDialog = new ProgressDialog(this);
        sendingDialog.setIndeterminate(true);
        sendingDialog.setMessage("Sending Reminder...");

        api = new APIManager(this);
        // Set once here, so every CSRF result for this screen reaches onCSRFToken or onFailedCSRF.
        api.setOnCSRFTokenListener(this);
        field_email = (EditText)findViewById(R.id.field_email);
        server_messages = (ViewGroup)findViewById(R.id.server_messages);
    }
    APIManager api;
    EditText field_email;
    ViewGroup server_messages;
    /**
     * Starts the reminder: shows the dialog and requests a CSRF token; the e-mail field is read
     * only once the token arrives.
     */
    public void onLogIn(View button)
    {
        sendingDialog.show();
        api.requestCSRFToken(true);
    }
 
    public void onCSRFToken(String csrf_token)
    {
        // The address is sent as typed, with no check here.
        String email = field_email.getText().toString();

        final APIManager.PasswordReminderRequest req = new APIManager.PasswordReminderRequest(csrf_token, email);

        final JSONObject req_json;
        try
        {
            req_json = req.fill(new JSONObject());
        }
        catch(JSONException ex)
        {
            Log.e(TAG, "Error creating PasswordReminderRequest JSON", ex);
            setErrors("Internal Error");
            return;
        }

        // LinkManager builds the full URL from the relative reset path.
        LinkManager linkManager = new LinkManager(this);
        (new DownloadText() 
        {
            // Sets up a JSON POST; method, Content-Type and output must be set before
            // getOutputStream is called.
            @Override
            protected void initConnection(HttpURLConnection connection)
            {
                // set method
                try
                {
                    connection.setRequestMethod("POST");
                }
                catch(ProtocolException ex)
                {
                    Log.e(TAG, "invalid HTTP connection");
                    setErrors("Internal Error");
                    return;
                }
                // set input header
                connection.setRequestProperty("Content-Type", "application/json");
                // enable sending output from POST request
                connection.setDoOutput(true);
                // write the content
                try
                {
                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                    String req_json_text = req_json.toString();
                    writer.write(req_json_text);
                    writer.flush();
                    writer.close();
                }
                catch(IOException ex)
                {
                    // A write failure is logged here. The request then fails or is refused, and
                    // onPostExecute gets no response.
                    Log.d(TAG, "I/O error sending PasswordReminderRequest", ex);
                }
            }
            @Override
            protected void onPostExecute(String response)
            {
                // A failed or refused request gives no response; the body of an answer is not
                // inspected.
                if (response == null)
                {
                    // A null response is reported with the same message as a CSRF failure.
                    setErrors(getResources().getString(R.string.csrf_failed_message));
                    return;
                }
                onPasswordReminderResponse();
            }
        }).execute(linkManager.getRelativeToBase("/api/passwords/reset.json"));
    }
 
    public void onFailedCSRF()
    {
        setErrors(getResources().getString(R.string.csrf_failed_message));
    }
 
    /**
     * Replaces earlier messages: the container is cleared, then one common_server_message row is
     * inflated per message, in order; with no messages it only clears the rows and dismisses the
     * dialog.
     */
    void setErrors(String... messages)
    {
        sendingDialog.dismiss();
        server_messages.removeAllViews();
        if(messages != null)
        {
            LayoutInflater inflater = getLayoutInflater();
            for(int index = 0; index < messages.length; index++)
            {
                // Inflating with attachToRoot false gives the row the container's layout params
                // while addView adds it explicitly.
                View v = inflater.inflate(
                    R.layout.common_server_message, server_messages, false);
                TextView message = (TextView)v.findViewById(R.id.message);
                message.setText(messages[index]);
                server_messages.addView(v);
            }
        }
    }
    
    void leave()
    {
        sendingDialog.dismiss();
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.long_fade_in, R.anim.long_fade_out);
        finish();
    }
    
    /**
     * Ends the exchange with a confirmation that cannot be cancelled; pressing OK finishes this
     * activity.
     */
    void onPasswordReminderResponse()
    {
        sendingDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Password reminder sent\nPlease check your email")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
		        finish();
				
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
    }
}
