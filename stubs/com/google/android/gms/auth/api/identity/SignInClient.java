// Stand-in for Play services' One Tap SignInClient, answering from the device. beginSignIn fails
// with no Google account; else its PendingIntent stands for the account picker, and its Intent
// carries the credential of the first account, the one the picker answers with.
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.AccountCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class SignInClient {
    private static final String EXTRA_CREDENTIAL = "com.google.android.gms.auth.api.identity.CREDENTIAL";

    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        Account[] accounts = AccountCredential.googleAccounts(activity);
        if (accounts.length == 0) {
            return new Task<>(null, new ApiException("No Google account on the device"));
        }
        Intent picker = new Intent().setPackage("com.google.android.gms").putExtra(EXTRA_CREDENTIAL,
            AccountCredential.of(activity, accounts[0],
                request.getGoogleIdTokenRequestOptions().getServerClientId(), null));
        return new Task<>(new BeginSignInResult(PendingIntent.getActivity(activity, 0, picker,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)), null);
    }

    /** The credential that the picker's result carries; throws when it carries none. */
    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        Bundle credential = data == null ? null : data.getBundleExtra(EXTRA_CREDENTIAL);
        if (credential == null) {
            throw new ApiException("The result holds no sign-in credential");
        }
        return new SignInCredential(credential);
    }
}
