// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (play-services-auth, not
// served): the intent that lets the user resolve the error, as GoogleAccountCredential reads it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
