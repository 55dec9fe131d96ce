// Stand-in for androidx.credentials' GetCredentialException: a credential request failed.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
