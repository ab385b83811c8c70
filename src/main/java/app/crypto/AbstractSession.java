package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public abstract class AbstractSession implements CapabilityProvider {

    private final RemoteClient httpClient;
    private final MobileKeysCallback callback;

    /**
     * Constructor.
     *
     * @param httpClient     connection used to exchange commands with the server
     * @param callback       return information to caller e.g. transaction status
     */
    public AbstractSession(RemoteClient httpClient, MobileKeysCallback callback) {
        this.httpClient = httpClient;
        this.callback = callback;
    }

    public abstract void onSessionComplete();

    public void notifyProgress(final ProgressType type) {
        if (callback instanceof MobileKeysProgressCallback) {
            ((MobileKeysProgressCallback) callback)
                    .handleMobileKeysTransactionProgress(new ProgressEvent(type));
        }
    }

    @Override
    public FlagSource execute() {
        try {
            ServerResponse response = parseCommand(httpClient);

            while (response.isSuccess() && response.hasMessage()) {
                final CommandResponse sessionResponse = processCommand(response.getMessage());

                response = httpClient.send(
                        CommandResponse.sessionKeyOf(sessionResponse),
                        CommandResponse.responseDataOf(sessionResponse),
                        RemoteClient.RequestType.ACKNOWLEDGEMENT);
            }

            if (response.isSuccess()) {
                onSessionComplete();
                return new KeysCallbackAdapter(callback);
            } else {
                return new KeysCallbackAdapter(callback, new ApiException(
                        InternalErrorCode.fromStatusCode(response.getStatusCode()),
                        StringDecoder.decodeChars("", ' ', '\u0001')
                                + response.getStatusCode()
                                + StringDecoder.decodeChars("", 'Å',
                                '\u0002') + response.getMessage()
                ));
            }

        } catch (final ServerException e) {
            return new KeysCallbackAdapter(callback, new ApiException(
                    InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));

        } catch (final TransactionException e) {
            return new KeysCallbackAdapter(callback,
                    new ApiException(e.getErrorCode(), e));
        }
    }

    public abstract ServerResponse parseCommand(final RemoteClient httpClient) throws
            ServerException;

    public abstract CommandResponse processCommand(final String responseMsg) throws
            TransactionException;

    public static class TransactionException extends Exception {

        private final InternalErrorCode errorCode;

        public TransactionException(String message, InternalErrorCode errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public InternalErrorCode getErrorCode() {
            return errorCode;
        }
    }

    public static class CommandResponse {
        private final String responseData;
        private final String sessionKey;

        public CommandResponse(String responseData, String sessionKey) {
            this.responseData = responseData;
            this.sessionKey = sessionKey;
        }

        public static String responseDataOf(CommandResponse sessionResponse) {
            return sessionResponse.responseData;
        }

        public static String sessionKeyOf(CommandResponse sessionResponse) {
            return sessionResponse.sessionKey;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public String getResponseData() {
            return responseData;
        }
    }
}
