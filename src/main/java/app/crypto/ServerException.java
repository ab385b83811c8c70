package app.crypto;

/**
 * A server could not be reached, or the exchange with it broke off.
 */
public class ServerException extends Exception {
    /**
     * cause keeps the failure that stopped the exchange.
     */
    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
