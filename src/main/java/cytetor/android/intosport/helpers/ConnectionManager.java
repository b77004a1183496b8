/*
 * Decides whether a usable network exists by combining Wi-Fi and mobile network info with a stored
 * preference that allows mobile data. The network info is read once in the constructor, while the
 * preference is read on every call.
 */
package cytetor.android.intosport.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Manages gets and sets for phone connectivity preferences. */
public class ConnectionManager{
	Context context;
	ConnectivityManager connectivity;
	NetworkInfo wifi_network;
	NetworkInfo mobile_network;
	
	/**
	 * A shared-preferences key; when it is unset, getAllow3G treats it as false.
	 */
	private static final String PREF_ALLOW_3G = "Download over 3G";
	
	public ConnectionManager(Context c){
		context = c;
		// This is a snapshot taken at construction, so a long-lived instance keeps reporting the
		// network info it read then.
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifi_network = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mobile_network = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}
	
	public boolean isWifiAvailable(){
		// A device without this radio has no network info for it.
		return wifi_network != null && wifi_network.isAvailable(); 
	}
	
	public boolean isMobileAvailable(){
		return mobile_network != null && mobile_network.isAvailable(); 
	}
	
	public boolean getAllow3G(){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ALLOW_3G, false);
	}

	public void setAllow3G(boolean allow){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(PREF_ALLOW_3G,allow);
		edit.commit();
	}

	public boolean isAcceptableConnectionAvailable() {
		// && binds tighter than ||, so Wi-Fi alone is enough and mobile counts only when allowed;
		// e.g. with Wi-Fi off, mobile up and the preference false, the result is false.
		if (isWifiAvailable() || getAllow3G() && isMobileAvailable()) {
			return true;
		}
		return false;
	}	
}
