/*
 * Stand-in for the Facebook SDK's activity helper: while its activity is resumed, its status
 * callback hears the session's state changes.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        Session.callbacks.add(callback);
    }

    public void onPause() {
        Session.callbacks.remove(callback);
    }

    public void onDestroy() {
        Session.callbacks.remove(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
