// Stand-in for Play services' GoogleAuthUtil, answering from the device: an access token is the
// Google account's AccountManager auth token for the scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /** The account's token for the scope; an account not on the device, or no token, throws. */
    public static String getToken(Context context, Account account, String scope)
        throws IOException, GoogleAuthException {
        // Cached token only; the real call fetches one, and rejects the main thread.
        if (!Arrays.asList(AccountCredential.googleAccounts(context)).contains(account)) {
            throw new GoogleAuthException("No Google account " + account.name + " on the device");
        }
        String token = AccountManager.get(context).peekAuthToken(account, scope);
        if (token == null) {
            throw new GoogleAuthException("No token for " + scope);
        }
        return token;
    }
}
