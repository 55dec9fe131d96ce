// Stand-in for Google ID's GoogleIdTokenCredential: the Google account credential that
// Credential Manager hands back, read from the credential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import com.google.android.gms.auth.AccountCredential;

public class GoogleIdTokenCredential extends AccountCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    private GoogleIdTokenCredential(Bundle data) {
        super(data);
    }

    /**
     * No parsing check; the real one throws GoogleIdTokenParsingException.
     */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        return new GoogleIdTokenCredential(data);
    }

    public String getIdToken() {
        return idToken();
    }
}
