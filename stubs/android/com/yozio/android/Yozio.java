/*
 * Stand-in for the Yozio attribution SDK (the attribution service can't be had here): the app
 * registers the callback for new installs and the activity it opens; YozioReferrerReceiver hands
 * it the install referrer's parameters. Tracked payments are kept in memory.
 */
package com.yozio.android;

import android.content.Context;
import android.content.Intent;

import com.yozio.android.interfaces.YozioMetaDataCallbackable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Yozio {
    static YozioMetaDataCallbackable new_install_callback;
    static String new_install_activity;
    private static final List<Double> payments = new ArrayList<>();

    public static void setNewInstallMetaDataCallback(String targetActivityClassName, YozioMetaDataCallbackable callback) {
        new_install_activity = targetActivityClassName;
        new_install_callback = callback;
    }

    public static void startActivityWithMetaData(Context context, String targetActivityClassName, HashMap<String, Object> metaData) {
        Intent intent = new Intent().setClassName(context, targetActivityClassName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, Object> entry : metaData.entrySet()) {
            intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
        }
        context.startActivity(intent);
    }

    public static void trackPayment(Context context, double amount) {
        payments.add(amount);
    }

    /** The payments tracked so far, oldest first. */
    public static List<Double> getTrackedPayments() {
        return payments;
    }
}
