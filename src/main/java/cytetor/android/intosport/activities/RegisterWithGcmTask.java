/*
 * Registers the device for Google Cloud Messaging on a background thread and reports the
 * registration to the app's server. doInBackground obtains a registration id, keeps it in a field,
 * then asks APIManager for a CSRF token. This task is the token listener, and onCSRFToken posts a
 * JSON device record built from that id, the ANDROID_ID and the build fields. The id and the
 * current app version are then saved in preferences named after HomeActivity. If GCM registration
 * throws, nothing is sent or saved, and the error text only becomes the logged task result.
 */
package cytetor.android.intosport.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.DownloadText;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.UserManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterWithGcmTask extends AsyncTask<String, Void, String> implements APIManager.OnCSRFTokenListener 
{
	private static final String TAG = "RegisterWithGcmTask";
	
	private HomeActivity activity;
	private Context context;
	private APIManager api;
	
	public RegisterWithGcmTask(HomeActivity activity, Context context)
	{
	    this.context = context;
	    this.activity = activity;
		gcm = GoogleCloudMessaging.getInstance(context);
		Log.d(TAG, "RegisterWithGcmTask constrsuct");
	}
	
	@Override
	protected void onPreExecute() 
	{
		Log.d(TAG, "RegisterWithGcmTask onPreExecute");
	};
	
	GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	protected String doInBackground(String... params) 
	{
		Log.d(TAG, "RegisterWithGcmTask inBg");
	    String msg = "";
	    try 
	    {
	        if (gcm == null) {
	            gcm = GoogleCloudMessaging.getInstance(context);
	        }
	        // register blocks on the network, which is why this runs in doInBackground. reg_id
	        // must be set before the backend step because onCSRFToken reads it from the field.
	        reg_id = gcm.register(SENDER_ID);
	        msg = "Device registered, registration ID=" + reg_id;

	        // Send the registration ID to the server.
	        sendRegistrationIdToBackend();

	        // Persist the regID - no need to register again.
	        storeRegistrationId(context);
	        Log.i(TAG, msg);
	    } catch (IOException ex) 
	    {
	        // On IOException the send and store steps are both skipped.
	        msg = "Error :" + ex.getMessage();
	    }
	    Log.d(TAG, msg);
		return msg;
	}

	private void storeRegistrationId(Context context) 
	{
	    // The preference file is named after HomeActivity rather than this class, so the values
	    // are stored under HomeActivity's name.
	    final SharedPreferences prefs = activity.getSharedPreferences(
	            HomeActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	    int appVersion = HomeActivity.getAppVersion(context);
	    Log.i(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    // commit writes synchronously; this is acceptable because storeRegistrationId is only
	    // called from doInBackground.
	    editor.putString("registration_id", reg_id);
	    editor.putInt("appVersion", appVersion);
	    editor.commit();
	}

	private void sendRegistrationIdToBackend() 
	{
		// A new APIManager is created with this task as its CSRF listener. The actual post happens
		// later in onCSRFToken, not here.
		api = new APIManager(context);
		api.setOnCSRFTokenListener(this);
		api.requestCSRFToken(true);
	}

	@Override
	public void onFailedCSRF() 
	{
		Log.e(TAG, "Failed to get CSRF");
	}

	private String reg_id;

	@Override
	public void onCSRFToken(String csrf_token) 
	{
		Log.i(TAG, "onCSRFToken");
		// The request pairs ANDROID_ID with the GCM id. Brand and model, joined by a space, fill
		// both name fields, followed by the platform name and the OS release string.
		final String device_id = Settings.Secure.getString(context.getContentResolver(), 
                									Settings.Secure.ANDROID_ID);
		APIManager.DeviceRegistrationRequest req = new APIManager.DeviceRegistrationRequest(csrf_token, device_id, reg_id, Build.BRAND+" "+Build.MODEL, Build.BRAND+" "+Build.MODEL, "Android", Build.VERSION.RELEASE);

		JSONObject req_json;
		try 
		{
			req_json = req.fill(new JSONObject());
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "Error creating PasswordReminderRequest JSON", e);
			// If the JSON cannot be built, the backend registration stops here and only the log
			// records it.
			return;
		}
		
        final JSONObject final_json = req_json;

		LinkManager linkManager = new LinkManager(context);
        
        new DownloadText()
        {
			@Override
			protected void initConnection(HttpURLConnection connection)
			{
				try 
				{
					connection.setRequestMethod("POST");
					UserManager user = new UserManager(context);
					// The stored user email and token are sent as headers alongside the JSON body.
					connection.addRequestProperty("X-User-Email", user.getEmail());
					connection.addRequestProperty("X-User-Token", user.getToken());
				} 
				catch (ProtocolException e) 
				{
					Log.e(TAG, "invalid HTTP connection");
					return;
				}
				
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setDoOutput(true);
				
				try
				{
					// The body is written during connection setup; a write failure is only logged
					// at debug level.
					OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
					String req_json_text = final_json.toString();
					writer.write(req_json_text);
					writer.flush();
					writer.close();
				}
				catch (IOException e)
				{
					Log.d(TAG, "I/O error sending PasswordReminderRequest", e);
				}
			}

			@Override
			protected void onPostExecute(String response) 
			{
			}
        }.execute(linkManager.getRelativeToBase(context.getResources().getString(R.string.devices_path)));
	}
	
	@Override
	protected void onPostExecute(String access_token)
	{
		super.onPostExecute(access_token);
		Log.d(TAG, "RegisterWithGcmTask onPostExecute");
	}
}
