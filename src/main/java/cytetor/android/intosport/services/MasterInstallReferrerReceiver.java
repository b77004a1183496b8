/*
 * Receives the broadcasts routed to this receiver, logs each one and passes the same context and
 * intent to a YozioReferrerReceiver, which does the actual processing.
 */
package cytetor.android.intosport.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.yozio.android.YozioReferrerReceiver;

public class MasterInstallReferrerReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "InstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        // A new Yozio receiver is made for each broadcast, so nothing is kept between calls.
        YozioReferrerReceiver yozioReferrerReceiver = new YozioReferrerReceiver();
        yozioReferrerReceiver.onReceive(context, intent);
    }

}
