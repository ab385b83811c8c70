/*
 * Callable that probes capabilities only while the session handler is not connected, and wraps the
 * provider's result in an Outcome.
 */
package app.crypto;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapabilityCheckTask implements Callable<CapabilityResults.Outcome> {
  private static final Logger logger = LoggerFactory.getLogger(CapabilityCheckTask.class);
  private final SessionHandler checker;
  private final CapabilityProvider source;

  public CapabilityCheckTask(SessionHandler checker, CapabilityProvider source) {
    this.checker = checker;
    this.source = source;
  }

  @Override
  public CapabilityResults.Outcome call() throws Exception {
    // When connected, the provider is never called and the shared default outcome is returned as
    // is.
    if (checker.isConnected()) {
      return CapabilityResults.DEFAULT_RESULT;
    }
    source.getClass().getSimpleName();
    // The provider runs on the calling thread, and anything it throws propagates out of call(), so
    // a Future reports it.
    return new CapabilityResults.Outcome(true, source.execute());
  }
}
