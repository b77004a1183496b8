/*
 * Stand-in for Google Play services' OAuth tokens: a fresh token for an account that the
 * device's AccountManager holds; an unknown account is refused.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (!scope.startsWith("oauth2:")) throw new GoogleAuthException("Unknown scope: " + scope);
        for (Account account : AccountManager.get(context).getAccountsByType(GoogleApiClient.ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return UUID.randomUUID().toString();
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }
}
