// Written for this project's stand-ins of Google sign-in (not a Play services class): the one
// helper that builds a device account's credential for both sign-in paths (Credential Manager and
// One Tap), and reads it back. Google accounts are the AccountManager accounts of type
// "com.google"; an account's user data sub, name, given_name, family_name and picture are its
// id-token claims and profile. The id token is an unsigned JWT: base64url(header).base64url(payload).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class AccountCredential {
    private static final String ID = "id";
    private static final String ID_TOKEN = "idToken";
    private static final String DISPLAY_NAME = "name";
    private static final String GIVEN_NAME = "given_name";
    private static final String FAMILY_NAME = "family_name";
    private static final String PICTURE = "picture";

    private final Bundle data;

    protected AccountCredential(Bundle data) {
        this.data = data;
    }

    public static Account[] googleAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
    }

    /** The account's credential: its id token for the audience (and nonce, when given) and profile. */
    public static Bundle of(Context context, Account account, String audience, String nonce) {
        AccountManager accounts = AccountManager.get(context);
        try {
            JSONObject payload = new JSONObject()
                .put("sub", accounts.getUserData(account, "sub"))
                .put("email", account.name)
                .put("aud", audience)
                .put("nonce", nonce);
            Bundle data = new Bundle();
            data.putString(ID, account.name);
            data.putString(ID_TOKEN, base64Url(new JSONObject().put("alg", "none").put("typ", "JWT"))
                + "." + base64Url(payload) + ".");
            for (String key : new String[]{DISPLAY_NAME, GIVEN_NAME, FAMILY_NAME, PICTURE}) {
                data.putString(key, accounts.getUserData(account, key));
            }
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    protected String idToken() {
        return data.getString(ID_TOKEN);
    }

    public String getId() {
        return data.getString(ID);
    }

    public String getDisplayName() {
        return data.getString(DISPLAY_NAME);
    }

    public String getGivenName() {
        return data.getString(GIVEN_NAME);
    }

    public String getFamilyName() {
        return data.getString(FAMILY_NAME);
    }

    public Uri getProfilePictureUri() {
        String picture = data.getString(PICTURE);
        return picture == null ? null : Uri.parse(picture);
    }
}
