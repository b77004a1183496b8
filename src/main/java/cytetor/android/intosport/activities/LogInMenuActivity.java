/*
 * Signs a user in through Facebook or Google, or opens the e-mail log-in and sign-up screens, then
 * loads content and moves on to the home screen. Each social path first gets a provider access
 * token. Facebook's comes from a session state change followed by a Graph "me" request, and
 * Google's from GoogleApiClient plus a background token task. The path then asks APIManager for a
 * CSRF token, and the listener set just before that request posts both tokens as JSON to the
 * provider's sign_in_or_register endpoint. onSignInResponse stores the user, reloads the
 * categories navigation node and leaves when a local "navigation_node_reload" broadcast arrives;
 * signingInDialog spans the whole server exchange.
 */
package cytetor.android.intosport.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cytetor.android.intosport.IntosportApplication;
import cytetor.android.intosport.R;
import cytetor.android.intosport.helpers.APIManager;
import cytetor.android.intosport.helpers.DeviceHelper;
import cytetor.android.intosport.helpers.DownloadJSON;
import cytetor.android.intosport.helpers.LinkManager;
import cytetor.android.intosport.helpers.NavigationNode;
import cytetor.android.intosport.helpers.PurchaseHelper;
import cytetor.android.intosport.helpers.UserManager;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LogInMenuActivity to log-in, sign-up
 */
public class LogInMenuActivity extends Activity 
    implements View.OnClickListener,  GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = "LogInMenuActivity";
	  /**
	   * Request code started by RetrieveTokenTask when Google needs the user to approve access
	   * before a token can be issued.
	   */
	  private static final int REQ_SIGN_IN_REQUIRED = 55664;


	    /* RequestCode for resolutions involving sign-in */
	  private static final int RC_SIGN_IN = 0;

	  /**
	   * Built in onCreate, connected in onStart and disconnected in onStop; its connection
	   * callbacks are this activity's onConnected, onConnectionSuspended and onConnectionFailed.
	   */
	  private GoogleApiClient mGoogleApiClient;

	    /* Is there a ConnectionResult resolution in progress? */
	  boolean mIntentInProgress = false;

	    /* Track whether the sign-in button has been clicked so that we know to resolve
		     * all issues preventing sign-in without waiting.
		     */
	  boolean mSignInClicked = false;

	    /* Store the connection result from onConnectionFailed callbacks so that we can
		     * resolve them when the user clicks sign-in.
		     */
	  private ConnectionResult mConnectionResult;
	/**
	 * Lets the layout extend under the status bar; the flag exists only from Jelly Bean on, so
	 * onCreate calls this only on those versions.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void init_API16() {
        View view = getWindow().getDecorView();
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}
	  /**
	   * Account name read from the Plus account API just before a token is requested; it is the
	   * single parameter given to RetrieveTokenTask.
	   */
	  private String mAccountName;
    /**
     * Indeterminate dialog shown once a provider token is in hand; setErrors hides it on failure
     * and leave dismisses it after a successful sign-in and reload.
     */
    ProgressDialog signingInDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        IntosportApplication app = (IntosportApplication)getApplication();
        app.notifyFirstLoadCompleted(true);
        // depending on the screen size....
    	DeviceHelper helper = new DeviceHelper(this);
    	// Small screens are locked to portrait; other sizes keep the default orientation.
    	if(helper.isSmall()) 
    		
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        user = new UserManager(this);
        api = new APIManager(this);
        // A PurchaseHelper is created only to clear its cache, and its onDestroy is called at once
        // because no reference to it is kept.
        PurchaseHelper purchases = new PurchaseHelper(this);
        purchases.clearCache();
        purchases.onDestroy();

        signingInDialog = new ProgressDialog(this);
        signingInDialog.setIndeterminate(true);
        signingInDialog.setMessage("Signing in...");
    	
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
    	{
    		init_API16(); // full screen
    	}	
        setContentView(R.layout.activity_log_in_menu);
        	
        // Log In Facebook
        LoginButton authButton = (LoginButton)findViewById(R.id.facebookAuthButton);
        // The Facebook button asks for the public profile and e-mail read permissions when the
        // user logs in with it.
        authButton.setReadPermissions("public_profile", "email");
        // logging behavior
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        // set the callback for when the FB session state changes
        facebookHelper = new UiLifecycleHelper(this, facebookStatusCallback);
        // The UiLifecycleHelper must get every lifecycle event (create, resume, pause, destroy,
        // save state, activity result) so the Facebook session and facebookStatusCallback stay in
        // step with this activity.
        facebookHelper.onCreate(savedInstanceState);
        // clear any remaining Facebook session
        Session session = Session.getActiveSession();
        // Closing an open session left from earlier keeps it from signing the user straight back
        // in through onResume.
        if (session != null && session.isOpened())
            session.closeAndClearTokenInformation();

        // Log in Google Plus
        mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
        .build();
         
      // The Google button is wired only when Play Services reports SUCCESS; otherwise it is
      // hidden, so onClick is only reached where Play Services is usable.
      View google_log_in_button = findViewById(R.id.googleSignInButton);
      if ((GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)) ==
	      ConnectionResult.SUCCESS) 
      {
	    // Show the google sign in button
	    google_log_in_button.setOnClickListener(this);

  	}
      else 
      {
  	      google_log_in_button.setVisibility(View.GONE);
      }   

    }
 
    @Override
    protected void onResume() 
    {
        super.onResume();
        Session session = Session.getActiveSession();
        // A session that is already open or closed on resume is replayed through the same handler
        // the callback uses: open starts the sign-in, closed logs the local user out; an opening
        // session is left to the callback.
        if (session != null && (session.isOpened() || session.isClosed()) )
        {
            onFacebookSessionStateChange(session, session.getState(), null);
        }
        facebookHelper.onResume();
    }
 
    @Override
    protected void onPause()
    {
        super.onPause();
        facebookHelper.onPause();
    }
 
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        facebookHelper.onDestroy();
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
    	// Only RC_SIGN_IN results belong to the Google resolution flow; every other request code
    	// goes to facebookHelper so the Facebook login result reaches its session.
    	if (requestCode == RC_SIGN_IN) 
    	{
    	      // A cancelled resolution clears mSignInClicked, so the next connection failure is
    	      // only stored instead of being resolved again straight away.
    	      if (resultCode != RESULT_OK) 
    	      {
    	        mSignInClicked = false;
    	      }

    	      mIntentInProgress = false;

    	      // Reconnecting after any resolution result tells whether it worked; connect is
    	      // skipped while an attempt is already running.
    	      if (!mGoogleApiClient.isConnecting()) 
    	      {
    	        mGoogleApiClient.connect();
    	      }
    	}
        else 
        {
            facebookHelper.onActivityResult(requestCode, resultCode, data);
        }
     }
 
    
	  @Override
	protected void onStart() 
	{
		super.onStart();
		// Connecting before any click lets onConnectionFailed store a ConnectionResult that a
		// later click can resolve at once.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		if (mGoogleApiClient.isConnected()) 
		{
		 mGoogleApiClient.disconnect();
		}
	}
	@Override
    protected void onSaveInstanceState(Bundle savedState) 
    {
        super.onSaveInstanceState(savedState);
        facebookHelper.onSaveInstanceState(savedState);
    }
 
    /**
     * Receives the CSRF token requested after a Facebook access token arrived, and posts it with
     * that access token to the Facebook sign-in-or-register endpoint.
     */
    private APIManager.OnCSRFTokenListener facebookCSRFListener = new APIManager.OnCSRFTokenListener ()
    {
        public void onFailedCSRF()
        {
            setErrors(getResources().getString(R.string.csrf_failed_message));
        }
        public void onCSRFToken(String csrf_token)
        {
            Log.d(TAG, "Received CSRF Token");
            // The Facebook token is read again from the active session instead of being kept, so a
            // session that was lost in the meantime stops the request here.
            Session session = Session.getActiveSession();
            if(session == null)
            {
                Log.e(TAG, "Facebook session lost");
                return;
            }
            String fb_access_token = session.getAccessToken();
            if(TextUtils.isEmpty(fb_access_token))
            {
                Log.e(TAG, "Facebook Access Token is empty or null");
                return;
            }
            final APIManager.LogInRequest req = new APIManager.LogInRequest(csrf_token, fb_access_token);
            String api_path = "/api/fb/users/sign_in_or_register.json";

            final JSONObject req_json;
            try
            {
                req_json = req.fill(new JSONObject());
            }
            catch(final JSONException ex)
            {
                Log.e(TAG, "Error creating LogInRequest JSON", ex);
                setErrors("Internal Error");
                return;
            }

            // LinkManager turns the relative API path into the full URL given to execute.
            final LinkManager linkManager = new LinkManager(LogInMenuActivity.this);
            (new DownloadJSON()
            {
                // Sets up a JSON POST: method, Content-Type and output must be set before
                // getOutputStream is called, and the body is written, flushed and closed before
                // any response is read.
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
                        // A failed write is only logged; what then comes back decides the outcome
                        // in onPostExecute.
                        Log.d(TAG, "I/O error sending LogInRequest", ex);
                    }
                }
                @Override
                protected void onPostExecute(JSONObject json)
                {
                    // A null result means no usable JSON came back; the user gets a generic error
                    // and signingInDialog is hidden.
                    if(json == null)
                    {
                        Log.e(TAG, "Failed to get JSON response for LogInRequest");
                        setErrors("Internal Error");
                        return;
                    }
                    APIManager.SignUpOrLogInResponse response;
                    try
                    {
                        response = new APIManager.SignUpOrLogInResponse();
                        response.load(json);
                    }
                    catch(JSONException ex)
                    {
                        Log.e(TAG, "Error reading sign-in response JSON", ex);
                        setErrors("Internal Error");
                        return;
                    }
                    // Parsing worked, so whether the server accepted the sign-in is decided in
                    // onSignInResponse.
                    onSignInResponse(response);
                }
            }).execute(linkManager.getRelativeToBase(api_path));
        }
    };
   
   /**
    * Google counterpart of facebookCSRFListener: it uses googleAccessToken and the Google endpoint
    * instead of reading a Facebook session.
    */
   private APIManager.OnCSRFTokenListener googleCSRFListener = new APIManager.OnCSRFTokenListener ()
   {
       public void onFailedCSRF()
       {
           setErrors(getResources().getString(R.string.csrf_failed_message));
       }
       public void onCSRFToken(String csrf_token)
       {
           Log.d(TAG, "Received CSRF Token");
           final APIManager.LogInRequest req = new APIManager.LogInRequest(csrf_token, googleAccessToken);
           // The stored token is cleared as soon as it is copied into the request, so each Google
           // token feeds one request only.
           googleAccessToken = null;
           String api_path = "/api/gp/users/sign_in_or_register.json";

           final JSONObject req_json;
           try
           {
               req_json = req.fill(new JSONObject());
           }
           catch(final JSONException ex)
           {
               Log.e(TAG, "Error creating LogInRequest JSON", ex);
               setErrors("Internal Error");
               return;
           }

           final LinkManager linkManager = new LinkManager(LogInMenuActivity.this);
           (new DownloadJSON()
           {
               // Same JSON POST set-up as in the Facebook listener.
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
                       Log.d(TAG, "I/O error sending LogInRequest", ex);
                   }
               }
               @Override
               protected void onPostExecute(JSONObject json)
               {
                   // Same null and parse handling as the Facebook path, ending in
                   // onSignInResponse.
                   if(json == null)
                   {
                       Log.e(TAG, "Failed to get JSON response for LogInRequest");
                       setErrors("Internal Error");
                       return;
                   }
                   APIManager.SignUpOrLogInResponse response;
                   try
                   {
                       response = new APIManager.SignUpOrLogInResponse();
                       response.load(json);
                   }
                   catch(JSONException ex)
                   {
                       Log.e(TAG, "Error reading sign-in response JSON", ex);
                       setErrors("Internal Error");
                       return;
                   }
                   onSignInResponse(response);
               }
           }).execute(linkManager.getRelativeToBase(api_path));
       }
   };
   
   private UiLifecycleHelper facebookHelper;
    UserManager user;
    APIManager api;
    /**
     * Graph "me" request in flight; non-null means one is already running, so repeated open-state
     * events do not send duplicates.
     */
    Request meRequest = null;
    /**
     * Forwards every Facebook session state change to onFacebookSessionStateChange.
     */
    private Session.StatusCallback facebookStatusCallback = new Session.StatusCallback() 
    {
        @Override
        public void call(Session session, SessionState state, Exception exception) 
        {
            onFacebookSessionStateChange(session, state, exception);
        }
    };
    /**
     * Opens the e-mail log-in screen with a slide-left transition; the View parameter matches the
     * signature of a layout onClick handler.
     */
    public void loginEmail(View button)
    {
        Intent intent = new Intent(this, LogInEmailActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    public void onSignUp(View button)
    {
        Intent intent = new Intent(this, SignUpEmailActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    /**
     * Runs the Graph "me" request only to confirm the open session works; the user data itself is
     * not used, and on completion the session's access token starts the CSRF round trip.
     */
    private void makeMeRequest(final Session session)
    {
        // Make an API call to get user data and define a 
        // new callback to handle the response.
        if(meRequest == null)
        {
            meRequest = Request.newMeRequest(session, 
                new Request.GraphUserCallback()
                 {
                    @Override
                    public void onCompleted(GraphUser user, Response response) 
                    {
                        // continue only if the session is still the active one
                        if (session == Session.getActiveSession()) 
                        {

                            String fb_access_token = session.getAccessToken();
                            if(TextUtils.isEmpty(fb_access_token))
                            {
                                Log.e(TAG, "session.getAccessToken() failed in onFacebookSessionStateChange");
                            }
                            else
                            {
                                Log.e(TAG, "Facebook access token received");
                                signingInDialog.show();
                                api.setOnCSRFTokenListener(facebookCSRFListener);
                                api.requestCSRFToken(true);
                            }
                        }
                        if(response.getError() != null) 
                        {
                            Log.e(TAG, response.getError().toString());
                        }
                        
                        // Cleared whatever the outcome, so the next open state can start a new
                        // request.
                        meRequest = null;
                    } 
                }); 
            meRequest.executeAsync();
        } 
    }
 
    /**
     * Open states start the Graph request and closed states log the local user out; opening and
     * other in-between states do nothing.
     */
    private void onFacebookSessionStateChange(Session session, SessionState state, Exception exception) 
    {
        if (state.isOpened()) 
        {
            Log.i(TAG, "Logged in...");
            makeMeRequest(session);
        } 
        else if (state.isClosed()) 
        {
            Log.i(TAG, "Logged out...");
            user.logOut();
        }
    }
    
    
    /**
     * Token from RetrieveTokenTask, held only from onGoogleAccessToken until googleCSRFListener
     * copies it into the request.
     */
    private String googleAccessToken;
    /**
     * Shows signingInDialog, stores the token and points the CSRF listener at the Google path
     * before requesting the CSRF token.
     */
    private void onGoogleAccessToken(String access_token) 
    {
        Log.i(TAG, "Logged in...");
        signingInDialog.show();
        googleAccessToken = access_token;
        api.setOnCSRFTokenListener(googleCSRFListener);
        api.requestCSRFToken(true);
    }
    
    /**
     * Hides the progress dialog and shows a modal alert. A null or empty errors_text becomes
     * "Internal Error"; each extra message is logged and added on its own line, so ("Sign-in
     * failed", "Email taken") shows those two lines.
     */
    void setErrors(String errors_text, String... messages)
    {
        if(signingInDialog != null)
            signingInDialog.hide();
        if(TextUtils.isEmpty(errors_text))
            errors_text = "Internal Error";
        if(messages != null)
            for(int index = 0; index < messages.length; index++)
            {
                Log.e(TAG, messages[index]);
                errors_text += "\n" + messages[index];
            }
        // Not cancelable, so only the OK button closes the alert.
        new AlertDialog.Builder(this)
            .setTitle("Log-in Error")
            .setMessage(errors_text)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            })
            .show();
    }
    
    /**
     * On failure the server's info and error messages go to setErrors. On success the user is
     * stored, the dialog message changes and the categories node is reloaded; leaving waits for
     * the reload broadcast.
     */
    void onSignInResponse(final APIManager.SignUpOrLogInResponse response)
    {
        if(!response.getSuccess()) 
        {
            setErrors(response.getInfo(), response.getErrorMessages());
            return;
        }
        UserManager user = new UserManager(this);
        // The display name is first and last name joined by one space, so "A" and "B" give "A B".
        user.logIn(response.getEmail(), 
            response.getAuthToken(), 
            response.getFirstName() + " " + response.getLastName(),
            response.hasSpa());



        signingInDialog.setMessage("Sign-in successful.\nLoading content...");
        NavigationNode categories = NavigationNode.getFrom(this, Uri.parse("navigation://categories/"));
        // The receiver is registered before reload starts so that a broadcast sent as soon as the
        // reload finishes is not missed; leave unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("navigation_node_reload"));
        categories.reload(this);
    }
    
    /**
     * Any "navigation_node_reload" broadcast received after a successful sign-in ends this screen.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            leave();
        }
    };
    
    /**
     * Dismisses the dialog, unregisters reloadReceiver and opens HomeActivity; finish removes the
     * log-in screen from the back stack.
     */
    void leave()
    {
        signingInDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.long_fade_in, R.anim.long_fade_out);
        finish();
    }


	/**
	 * Only the Google button is handled here. If the client is connected the token is fetched now;
	 * otherwise mSignInClicked lets onConnected or onConnectionFailed carry the click on once the
	 * connection settles.
	 */
	@Override
	public void onClick(View v) 
	{
		// Here when the button has been pressed
		if (v.getId() == R.id.googleSignInButton) 
		{
			Log.i(TAG, "OnClick GP");
			mSignInClicked = true;
		      	if(!mGoogleApiClient.isConnected()) 
		      	{
		    		Log.i(TAG, "Not connected");	        		   
		    		mGoogleApiClient.connect();
		      	} 
		      	else 
		      	{
		         Log.i(TAG, "Connected");	        		    
	          	runRetrieveTokenTask();
		      	}
		}
	}
  	/**
  	 * Needs a connected client because the account name comes from the Plus account API; the token
  	 * itself is fetched off the main thread.
  	 */
  	private void runRetrieveTokenTask() 
  	{
  		Log.i(TAG, "runRetrieveTokenTask");
		mAccountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
  		RetrieveTokenTask task = new RetrieveTokenTask(this); 
  		task.execute(mAccountName);
  	}
  	//google
	@Override
	public void onConnected(Bundle connectionHint) 
	{
		Log.i(TAG, "onConnected");
		// Connections made by onStart without a click do nothing; a click pending since connect
		// started goes on to the token. The flag is cleared either way.
		if (mSignInClicked) 
		{
			runRetrieveTokenTask();
		}
		mSignInClicked = false;
	}
	@Override
	public void onConnectionSuspended(int cause) 
	{
	    // The connection has been interrupted; reconnect.
		mGoogleApiClient.connect();
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) 
	{
	    // This callback is important for handling errors that
	    // may occur while attempting to connect with Google.
		if (!mIntentInProgress) 
	    {
		      // Store the ConnectionResult so that we can use it later when the user clicks
		      // 'sign-in'.
		    	  mConnectionResult = result;
	
		      	// With a click pending the stored error is resolved at once instead of waiting.
		      	if (mSignInClicked) 
		      	{
		    	  resolveSignInError();
		      	}
	    }		
	}
	 /**
	  * Starts the resolution with RC_SIGN_IN so its result comes back to onActivityResult;
	  * mIntentInProgress stays set until then. A result without a resolution is left as it is.
	  */
	 private void resolveSignInError() 
	 {
		    if (mConnectionResult.hasResolution()) 
		    {
		        try 
		        {
		            mIntentInProgress = true;
		            startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
		        } 
		        catch (IntentSender.SendIntentException e) 
		        {
		            // The intent was canceled before it was sent.  Return to the default
		            // state and attempt to connect to get an updated ConnectionResult.
		            mIntentInProgress = false;
		            mGoogleApiClient.connect();
		        }
		    }
	}
    
	/**
	 * Fetches a Google OAuth2 token for one account in the background while a progress dialog
	 * shows; a non-null token is handed to onGoogleAccessToken on the main thread.
	 */
	private class RetrieveTokenTask extends AsyncTask<String, Void, String> 
	{
		private LogInMenuActivity activity;
		private ProgressDialog dialog ; 
		public RetrieveTokenTask(LogInMenuActivity activity) 
		{
			this.activity = activity;
	    	  dialog = new ProgressDialog(activity);
	    }
	    @Override
	    protected void onPreExecute() 
	    {
	        dialog.setMessage("Progress start");
	        dialog.show();
	    }
		@Override
		protected String doInBackground(String... params) 
		{
			// params[0] is the account name passed by runRetrieveTokenTask.
			String accountName = params[0];
		   	// "oauth2:" followed by space-separated scopes is the scope format
		   	// GoogleAuthUtil.getToken takes; here profile and email.
		   	String scopes = "oauth2:profile email";
			String token = null;
			try 
		    {
		    	token = GoogleAuthUtil.getToken(getApplicationContext(), accountName, scopes);
		    } 
			catch (IOException e) 
		    {	            

				Log.e(TAG,e.getMessage());
		    } 
			catch (UserRecoverableAuthException e) 
		    {
		    	// When the user must approve access, the intent carried by the exception is
		    	// started with REQ_SIGN_IN_REQUIRED and the token stays null.
		    	startActivityForResult(e.getIntent(), REQ_SIGN_IN_REQUIRED);
		    } 
			catch (GoogleAuthException e) 
		    {
				Log.e(TAG,e.getMessage());
		    }
			// Any caught failure leaves token null.
			return token;
		}
		@Override
	    protected void onPostExecute(String access_token) 
		{
	        super.onPostExecute(access_token);
	        if (dialog.isShowing()) 
	        {
	            dialog.dismiss();
	        }
	        // A null token ends the Google attempt without a message.
	        if (access_token != null)
	       	{
	        	Log.i("Connect", "Google access token received");
	        	activity.onGoogleAccessToken(access_token);

	       	}
	    }
	}	

}
