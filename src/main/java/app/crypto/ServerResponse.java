package app.crypto;

import java.net.HttpURLConnection;

/**
 * ServerResponse class holds the status code and the message text of a response.
 */
public  class ServerResponse {

    private final int statusCode;
    private final String message;

    /**
     * Constructor of class ServerResponse.
     *
     * @param statusCode http status code.
     * @param message    status message.
     */
    public ServerResponse(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * Checks response status code if belongs to success codes category
     * @param httpResponseCode the response code to check
     * @return true if response code is success response code
     */
    public static boolean isSuccessCode(int httpResponseCode) {
        return httpResponseCode == HttpURLConnection.HTTP_OK ||
                httpResponseCode == HttpURLConnection.HTTP_CREATED ||
                httpResponseCode == HttpURLConnection.HTTP_ACCEPTED ||
                httpResponseCode == HttpURLConnection.HTTP_NO_CONTENT;
    }

    /**
     * Checks if a message exists in the response.
     *
     * @return true - if message is available. false - else.
     */
    public boolean hasMessage() {

        return message != null && !message.isEmpty();
    }

    /**
     * Successful response depends on server response code
     * @return true if response code is success success code
     * @see #isSuccessCode
     */
    public boolean isSuccess() {
        return isSuccessCode(statusCode);
    }

    /**
     * Method return the status message.
     *
     * @return String message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Method return the status code.
     *
     * @return integer
     */
    public int getStatusCode() {
        return statusCode;
    }

}
