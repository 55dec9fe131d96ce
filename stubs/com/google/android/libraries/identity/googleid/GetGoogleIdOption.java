// Stand-in for Google ID's GetGoogleIdOption: a Credential Manager request for a Google id token,
// for a server client id and nonce. The stand-in shows no picker of its own, so auto-select and
// filtering change nothing here.
package com.google.android.libraries.identity.googleid;

/**
 * Unlike the real one, not a Credential Manager GetCustomCredentialOption.
 */
public class GetGoogleIdOption {
    private final String serverClientId;
    private final String nonce;

    private GetGoogleIdOption(String serverClientId, String nonce) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public String getNonce() {
        return nonce;
    }

    public static class Builder {
        private String serverClientId;
        private String nonce;

        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(serverClientId, nonce);
        }
    }
}
