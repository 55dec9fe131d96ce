// Stand-in for androidx.credentials' GetCredentialRequest: the credential options asked for.
package androidx.credentials;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
    private final List<GetGoogleIdOption> credentialOptions;

    private GetCredentialRequest(List<GetGoogleIdOption> credentialOptions) {
        this.credentialOptions = credentialOptions;
    }

    /**
     * Holds only GetGoogleIdOption here, where the library's request holds any CredentialOption.
     */
    public List<GetGoogleIdOption> getCredentialOptions() {
        return credentialOptions;
    }

    public static class Builder {
        private final List<GetGoogleIdOption> credentialOptions = new ArrayList<>();

        public Builder addCredentialOption(GetGoogleIdOption credentialOption) {
            credentialOptions.add(credentialOption);
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(credentialOptions));
        }
    }
}
