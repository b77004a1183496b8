/*
 * Answers whether the user owns the "all" SKU by checking three sources in order: account-wide
 * access from UserManager, a boolean cached in a private preferences file, and finally
 * getPurchases on the Play in-app billing service. The constructor binds to that service. When the
 * connection arrives, onServiceConnected calls hasPurchased so the answer is computed and cached
 * as soon as possible. Callers must call onDestroy to unbind. clearCache deletes the cached key,
 * so the next check asks the service again.
 */
package cytetor.android.intosport.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cytetor.android.intosport.R;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Checks in-app purchases through the billing service, caching the result in shared
 * preferences.
 *
 * <pre>
 * {@code
 * class Foo {
 *     PurchaseHelper pw;
 *     void foo() {
 *         pw = new PurchaseHelper(this);
 *         pw.onDestroy() // make sure to clean up
 *     }
 * }
 * }
 * </pre>
 */
public class PurchaseHelper {
    private final static String TAG = "PurchaseHelper";
    private Activity activity;
    private IInAppBillingService mService;
    private UserManager user;
    private String has_purchased_key;
    private String all_sku;
    boolean hasPurchased;
    /**
     * Set to true when the answer came from the cache or from a successful billing response;
     * clearCache resets it to false.
     */
    boolean hasPurchasedCalculated;
    private Intent serviceIntent;
    private String sku_price;

    /**
     * mService stays null until this callback connects and is set back to null on disconnect.
     * hasPurchased checks for null before it calls the service.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            Log.i(TAG, "IInAppBillingService disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.i(TAG, "IInAppBillingService connected!");
            // The return value is ignored; the call is made so the result gets written to the
            // preference cache.
            hasPurchased();
        }
    };

    public PurchaseHelper(Activity act) {
        activity = act;
        all_sku = act.getResources().getString(R.string.purchase_all_sku);
        has_purchased_key = act.getString(R.string.has_purchased_key);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, which bindService requires on newer
        // Android releases.
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        user = new UserManager(act);
        Log.i(TAG, "init");
    }

    public void onDestroy() {
        if (mServiceConn != null) {
            activity.unbindService(mServiceConn);
        }
    }

    public void clearCache()
    {
        hasPurchasedCalculated = false;

        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.purchase_preferences_file_key),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        Log.i(TAG, "clearing cache");
        // The key is removed rather than set to false, so prefs.contains fails and the next
        // hasPurchased goes to the service.
        edit.remove(has_purchased_key);
        edit.commit();
    }

    public boolean hasPurchased() {
        // Account-wide access returns true at once, without reading or writing the cache.
        if (user.hasAccessAll()) {
            return true;
        }
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.purchase_preferences_file_key),
                Context.MODE_PRIVATE);

        // A stored value, true or false, is returned without asking the service, so a cached false
        // stays until clearCache runs.
        if (prefs.contains(has_purchased_key)) {
            Log.i(TAG, "Using shared prefs");
            hasPurchasedCalculated = true;
            hasPurchased = prefs.getBoolean(has_purchased_key, false);
         return hasPurchased;
        } else if (mService == null) {
            // With no cache and no service connection yet, false is returned without being cached,
            // so a later call after connecting can still query the service.
            return false;
        }

        hasPurchased = false;
        try {
            Log.i(TAG, "getting purchases");
            // TODO: the continuation token is not handled
            Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
            Log.i(TAG, "got purchases");
            int response = ownedItems.getInt("RESPONSE_CODE");
            // A response code of 0 means success; any other code is logged, and the method falls
            // through to cache false.
            if (response == 0) {
                hasPurchasedCalculated = true;
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The loop counts the data list but reads the SKU list at the same index, since
                // the two lists run in parallel. The first SKU that equals all_sku caches true and
                // returns.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String bought_sku = ownedSkus.get(i);
                    Log.i(TAG, "bought: ");
                    Log.i(TAG, bought_sku);
                    if (bought_sku.equals(all_sku)) {
                        Log.i(TAG, "Yes, bought");
                        hasPurchased = true;
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean(has_purchased_key, true);
                        edit.commit();
                        return true;
                    }
                }

            } else {
                Log.e(TAG, "Returned getPurchases with response: " + String.valueOf(response));
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getPurchases() - failed");
            e.printStackTrace();
        }

        // Reached when no SKU matches, the response code is not 0, or the remote call throws; each
        // case caches false.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(has_purchased_key, false);
        edit.commit();
        return false;
    }
}
