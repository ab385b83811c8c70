package app.crypto;

/**
 * Outcome of a {@link CapabilityCheckTask}: whether the task ran, and its result.
 */
public final class CapabilityResults {
    /** The task did not run. */
    public static final Outcome DEFAULT_RESULT = new Outcome(false, null);

    private CapabilityResults() {
    }

    /**
     * A null result may also mean the task did not run, so isExecuted tells the two apart.
     */
    public static class Outcome {
        private final boolean executed;
        private final FlagSource result;

        public Outcome(boolean executed, FlagSource result) {
            this.executed = executed;
            this.result = result;
        }

        public boolean isExecuted() {
            return executed;
        }

        public FlagSource getResult() {
            return result;
        }
    }
}
