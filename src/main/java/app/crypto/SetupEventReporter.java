/*
 * Turns setup command outcomes into events on an EventSink, keeping two counters across calls.
 * akeCount rises before each AKE event is sent; pollCount rises for each POLL outcome and is
 * attached to PERSONALIZE events. The failure handler substitutes UNKNOWN_ERROR for a null error
 * code. The counters are never reset, so they span every command reported through one instance.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

/**
 * Translates events from SEOS setup into events for the event sink.
 *
 */
public class SetupEventReporter {

    private final EventSink eventSink;
    private int akeCount = 0;
    private int pollCount = 0;

    public SetupEventReporter(EventSink sink) {
        this.eventSink = sink;
    }

    private InternalErrorCode orUnknownError(InternalErrorCode errorCode) {
        return (errorCode != null) ? errorCode : InternalErrorCode.UNKNOWN_ERROR;
    }


    public void reportResult(int resultCode, InternalErrorCode error) {
        eventSink.onEvent(new ErrorConfig(resultCode, orUnknownError(error)));
    }

    public void reportApiError(ApiException ex, int errorCode) {
        eventSink.onEvent(new ErrorEvent(ex, errorCode));
    }

    public void onCommandFailed(SetupCommand command, InternalErrorCode error, int errorCode) {
        InternalErrorCode errorOrUnknown = orUnknownError(error);
        switch (command.getCommandType()) {
            case AKE:
                // With the pre-increment, the first AKE outcome, failed or completed, is reported
                // with count 1. The counter is shared with onCommandCompleted.
                eventSink.onEvent(new CountedErrorConfig(errorCode, errorOrUnknown, ++akeCount));
                break;
            case CDM:
                eventSink.onEvent(new ValueEvent(errorCode, errorOrUnknown));
                break;
            case POLL:
                // POLL failures and successes both raise pollCount but emit no event; the total
                // appears only in a later PERSONALIZE event.
                ++pollCount;
                break;
            case PERSONALIZE:
                // For example, two polls followed by a failed PERSONALIZE send a LevelConfig
                // carrying pollCount 2.
                eventSink.onEvent(new LevelConfig(errorCode, pollCount, errorOrUnknown));
                break;
            // Other command types produce no event.
            default:
                break;
        }
    }

    public void onCommandCompleted(SetupCommand command, int errorCode) {
        switch (command.getCommandType()) {
            case POLL:
                ++pollCount;
                break;
            case CDM:
                eventSink.onEvent(new ValueEvent(errorCode));
                break;
            case AKE:
                eventSink.onEvent(new CountedErrorConfig(errorCode, ++akeCount));
                break;
            case PERSONALIZE:
                eventSink.onEvent(new LevelConfig(errorCode, pollCount));
                break;
            default:
                break;
        }
    }

    public void reportSuccess(int resultCode) {
        eventSink.onEvent(new ErrorConfig(resultCode));
    }

    public void reportMessage(String message) {
        eventSink.onMessage(message);
    }

    public void reportCompletion() {
        eventSink.onEvent(new CounterConfig());
    }
}
