// Stand-in for Play services' SignInCredential: the account that the One Tap picker answered with.
package com.google.android.gms.auth.api.identity;

import android.os.Bundle;

import com.google.android.gms.auth.AccountCredential;

public class SignInCredential extends AccountCredential {
    SignInCredential(Bundle data) {
        super(data);
    }

    public String getGoogleIdToken() {
        return idToken();
    }
}
