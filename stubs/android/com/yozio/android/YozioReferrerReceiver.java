/* Stand-in for the Yozio install referrer receiver: the referrer's parameters go to the new-install callback. */
package com.yozio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

/**
 * Parses the referrer locally and reports nothing to Yozio's attribution service, unlike the SDK.
 */
public class YozioReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || Yozio.new_install_callback == null) return;
        Uri parameters = Uri.parse("?" + referrer);
        HashMap<String, Object> metaData = new HashMap<>();
        for (String name : parameters.getQueryParameterNames()) {
            metaData.put(name, parameters.getQueryParameter(name));
        }
        Yozio.new_install_callback.onCallback(context, Yozio.new_install_activity, metaData);
    }
}
