/*
 * Keeps the user's token, email and name in the app's default shared preferences, along with an
 * access-all marker derived from them. logIn writes the details first and then the marker;
 * hasAccessAll rebuilds the marker from the current token and email and compares the two. logOut
 * removes all four keys. After that isLoggedIn, which looks only for the token key, returns false.
 */
package cytetor.android.intosport.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Encapsulates access to preferences regarding the user and their login
 * credentials
 */
@SuppressWarnings ("deprecation") // silence those getDefaultPrefs warnings
public class UserManager {

    private static final String PREF_USER_TOKEN         = "user_token";
    private static final String PREF_USER_EMAIL         = "user_email";
    private static final String PREF_USER_NAME          = "user_name";
    private static final String PREF_USER_ACCESS_ALL    = "spa";
    private static final String TAG                     = "UserManager";

    Context context;
    SharedPreferences pref;

    public UserManager(Context context) {
        if (context == null) throw new NullPointerException();
        this.context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }


    // user login
    public boolean isLoggedIn() {
        // Only the presence of the token key is checked; the email and name keys are not.
        return pref.contains(PREF_USER_TOKEN);
    }

    public void logIn(String email, String token, String name, boolean access_all) {

        // user details
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PREF_USER_EMAIL, email);
        edit.putString(PREF_USER_TOKEN, token);
        edit.putString(PREF_USER_NAME, name);
        // These are committed before the marker is built, because spaSecretString reads the token
        // and email back from the preferences and needs the new values.
        edit.commit();

        // access all magic values
        edit = pref.edit();
        // When access_all is false, any old marker is removed so that a previous login's access
        // does not carry over.
        if (access_all) {
            edit.putString(PREF_USER_ACCESS_ALL, spaSecretString(""));
        } else if (pref.contains(PREF_USER_ACCESS_ALL)) {
            edit.remove(PREF_USER_ACCESS_ALL);
        }
        edit.commit();
    }

    public void logOut() {
        // remove details
        SharedPreferences.Editor edit = pref.edit();
        if (pref.contains(PREF_USER_EMAIL)) edit.remove(PREF_USER_EMAIL);
        if (pref.contains(PREF_USER_TOKEN)) edit.remove(PREF_USER_TOKEN);
        if (pref.contains(PREF_USER_NAME))  edit.remove(PREF_USER_NAME);
        if (pref.contains(PREF_USER_ACCESS_ALL)) edit.remove(PREF_USER_ACCESS_ALL);
        edit.commit();
    }


    // user details
    public String getToken() {
        return pref.getString(PREF_USER_TOKEN, null);
    }

    public String getEmail() {
        return pref.getString(PREF_USER_EMAIL, null);
    }

    public String getName() {
        return pref.getString(PREF_USER_NAME, null);
    }


    // user permissions -- ACCESS ALL
    public boolean hasAccessAll() {

        // does this user has the necessary what-now
        String spa = pref.getString(PREF_USER_ACCESS_ALL, null);
        // A missing marker means no access; otherwise it must equal the value rebuilt from the
        // stored token and email, so changing either one makes the marker stop matching.
        if (spa == null) return false;

        // we have a what-now; does it have the secret hidden secret key
        return pref.getString(PREF_USER_ACCESS_ALL, "").equals(spaSecretString("nofound"));
    }

    // helper method
    private String spaSecretString(String default_value) {
        // The marker is the decimal String.hashCode of the token and email joined with dashes; for
        // example, token t and email e hash "t-e-". If either is missing, the caller's fallback is
        // returned instead, and logIn and hasAccessAll pass different fallbacks so that the two do
        // not match.
        if (default_value == null) default_value = "";
        if (getToken() == null || getEmail() == null) return default_value;
        return String.valueOf((getToken()+"-"+getEmail()+"-").hashCode());
    }

}
