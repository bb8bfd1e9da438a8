package app.crypto;

/**
 * Thrown when a downloaded file cannot be decrypted.
 */
public class DecryptException extends Exception {

    public DecryptException(String message) {
        super(message);
    }

    public DecryptException(Throwable cause) {
        super(cause);
    }
}
