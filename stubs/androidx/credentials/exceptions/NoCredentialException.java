// Stand-in for androidx.credentials' NoCredentialException: the device has no credential to offer.
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
