/*
 * Talks to the web API for playlists and CSRF tokens, and defines the JSON shapes it sends and
 * reads. getPlaylistsAsync serves playlists from a timed cache in the default shared preferences,
 * or downloads them with the user's email and token headers. If the download fails it falls back
 * to whatever cached text it read at the start. updateUserPlaylistAsync clears that cache,
 * installs a CSRF listener in the single csrfListener slot and forces a fresh token; the listener
 * then builds the playlist request and sends it. Each nested request class writes an
 * authenticity_token plus one wrapper object through fill, and each response class parses through
 * load.
 */
package cytetor.android.intosport.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing interaction with the web API. */
public class APIManager {
	/**
	 * Required non-null; used to reach the default shared preferences and to build LinkManager and
	 * UserManager instances.
	 */
	private Context context;
	private static final String TAG = "APIManager";
	
	public APIManager(Context context) {
		// Rejecting null here makes a bad caller fail at construction rather than later inside an
		// asynchronous callback.
		if (context == null) throw new NullPointerException();
		this.context = context;
	}
	
	/** Preference key for the CSRF token. */
	static final String PREF_CSRF_TOKEN = "csrf_token";
	
	/** Preference key for the cached information for {@link #getPlaylistsAsync(OnPlaylistsListener)}. */
	static final String PREF_PLAYLISTS_CACHE = "playlists_cache";
	
	/** Preference key for the expiry date of the cached information for {@link #getPlaylistsAsync(OnPlaylistsListener)}. */
	static final String PREF_PLAYLISTS_CACHE_EXPIRY = "playlists_cache_expiry";
	
	/** The number of milliseconds until the cached playlists expire. */
	static final long CACHE_EXPIRY_MILLISECS = 5 * 60 * 1000; // 5 mins
	
	/** Matches the content of a meta tag with name "csrf-token". */
	static final Pattern token_regex = Pattern.compile("meta content=\"(.+)\" name=\"csrf-token\"");
	
	/**
	 * The listener may be called synchronously on a cache hit, later from onPostExecute after a
	 * download, or never: no data and no cache, or a JSON error. For example, a cache written at
	 * time T expires at T+300000 ms; a call at T+299999 uses the cache, and one at T+300001 goes
	 * to the network.
	 */
	public void getPlaylistsAsync(final OnPlaylistsListener listener) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String cache_data = sharedPrefs.getString(PREF_PLAYLISTS_CACHE, null);
		// A missing expiry reads as 0 and so counts as expired; the comparison is inclusive, so a
		// call exactly at the expiry time still uses the cache.
		if (!TextUtils.isEmpty(cache_data) && sharedPrefs.getLong(PREF_PLAYLISTS_CACHE_EXPIRY, 0) >= (new Date()).getTime()) {
			GetPlaylistsResponse response = new GetPlaylistsResponse();
			try {
				response.load(new JSONObject(cache_data));
				Log.d(TAG, "Loaded playlists from cache");
				listener.onPlaylists(response);
				// Returning here is what skips the network request on a valid cache hit.
				return;
			} catch (JSONException e) {
				// Corruption, remove the cache
				PreferenceManager.getDefaultSharedPreferences(context).edit()
					.remove(PREF_PLAYLISTS_CACHE)
					.remove(PREF_PLAYLISTS_CACHE_EXPIRY)
					.commit();
			}
		}
		// Both managers are created up front so the anonymous task below can capture them as
		// finals.
		final LinkManager linkman = new LinkManager(context);
		final UserManager user = new UserManager(context);
		
		new DownloadText() {
			@Override
			protected void initConnection(HttpURLConnection urlConnection) {
				// The base setup runs first, and the auth headers are added on top of it.
				super.initConnection(urlConnection);
				urlConnection.addRequestProperty("X-User-Email", user.getEmail());
				urlConnection.addRequestProperty("X-User-Token", user.getToken());
			}
			
			@Override
			protected void onPostExecute(String json_data) {
				GetPlaylistsResponse response = new GetPlaylistsResponse();
				try {
        		    JSONObject data;
    				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(APIManager.this.context);
    				// The code treats a null result as a failed download.
    				if (json_data == null) {
    					// Failed, try the cache
    					Log.d(TAG, "Data is null");
    					// With nothing cached there is nothing to deliver, so the listener is not
    					// called at all.
    					if (cache_data == null) {
    						return;
    					}
    					// cache_data is the string read at the start of the method, so a cache
    					// that had expired, or was removed after failing to parse, is still
    					// attempted here.
    					data = new JSONObject(cache_data);
    				} else {
	        		    data = new JSONObject(json_data);
	    				// This runs only after the text has parsed as a JSONObject, so unparseable
	    				// text is never stored; the new expiry is now plus five minutes.
	    				sharedPrefs.edit()
	    					.putString(PREF_PLAYLISTS_CACHE, json_data)
	    					.putLong(PREF_PLAYLISTS_CACHE_EXPIRY, (new Date()).getTime() + CACHE_EXPIRY_MILLISECS)
	    					.commit();
    				}
    				// load requires both the "my" and "intosport" arrays; if either is missing the
    				// JSONException is logged and the listener is not called.
    				response.load(data);
        			listener.onPlaylists(response);
        		} catch (JSONException e) {
        			Log.e(TAG, "JSON error loading playlists", e);
        		}
			}
			
		}.execute(linkman.getPlaylistsAbsolute());
	}
	
	/**
	 * The constant names are sent verbatim through toString as event names, e.g. app_open becomes
	 * "app_open".
	 */
	public static enum UserEvent {
		watch,
		app_open,
		social_log_in,
		log_in,
		;
	}
	
	/**
	 * A null playlist id selects the create path, a POST to the playlists collection.
	 */
	public void createUserPlaylistAsync(String playlist_name, long[] video_ids) {
		updateUserPlaylistAsync(null, playlist_name, video_ids);
	}
	
	/**
	 * Passing null ids means fill omits page_ids, so only the name is sent.
	 */
	public void updateUserPlaylistAsync(Long playlist_id, String playlist_name) {
		updateUserPlaylistAsync(playlist_id, playlist_name, null);
	}
	
	/**
	 * Nothing is returned and no result is delivered to the caller. The cache is cleared first, so
	 * the next getPlaylistsAsync fetches fresh data. The call then replaces the shared
	 * csrfListener and forces a new token download; the actual request is sent only from
	 * onCSRFToken.
	 */
	public void updateUserPlaylistAsync(final Long playlist_id, final String playlist_name, final long[] video_ids) {
		Log.d(TAG, "Set playlist " + playlist_id + " (" + playlist_name + ") to: " + Arrays.toString(video_ids));
		// The preferences are only edited when a cached value exists.
		if (PreferenceManager.getDefaultSharedPreferences(context).contains(PREF_PLAYLISTS_CACHE)) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove(PREF_PLAYLISTS_CACHE)
				.remove(PREF_PLAYLISTS_CACHE_EXPIRY)
				.commit();
		}
		final OnCSRFTokenListener this_listener = new OnCSRFTokenListener() {
			
			@Override
			public void onFailedCSRF() {
				Log.e(TAG, "Failed CSRF");
			}
			
			@Override
			public void onCSRFToken(final String token) {
				final LinkManager linkman = new LinkManager(context);
				// The CSRF token becomes the request's authenticity_token; a null video_ids leaves
				// page_ids out of the body.
				CreateOrUpdatePlaylistRequest playlist_request = new CreateOrUpdatePlaylistRequest(token, playlist_name, video_ids);
				final JSONObject data = new JSONObject();
				try {
					// If the body cannot be built, the request is abandoned and nothing is sent.
					playlist_request.fill(data);
				} catch (JSONException e) {
					Log.e(TAG, "JSON error", e);
					return;
				}
				String link;
				// Create targets the collection URL, and update targets the URL of the single
				// playlist for that id.
				if (playlist_id == null) {
					link = linkman.getPlaylistsAbsolute();
				} else {
					link = linkman.getPlaylistAbsolute(playlist_id);
				}
				
				new DownloadText() {
					@Override
					protected void initConnection(HttpURLConnection urlConnection) {
				        try {
				        	// POST creates a playlist and PUT updates the existing one, matching
				        	// the URL chosen above.
				        	if (playlist_id == null) {
				        		urlConnection.setRequestMethod("POST");
				        	} else {
				        		urlConnection.setRequestMethod("PUT");
				        	}
				        	UserManager user = new UserManager(APIManager.this.context);
					        urlConnection.addRequestProperty("X-User-Email", user.getEmail());
				        	urlConnection.addRequestProperty("X-User-Token", user.getToken());
						} catch (ProtocolException e) {
							Log.e(TAG, "invalid HTTP connection");
							// Returning here skips the auth headers, the content type and the body
							// entirely.
							return;
						}
				        urlConnection.setRequestProperty("Content-Type", "application/json");
				        // Output must be enabled before getOutputStream is called, or no request
				        // body can be written.
				        urlConnection.setDoOutput(true);
				        try {
				        	// Without an explicit charset, the writer encodes with the platform
				        	// default charset.
				        	OutputStreamWriter output = new OutputStreamWriter(urlConnection.getOutputStream());
				        	String req_json_text = data.toString();
				        	Log.d(TAG, req_json_text);
				        	output.write(req_json_text);
				        	output.flush();
				        	output.close();
						} catch (IOException e) {
							// A write failure is only logged; the task still goes on to deliver a
							// response to onPostExecute.
							Log.d(TAG, "I/O error sending API request", e);
						}
					}
					
					@Override
					protected void onPostExecute(String response) {
						// The server's reply is only logged; callers learn nothing about success
						// or failure.
						Log.d(TAG, String.valueOf(response));
					}
				}.execute(link);
			}
		};
		// The listener must be set before the request, because requestCSRFToken reads csrfListener
		// when it delivers the token.
		setOnCSRFTokenListener(this_listener);
		requestCSRFToken(true);
	}
	
	/** The listener for {@link #requestCSRFToken(boolean)}. */
	public static interface OnCSRFTokenListener {
		/**
		 * Receives the token, either the stored one or a freshly parsed one.
		 */
		public void onCSRFToken(String data);
		/**
		 * Called when the download returns null, the page has no csrf-token meta tag, or the
		 * captured token is empty.
		 */
		public void onFailedCSRF();
	}

	/** Holds the CSRF callback listener. */
	private OnCSRFTokenListener csrfListener;
	
	/** Sets the listener object for CSRF-receiving. */
	public void setOnCSRFTokenListener(OnCSRFTokenListener listener) {
		// A single slot: a new listener replaces the previous one, so overlapping token requests
		// all report to the most recent listener.
		csrfListener = listener;
	}
	
	/** Requests a CSRF token, reusing the stored one unless {@code force_new} is set. */
	public void requestCSRFToken(boolean force_new) {
		// The stored-token path delivers synchronously, before requestCSRFToken returns.
		if (!force_new) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String old_token = pref.getString(PREF_CSRF_TOKEN, null);
			
			// A stored empty string counts as missing and leads to a download.
			if (!TextUtils.isEmpty(old_token)) {
				if (csrfListener != null) {
					csrfListener.onCSRFToken(old_token);
				} else {
					Log.w(TAG, "CSRF token retrieved, but no listener exists to receive it");
				}
				// Returning even without a listener keeps the method from downloading a token it
				// already has.
				return;
			}
		}
		final LinkManager linkman = new LinkManager(context);
		new DownloadText() {
			@Override
			protected void onPostExecute(String json_data) {
				if (null == json_data) {
					Log.e(TAG, "Bad CSRF response");
					if (APIManager.this.csrfListener != null) {
						APIManager.this.csrfListener.onFailedCSRF();
					}
					return;
				}
				
				// find looks anywhere in the page, and the greedy group stops at the last
				// csrf-token attribute on the same line; e.g. <meta content="abc"
				// name="csrf-token"> yields "abc".
				Matcher matcher = token_regex.matcher(json_data);
				if (!matcher.find()) {
        			Log.e(TAG, "Bad CSRF response");
        			if (APIManager.this.csrfListener != null) {
        				APIManager.this.csrfListener.onFailedCSRF();
        			}
        			return;
        		}
				String token = matcher.group(1);
				if (TextUtils.isEmpty(token)) {
					Log.e(TAG, "Bad CSRF response: Empty token");
        			if (APIManager.this.csrfListener != null) {
        				APIManager.this.csrfListener.onFailedCSRF();
        			}
        			return;
				}
    			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(APIManager.this.context);
    			// The token is stored before notifying, so later non-forced requests reuse it
    			// without a download.
    			pref.edit().putString(PREF_CSRF_TOKEN, token).commit();
    			if (APIManager.this.csrfListener != null) {
    				APIManager.this.csrfListener.onCSRFToken(token);
    			} else {
    				Log.w(TAG, "CSRF token retrieved, but no listener exists to receive it");
    			}
			}
		}.execute(linkman.getRelativeToBase("/api/users/sign_in"));
	}
	
	/**
	 * fill produces {"authenticity_token": token, "user": {"email": email}}.
	 */
	public static class PasswordReminderRequest {
		private String authenticity_token;
		private String email;
		
		public PasswordReminderRequest(String authenticity_token, String email) {
			this.authenticity_token = authenticity_token;
			this.email = email;
		}
		
		/**
		 * Writes into and returns the caller's object, so calls can be chained.
		 */
		public JSONObject fill(JSONObject output) throws JSONException {
			output.put("authenticity_token", this.authenticity_token);
			JSONObject out_user = new JSONObject();
			out_user.put("email", this.email);
			output.put("user", out_user);
			return output;
		}
		
		public String getAuthenticityToken() {
			return this.authenticity_token;
		}
		
		public String getEmail() {
			return this.email;
		}
	}
	
	/**
	 * fill produces {"authenticity_token": token, "receipt": {"identifier": ..., "label": ...}}.
	 */
	public static class CreateReceiptRequest {
		private String authenticity_token;
		private String identifier;
		private String label;
		
		public CreateReceiptRequest(String authenticity_token, String identifier, String label) {
			this.authenticity_token = authenticity_token;
			this.identifier = identifier;
			this.label = label;
		}
		
		public JSONObject fill(JSONObject output) throws JSONException {
			output.put("authenticity_token", this.authenticity_token);
			JSONObject out_receipt = new JSONObject();
			out_receipt.put("identifier", this.identifier);
			out_receipt.put("label", this.label);
			output.put("receipt", out_receipt);
			return output;
		}
		
		public String getAuthenticityToken() {
			return this.authenticity_token;
		}
		
		public String getIdentifier() {
			return this.identifier;
		}
		
		public String getLabel() {
			return this.label;
		}
	}
	
	/**
	 * fill wraps the event under "user_event", with trackable_type and trackable_id alongside the
	 * event name.
	 */
	public static class TrackUserEventRequest {
		private String authenticity_token;
		private String name;
		private UserEvent event;
		private String trackable_type;
		private String trackable_id;
		
		public TrackUserEventRequest(String authenticity_token, String name, UserEvent event, String trackable_type, String trackable_id) {
			this.authenticity_token = authenticity_token;
			this.name = name;
			this.event = event;
			this.trackable_type = trackable_type;
			this.trackable_id = trackable_id;
		}
		
		public JSONObject fill(JSONObject output) throws JSONException {
			output.put("authenticity_token", this.authenticity_token);
			JSONObject out_user_event = new JSONObject();
			// The "name" key takes the event's constant name, not the name field; event must be
			// non-null.
			out_user_event.put("name", this.event.toString());
			out_user_event.put("trackable_type", this.trackable_type);
			out_user_event.put("trackable_id", this.trackable_id);
			output.put("user_event", out_user_event);
			return output;
		}
		
		public String getAuthenticityToken() {
			return this.authenticity_token;
		}
		
		public String getName() {
			return this.name;
		}
		
		public UserEvent getEvent() {
			return this.event;
		}
		
		public String getTrackableType() {
			return this.trackable_type;
		}
		
		public String getTrackableID() {
			return this.trackable_id;
		}
	}
	
	/**
	 * fill nests all six device fields under "device", next to the authenticity_token.
	 */
	public static class DeviceRegistrationRequest {
		private String authenticity_token;
		private String device_id;
		private String token;
		private String model;
		private String name;
		private String os;
		private String os_version;
		
		public DeviceRegistrationRequest(String authenticity_token,
				String device_id, String token, String model, String name, String os, String os_version) {
			this.authenticity_token = authenticity_token;
			this.device_id = device_id;
			this.token = token;
			this.model = model;
			this.name = name;
			this.os = os;
			this.os_version = os_version;
		}
		
		public JSONObject fill(JSONObject output) throws JSONException {
			output.put("authenticity_token", this.authenticity_token);
			JSONObject out_device = new JSONObject();
			out_device.put("device_id", this.device_id);
			out_device.put("token", this.token);
			out_device.put("model", this.model);
			out_device.put("name", this.name);
			out_device.put("os", this.os);
			out_device.put("os_version", this.os_version);
			output.put("device", out_device);
			return output;
		}
		
		public String getAuthenticityToken() {
			return this.authenticity_token;
		}
		
		public String getDeviceID() {
			return this.device_id;
		}
		
		public String getToken() {
			return this.token;
		}
		
		public String getModel() {
			return this.model;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getOS() {
			return this.os;
		}
		
		public String getOSVersion() {
			return this.os_version;
		}
	}
	
	/**
	 * Called with a fully loaded response, whether it came from the cache or the network.
	 */
	public static interface OnPlaylistsListener {
		public void onPlaylists(GetPlaylistsResponse response);
	}
	
	/**
	 * Both arrays stay null until load succeeds, so the getters return null and the lookups return
	 * null before that.
	 */
	public static class GetPlaylistsResponse {
		private Playlist[] user_playlists;
		private Playlist[] official_playlists;
		
		public void load(JSONObject input) throws JSONException {
			user_playlists = extractList(input.getJSONArray("my"));
			official_playlists = extractList(input.getJSONArray("intosport"));
		}
		
		/**
		 * Builds one Playlist per array element in order; a failure in any element throws and
		 * abandons the whole load.
		 */
		private Playlist[] extractList(JSONArray data) throws JSONException {
			Playlist[] lists = new Playlist[data.length()];
			for (int i = 0; i < lists.length; i++) {
				Playlist playlist = new Playlist();
				playlist.load(data.getJSONObject(i));
				lists[i] = playlist;
			}
			return lists;
		}
		
		public Playlist[] getUserPlaylists() {
			// The clone copies only the array; the Playlist objects inside are shared with this
			// response.
			return user_playlists == null ? null : user_playlists.clone();
		}
		
		public Playlist[] getOfficialPlaylists() {
			return official_playlists == null ? null : official_playlists.clone();
		}
		
		/**
		 * A linear scan that returns the first playlist with that id, or null if there is none or
		 * nothing is loaded.
		 */
		public Playlist getUserPlaylistByID(long id) {
			if (user_playlists != null) {
				for (int i = 0; i < user_playlists.length; i++) {
					if (user_playlists[i].getID() == id) {
						return user_playlists[i];
					}
				}
			}
			return null;
		}
		
		/**
		 * Same scan as the user lookup, over the official list.
		 */
		public Playlist getOfficialPlaylistByID(long id) {
			if (official_playlists != null) {
				for (int i = 0; i < official_playlists.length; i++) {
					if (official_playlists[i].getID() == id) {
						return official_playlists[i];
					}
				}
			}
			return null;
		}
	}
	
	public static class Playlist {
		private String name;
		private long id;
		private long[] page_ids;
		private long updated_at;
		
		/**
		 * Requires name, id, page_ids and updated_at; a missing key or a non-numeric id throws
		 * JSONException.
		 */
		public void load(JSONObject input) throws JSONException {
			this.name = input.getString("name");
			this.id = input.getLong("id");
			JSONArray ids = input.getJSONArray("page_ids");
			this.page_ids = new long[ids.length()];
			for (int i = 0; i < this.page_ids.length; i++) {
				this.page_ids[i] = ids.getLong(i);
			}
			this.updated_at = input.getLong("updated_at");
		}
		
		public String getName() {
			return this.name;
		}
		
		@Override
		public String toString() {
			return getName();
		}
		
		public long getID() {
			return this.id;
		}
		
		public long getUpdatedAt() {
			return this.updated_at;
		}
		
		/**
		 * Grows the array by one copy per call, and duplicates are kept; e.g. [3, 5] plus 7
		 * becomes [3, 5, 7].
		 */
		public void addPageID(long page_id) {
			if (page_ids == null) {
				page_ids = new long[] { page_id };
			} else {
				this.page_ids = Arrays.copyOf(this.page_ids, this.page_ids.length + 1);
				this.page_ids[this.page_ids.length - 1] = page_id;
			}
		}
		
		public long[] getPageIDs() {
			return this.page_ids == null ? null : page_ids.clone();
		}
	}
	
	/**
	 * Null name or null page_ids are left out of the body, so one class serves both creates and
	 * partial updates.
	 */
	public static class CreateOrUpdatePlaylistRequest {
		private long[] page_ids;
		private String name;
		private String authenticity_token;
		
		public CreateOrUpdatePlaylistRequest(String authenticity_token, String name, long[] page_ids) {
			this.authenticity_token = authenticity_token;
			this.name = name;
			// The array is cloned, so later changes to the caller's array do not reach the
			// request.
			if (page_ids != null) this.page_ids = page_ids.clone();
		}
		
		public CreateOrUpdatePlaylistRequest(String authenticity_token, String name) {
			this.authenticity_token = authenticity_token;
			this.name = name;
		}
		
		public CreateOrUpdatePlaylistRequest(String authenticity_token, long[] page_ids) {
			this.authenticity_token = authenticity_token;
			// page_ids must be non-null here, since it is cloned unconditionally.
			this.page_ids = page_ids.clone();
		}
		
		/**
		 * Example: token "t", name null, ids [4, 9] gives
		 * {"authenticity_token":"t","playlist":{"page_ids":[4,9]}}; with neither set, "playlist"
		 * is an empty object.
		 */
		public JSONObject fill(JSONObject output) throws JSONException {
			output.put("authenticity_token", this.authenticity_token);
			JSONObject playlist = new JSONObject();
			if (this.name != null) playlist.put("name", this.name);
			if (this.page_ids != null) {
				JSONArray out_page_ids = new JSONArray();
				for (int i = 0; i < this.page_ids.length; i++) {
					out_page_ids.put(this.page_ids[i]);
				}
				playlist.put("page_ids", out_page_ids);
			}
			output.put("playlist", playlist);
			return output;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getAuthenticityToken() {
			return this.authenticity_token;
		}
		
		public long[] getPageIDs() {
			return this.page_ids.clone();
		}
	}
	
	/**
	 * Two shapes: an access token for social log-in, or email and password for a normal log-in.
	 */
	public static class LogInRequest {
		private String authenticity_token;
		private String email;
		private String password;
		private String access_token;
		
		/**
		 * Both values are checked up front because fill picks the access-token shape whenever
		 * access_token is non-null.
		 */
		public LogInRequest(String authenticity_token, String access_token) {
			if (TextUtils.isEmpty(authenticity_token)) {
				throw new IllegalArgumentException("authenticity_token cannot be null or empty");
			}
			if (TextUtils.isEmpty(access_token)) {
				throw new IllegalArgumentException("access_token cannot be null or empty");
			}
			this.authenticity_token = authenticity_token;
			this.access_token = access_token;
		}
		
		public LogInRequest(String authenticity_token, String email, String password) {
			this.authenticity_token = authenticity_token;
			this.email = email;
			this.password = password;
		}
		
		public JSONObject fill(JSONObject output) throws JSONException {
			output.put("authenticity_token", this.authenticity_token);
			JSONObject out_user = new JSONObject();
			// A set access token wins, and email and password are then not sent.
			if (this.access_token != null) {
				out_user.put("access_token", this.access_token);
			} else {
				out_user.put("email", this.email);
				out_user.put("password", this.password);
			}
			output.put("user", out_user);
			return output;
		}
		
		public String getAuthenticityToken() {
			return this.authenticity_token;
		}
		
		public String getAccessToken() {
			return this.access_token;
		}
		
		public String getEmail() {
			return this.email;
		}
		
		public String getPassword() {
			return this.password;
		}
	}
	
	/**
	 * fill sends every field under "user"; gender and birthday are optional.
	 */
	public static class SignUpRequest {
		private String authenticity_token;
		private String email;
		private String password;
		private String password_confirmation;
		private String first_name;
		private String last_name;
		private Gender gender;
		private Calendar birthday;
		
		public SignUpRequest(String authenticity_token, String email,
				String password, String password_confirmation, String first_name, String last_name, Gender gender,
				Calendar birth) {
			this.authenticity_token = authenticity_token;
			this.email = email;
			this.password = password;
			this.password_confirmation = password_confirmation;
			this.first_name = first_name;
			this.last_name = last_name;
			this.gender = gender;
			this.birthday = birth;
		}
		
		public JSONObject fill(JSONObject output) throws JSONException {
			output.put("authenticity_token", this.authenticity_token);
			JSONObject out_user = new JSONObject();
			out_user.put("email", this.email);
			out_user.put("password", this.password);
			out_user.put("password_confirmation", this.password_confirmation);
			out_user.put("first_name", this.first_name);
			out_user.put("last_name", this.last_name);
			if (this.gender != null) {
				// The constant name is sent as it stands, so "Male" or "Female".
				out_user.put("gender", this.gender.toString());
			}
			if (this.birthday != null) {
				// Only the year is sent, as a string; e.g. a birthday in June 1990 sends "1990".
				out_user.put("year_of_birth", String.valueOf(this.birthday.get(Calendar.YEAR)));
			}
			output.put("user", out_user);
			return output;
		}
		
		public String getAuthenticityToken() {
			return this.authenticity_token;
		}
		
		public String getEmail() {
			return this.email;
		}
		
		public String getPassword() {
			return this.password;
		}
		
		public String getPasswordConfirmation() {
			return this.password_confirmation;
		}
		
		public String getFirstName() {
			return this.first_name;
		}
		
		public String getLastName() {
			return this.last_name;
		}
		
		public Gender getGender() {
			return this.gender;
		}
		
		public Calendar getBirthday() {
			return this.birthday;
		}
	}
	
	public static enum Gender { Male, Female }
	
	/**
	 * load requires success and info. On success it also requires auth_token, email, first_name
	 * and last_name under "data", while spa is optional. On failure, errors is optional.
	 */
	public static class SignUpOrLogInResponse {
		private boolean success;
		private String info;
		private String auth_token;
		private String email;
		private String first_name;
		private String[] error_messages;
		private String last_name;
		private String spa;
		
		public void load(JSONObject input) throws JSONException {
			this.success = input.getBoolean("success");
			this.info = input.getString("info");
			if (this.success) {
				JSONObject data = input.getJSONObject("data");
				this.auth_token = data.getString("auth_token");
				this.email = data.getString("email");
				this.first_name = data.getString("first_name");
				this.last_name = data.getString("last_name");
				if (data.has("spa")) {
					this.spa = data.getString("spa");
				}
			} else {
				// Checking both has and isNull leaves error_messages null when errors is absent or
				// is JSON null.
				if (input.has("errors") && !input.isNull("errors")) {
					JSONArray errors = input.getJSONArray("errors");
					this.error_messages = new String[errors.length()];
					for (int i = 0; i < this.error_messages.length; i++) {
						this.error_messages[i] = errors.getString(i);
					}
				}
			}
		}
		
		/**
		 * Returns null when the server sent no error list.
		 */
		public String[] getErrorMessages() {
			return this.error_messages == null ? null : this.error_messages.clone();
		}

		public boolean getSuccess() {
			return this.success;
		}
		
		public String getInfo() {
			return this.info;
		}
		
		public String getAuthToken() {
			return this.auth_token;
		}
		
		public String getEmail() {
			return this.email;
		}
		
		public String getFirstName() {
			return this.first_name;
		}
		
		public String getLastName() {
			return this.last_name;
		}
		
		public String getSpa() {
			return this.spa;
		}
		
		/** @return {@code true} if the response contained a spa value */
		public boolean hasSpa() {
			return this.spa != null;
		}
	}
}
