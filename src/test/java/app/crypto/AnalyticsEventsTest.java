/*
 * Robolectric tests of the analytics event model. One test drives a SetupEventReporter with
 * command outcomes and checks, in order, the types of the events it gives an EventSink. The other
 * checks what a CachingResolver's transform returns for a timing before and after a ResolvedConfig
 * has passed through it.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.google.gson.Gson;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The analytics event model: what the setup reporter sends, and how the caching resolver passes events on. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

    @Test
    public void setupReporterSendsOneEventOfItsKindPerCommandAndCountsKeyExchanges() {
        // Only onEvent records anything, so the test sees events and nothing of flushes, statuses
        // or messages.
        List<BaseConfig> events = new ArrayList<>();
        SetupEventReporter reporter = new SetupEventReporter(new EventSink() {
            @Override
            public void onEvent(BaseConfig event) {
                events.add(event);
            }

            @Override
            public void onFlush() {
            }

            @Override
            public void onStatus(BaseConfig.Kind status) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onError(String message, int code) {
            }
        });
        // Six reporter calls: three completed commands, one failed AKE, an API error and the
        // completion.
        reporter.onCommandCompleted(command("AKE"), 200);
        reporter.onCommandCompleted(command("POLL"), 200);
        reporter.onCommandFailed(command("AKE"), null, 500);
        reporter.onCommandCompleted(command("CDM"), 200);
        reporter.reportApiError(new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR), 3);
        reporter.reportCompletion();

        // The six calls must give five events, and event 1 must carry a parameter whose value is
        // 2.
        assertEquals(5, events.size());
        assertEquals(BaseConfig.Kind.INT_INT, events.get(0).getType());
        assertEquals(BaseConfig.Kind.INT_INT, events.get(1).getType());
        assertTrue(events.get(1).getParams().containsValue(2));
        assertEquals(BaseConfig.EventType.VALUE, events.get(2).getType());
        assertEquals(BaseConfig.EventType.ERROR, events.get(3).getType());
        assertEquals(BaseConfig.TimedEvent.COUNTER, events.get(4).getType());
    }

    @Test
    public void cachingResolverGivesATimingTheCachedResultsTypeOrDropsIt() {
        CachingResolver resolver = new CachingResolver(5000);
        IntPairConfig timing = new IntPairConfig(7, 9);

        // A timing seen before any ResolvedConfig gives an empty list.
        assertTrue(((List<?>) resolver.transform(Collections.singletonList(timing))).isEmpty());

        ResolvedConfig cached = new ResolvedConfig(1, BaseConfig.EventType.VALUE);
        // The ResolvedConfig itself is not passed on either, yet afterwards the same timing
        // resolves.
        assertTrue(((List<?>) resolver.transform(Collections.singletonList(cached))).isEmpty());
        List<?> resolved = (List<?>) resolver.transform(Collections.singletonList(timing));

        // The expected entry carries the timing's first value, 7, and Key.INT_PAIR.
        assertEquals(Collections.singletonList(new ResolvedConfig(7, BaseConfig.Key.INT_PAIR)), resolved);
    }

    /**
     * Gson fills only commandType; every other field of the command keeps its default.
     */
    private static SetupCommand command(String type) {
        return new Gson().fromJson("{\"commandType\":\"" + type + "\"}", SetupCommand.class);
    }
}
