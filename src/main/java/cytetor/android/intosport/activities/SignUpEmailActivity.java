/*
 * Email sign-up form that posts the user's details to the server and, on success, logs the user in
 * and opens HomeActivity once the category tree has reloaded. The sign-up button shows a progress
 * dialog and requests a CSRF token. onCSRFToken then reads the fields, builds a SignUpRequest and
 * POSTs its JSON to /api/users.json. The reply is parsed into a SignUpOrLogInResponse and handled
 * by onSignUpResponse. That method either lists the server's errors through setErrors or stores
 * the login and waits for a navigation_node_reload broadcast before leaving. The progress dialog
 * stays up until setErrors or leave dismisses it.
 */
package cytetor.android.intosport.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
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
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpEmailActivity extends FragmentActivity implements APIManager.OnCSRFTokenListener
{
	private static final String TAG = "SignUpEmailActivity";

	APIManager api;
	EditText field_email;
	EditText field_password, field_password_confirmation;
	EditText field_first_name, field_last_name;
	Spinner field_gender;
	EditText field_year_of_birth;
	Spinner field_country;
	ViewGroup server_messages;
	
	/**
	 * Lets content draw under the status bar; it is only called on API 16 and later.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void init_API16()
	{
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);		
	}
	
	ProgressDialog sendingDialog;
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

		DeviceHelper device = new DeviceHelper(this);
		if (device.isSmall()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
        	init_API16();
        }        
	    setContentView(R.layout.activity_sign_up_email);
		
	    // One dialog is reused for the whole attempt, and its message is changed on success.
	    sendingDialog = new ProgressDialog(this);
	    sendingDialog.setIndeterminate(true);
	    sendingDialog.setMessage("Signing up...");
	    
		api = new APIManager(this);
		api.setOnCSRFTokenListener(this);
		
		// Set up html text on join disclaimer
        TextView join_disclaimer = (TextView)findViewById(R.id.join_disclaimer);
        {
	        String html = getResources().getString(R.string.join_disclaimer_html);
	        join_disclaimer.setText(Html.fromHtml(html));
	        // LinkMovementMethod makes the links inside the HTML disclaimer respond to taps.
	        join_disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        }

        field_email = (EditText)findViewById(R.id.field_email);
        field_password = (EditText)findViewById(R.id.field_password);
        field_password_confirmation = (EditText)findViewById(R.id.field_confirm_password); 
        
        // Use the default typeface for the password fields.
        field_password.setTypeface(Typeface.DEFAULT);
        field_password_confirmation.setTypeface(Typeface.DEFAULT);
        
        field_first_name = (EditText)findViewById(R.id.field_first_name);
        field_last_name = (EditText)findViewById(R.id.field_last_name);
        field_gender = (Spinner)findViewById(R.id.field_gender);
        {
        	// The last item added is a hint, not a choice. getCount reports one less than the real
        	// size, so the dropdown never lists the hint, while selecting index getCount displays
        	// it. With Male, Female and Male/Female... added, getCount is 2, and selection 2 is
        	// the hint.
        	ArrayAdapter<String> gender_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item) {
        		@Override
        		public View getView(int position, View convertView, ViewGroup parent) {
	                View v = super.getView(position, convertView, parent);
	                ((TextView) v.findViewById(android.R.id.text1)).setTextColor(getResources().getColor(android.R.color.black));
	                // At the hint position the text is cleared and the item is shown as grey hint
	                // text instead.
	                if (position == getCount()) {
	                    ((TextView)v.findViewById(android.R.id.text1)).setText("");
	                    ((TextView)v.findViewById(android.R.id.text1)).setHintTextColor(getResources().getColor(R.color.hint_color));
	                    ((TextView)v.findViewById(android.R.id.text1)).setHint(getItem(getCount())); 
	                }
	
	                return v;
	            }
	
	            @Override
	            public int getCount() {
	               // Hides the trailing hint entry from the dropdown and from getCount-based
	               // checks.
	               return super.getCount()-1; 
	            }
        	};
        	gender_adapter.setDropDownViewResource(R.layout.common_spinner_dropdown_item);
        	gender_adapter.add("Male");
        	gender_adapter.add("Female");        	
        	gender_adapter.add("Male/Female...");        	
            field_gender.setAdapter(gender_adapter);
            // Index getCount is the hidden hint, so the form starts with no gender chosen.
            field_gender.setSelection(gender_adapter.getCount()); //display hint
        }
        field_year_of_birth = (EditText)findViewById(R.id.field_year_of_birth);
        field_country = (Spinner)findViewById(R.id.field_country);
        {
        	ArrayAdapter<String> country_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item) {
        		@Override
        		public View getView(int position, View convertView, ViewGroup parent) {
	                View v = super.getView(position, convertView, parent);
	                ((TextView) v.findViewById(android.R.id.text1)).setTextColor(getResources().getColor(android.R.color.black));
	                if (position == getCount()) {
	                	((TextView)v.findViewById(android.R.id.text1)).setText("");
		                ((TextView)v.findViewById(android.R.id.text1)).setTextColor(getResources().getColor(android.R.color.black));
	                    ((TextView)v.findViewById(android.R.id.text1)).setHintTextColor(getResources().getColor(R.color.hint_color));
	                    ((TextView)v.findViewById(android.R.id.text1)).setHint(getItem(getCount())); 
	                }
	
	                return v;
	            }
	
	            @Override
	            public int getCount() {
	               return super.getCount()-1; 
	            }
        	};
        	country_adapter.setDropDownViewResource(R.layout.common_spinner_dropdown_item);
        	String[] countries = getResources().getStringArray(R.array.countries);
        	// Countries from resources come first and the hint last, so the same count trick hides
        	// the hint.
        	for (int i = 0; i < countries.length; ++i)
        		country_adapter.add(countries[i]);
        	country_adapter.add("Select Country...");        	
            field_country.setAdapter(country_adapter);
            field_country.setSelection(country_adapter.getCount()); //display hint
        }
        
        server_messages = (ViewGroup)findViewById(R.id.server_messages);
    }

    public void onLogIn(View v) 
	{
    	// The dialog appears before the request; the flow continues in onCSRFToken, or in
    	// onFailedCSRF, which shows the CSRF failure message.
    	sendingDialog.show();    	
    	api.requestCSRFToken(true);
    	
    	// onCSRFToken will be called asynchronously from this.
	}

	@Override
	public void onCSRFToken(String token) 
	{
		// Get fields
		final String email = field_email.getText().toString();
		final String password = field_password.getText().toString();
		final String password_confirmation = field_password_confirmation.getText().toString();
		final String first_name = field_first_name.getText().toString();
		final String last_name = field_last_name.getText().toString();

		// Only the exact strings Male and Female map to a gender. If the hint is still selected,
		// gender stays null.
		APIManager.Gender gender = null;
		if (field_gender.getSelectedItem().equals("Male"))
			gender = APIManager.Gender.Male; 
		else if (field_gender.getSelectedItem().equals("Female"))
			gender = APIManager.Gender.Female; 
		
		Calendar birth = Calendar.getInstance();
		try
		{
			// Only the year is set, so month, day and time come from the current moment. For
			// example, "1990" yields a date in 1990, while blank or non-numeric text throws and
			// leaves birth null.
			birth.set(Calendar.YEAR, Integer.parseInt(field_year_of_birth.getText().toString()));
		}
		catch (NumberFormatException _e)
		{
			Log.e(TAG, _e.toString());
			birth = null;
		}
		
		// A null gender or birth is passed on as is; how it is encoded is left to SignUpRequest.
		APIManager.SignUpRequest req = new APIManager.SignUpRequest(token, email, password, password_confirmation, first_name, last_name, gender, birth);

		JSONObject req_json;
		try 
		{
			req_json = req.fill(new JSONObject());
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "Error creating SignUpRequest JSON", e);
			setErrors("Internal Error");
			return;
		}
		
        final JSONObject final_json = req_json;

		LinkManager linkManager = new LinkManager(this);
        
        new DownloadJSON()
        {
			@Override
			protected void initConnection(HttpURLConnection connection)
			{
				try 
				{
					connection.setRequestMethod("POST");
				} 
				catch (ProtocolException e) 
				{
					Log.e(TAG, "invalid HTTP connection");
					setErrors("Internal Error");
					return;
				}
				
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setDoOutput(true);
				
				try
				{
					// The JSON body is written while the connection is set up; a write failure is
					// only logged.
					OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
					String req_json_text = final_json.toString();
					writer.write(req_json_text);
					writer.flush();
					writer.close();
				}
				catch (IOException e)
				{
					Log.d(TAG, "I/O error sending SignUpRequest", e);
				}
			}

			@Override
			protected void onPostExecute(JSONObject response) 
			{
				APIManager.SignUpOrLogInResponse signin_response;

				// With no JSON reply, the user sees a generic error and setErrors closes the
				// dialog.
				if (response == null)
				{
					Log.e(TAG, "Failed to get JSON response for SignUpRequest");
					setErrors("Internal Error");
					return;
				}
				
				try 
				{
					signin_response = new APIManager.SignUpOrLogInResponse();
					// A reply that load cannot read surfaces as JSONException and produces the
					// same generic error.
					signin_response.load(response);
				} 
				catch (JSONException e) 
				{
					Log.e(TAG, "Error reading sign-in response JSON", e);
					setErrors("Internal Error");
					return;
				}
				
				onSignUpResponse(signin_response);
			}
        }.execute(linkManager.getRelativeToBase("/api/users.json"));
		
	}

	/**
	 * On failure the server's messages are shown. On success the login is stored through
	 * UserManager, and the categories node is reloaded before leaving.
	 */
	void onSignUpResponse(APIManager.SignUpOrLogInResponse signin_response)
	{
		if (!signin_response.getSuccess())
		{
			setErrors(signin_response.getErrorMessages());
		}
		else
		{
	    	UserManager user = new UserManager(this);
	    	// The display name is the first and last name joined by a space.
	    	user.logIn(signin_response.getEmail(), signin_response.getAuthToken(), signin_response.getFirstName()+" "+signin_response.getLastName(), signin_response.hasSpa());
			sendingDialog.setMessage("Sign-up successful.\nLoading content...");
			// Reload top node
			NavigationNode categories = NavigationNode.getFrom(this, Uri.parse("navigation://categories/"));
	        // The receiver is registered before the reload starts, so the completion broadcast is
	        // caught whenever it arrives; leave unregisters it.
	        LocalBroadcastManager.getInstance(SignUpEmailActivity.this).registerReceiver(reloadReceiver, new IntentFilter("navigation_node_reload"));
			categories.reload(this);
		}
	}
	
	@Override
	public void onFailedCSRF() 
	{
		setErrors(getResources().getString(R.string.csrf_failed_message));		
	}
	
	/**
	 * Dismisses the progress dialog, removes earlier messages and adds one inflated row per
	 * string. A null array, or a call with no arguments, just clears the list.
	 */
	void setErrors(String ... errors)
	{
		sendingDialog.dismiss();
		server_messages.removeAllViews();
		if (errors != null)
		{
			LayoutInflater layoutInflater =  getLayoutInflater();
	        for (int i = 0; i < errors.length; ++i)
	        {
				// Inflating with attachToRoot false applies the parent's layout params, while
				// addView does the attaching.
				View v = layoutInflater.inflate(R.layout.common_server_message, server_messages, false);
				TextView message = (TextView)v.findViewById(R.id.message);
				message.setText(errors[i]);
				server_messages.addView(v);
	        }
		}
	}

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A navigation_node_reload broadcast ends the sign-up flow.
        	leave();
        }
    };
    
	void leave()
	{
		sendingDialog.dismiss();
		// Unregistering here means a later reload no longer calls leave.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);

		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
        // The fade transition is set right after startActivity so it applies to this switch to
        // HomeActivity.
        overridePendingTransition(R.anim.long_fade_in, R.anim.long_fade_out);
		finish();
	}
	
    public void onForgotPassword(View v) {
        // Opens the password reminder screen on top; this form stays beneath it in the back stack.
        Intent intent = new Intent(this, PasswordReminderActivity.class);
        startActivity(intent);
    }

}
