/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package app.crypto;

public class SecureStorageException extends RuntimeException {

	public SecureStorageException(String message) {
		super(message);
	}

}
