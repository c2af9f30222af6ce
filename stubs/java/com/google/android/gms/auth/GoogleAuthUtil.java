// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth, not served), with the
// two calls GoogleAccountCredential (google-api-client-android) makes. A sign-in stand-in: the token
// is "token-" + the account name, given only for a "com.google" account on the device's
// AccountManager; the local YouTube replacement checks that token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "token-" + accountName;
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }

    // The token is derived from the account name and kept nowhere, so there is nothing to clear.
    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
