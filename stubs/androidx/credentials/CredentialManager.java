// Stand-in for androidx.credentials' CredentialManager, answering from the device (it shows no
// picker): a Google ID request gets the first Google account's id-token credential, for the
// option's server client id and nonce; with no Google account it fails with NoCredentialException.
package androidx.credentials;

import android.accounts.Account;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.AccountCredential;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class CredentialManager {

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /** Answers the callback on the executor. */
    public void getCredentialAsync(Context context, GetCredentialRequest request,
        CancellationSignal cancellationSignal, Executor executor,
        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // The cancellation signal is ignored here, whereas androidx's CredentialManager cancels
        // the request when it is signalled.
        executor.execute(() -> {
            Account[] accounts = AccountCredential.googleAccounts(context);
            if (accounts.length == 0) {
                callback.onError(new NoCredentialException("No credentials available"));
                return;
            }
            GetGoogleIdOption option = request.getCredentialOptions().get(0);
            callback.onResult(new GetCredentialResponse(new Credential(
                GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                AccountCredential.of(context, accounts[0], option.getServerClientId(), option.getNonce()))));
        });
    }
}
