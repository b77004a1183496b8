/*
 * Stand-in for Google Play services' API client (the sign-in service can't be had here): it
 * connects to the first Google account of the device's AccountManager, and fails with
 * SIGN_IN_REQUIRED when there is none. Callbacks arrive on the main thread, as they would.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        /**
         * This stub never calls it; Google Play services calls it when the service connection
         * drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.connection_callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failed_listeners.add(listener);
            return this;
        }

        /**
         * The API is ignored in this stub, unlike Google Play services, where addApi adds it to
         * the client being built.
         */
        public Builder addApi(Object api) {
            return this;
        }

        /**
         * The scope is ignored in this stub, whereas the real builder requests it at sign-in.
         */
        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connection_callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failed_listeners = new ArrayList<>();
    private boolean connecting;
    private String account_name;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public void connect() {
        if (connecting || isConnected()) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
                if (accounts.length == 0) {
                    for (OnConnectionFailedListener listener : failed_listeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                } else {
                    account_name = accounts[0].name;
                    for (ConnectionCallbacks callbacks : connection_callbacks) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        account_name = null;
    }

    public boolean isConnected() {
        return account_name != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The connected account, which Plus.AccountApi reports. */
    public String getAccountName() {
        if (!isConnected()) throw new IllegalStateException("GoogleApiClient is not connected");
        return account_name;
    }
}
