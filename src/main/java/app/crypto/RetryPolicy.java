package app.crypto;

import java.util.concurrent.TimeUnit;

/**
 * Immutable retry settings. Defaults are 2 attempts, 3 retries and a timeout of 3000 milliseconds.
 */
public final class RetryPolicy {

    private final int maxAttempts;
    private final int timeout;
    private final int retries;
    private final TimeUnit timeUnit;

    private RetryPolicy(
            int maxAttempts,
            int timeout,
            int retries,
            TimeUnit timeUnit) {
        this.maxAttempts = maxAttempts;
        this.timeout = timeout;
        this.retries = retries;
        this.timeUnit = timeUnit;
    }

    public static RetryPolicy create() {
        // Equivalent to building with no setters called.
        return new RetryPolicy.Builder().build();
    }

    /**
     * @return the retry policy time unit.
     */
    public final TimeUnit getTimeUnit() {
        return timeUnit;
    }

    /**
     * @return the default value will be 3.
     */
    public final int getRetries() {
        return retries;
    }

    /**
     * @return the  default value for max attempts is 2.
     */
    public final int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * @return the default value will be 3000. Default time unit is milliseconds.
     */

    public final int getTimeout() {
        // Counted in getTimeUnit's unit: with SECONDS, the default 3000 means 3000 seconds.
        return timeout;
    }

    /**
     * Builder for {@link RetryPolicy}.
     */

    public static final class Builder {
        /**
         * Setters accept any value, zero, negative or null, without checks.
         */
        private static final int DEFAULT_MAX_ATTEMPTS = 2;
        private static final int DEFAULT_TIMEOUT = 3000; // 3000 ms
        private static final int DEFAULT_RETRIES = 3; // 3 retries
        private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS; // milliseconds
        private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
        private int timeout = DEFAULT_TIMEOUT;
        private int retries = DEFAULT_RETRIES;
        private TimeUnit timeUnit = DEFAULT_TIME_UNIT;
        /**
         *
         * @param maxAttempts max attempts number
         * @return builder object
         */
        public final Builder setMaxAttempts(int maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }
        /**
         * @param timeout time unit value.
         * @return builder object
         */
        public final Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }
        /**
         * @param numberOfRetries number of retries.
         * @return builder object
         */
        public final Builder setRetries(int numberOfRetries) {
            this.retries = numberOfRetries;
            return this;
        }
        /**
         * @param timeUnit setting time unit.
         * @return builder object
         */
        public final Builder setTimeUnit(TimeUnit timeUnit) {
            // Changes only the unit, not the timeout value, so set both together.
            this.timeUnit = timeUnit;
            return this;
        }
        /**
         * @return object RetryPolicy
         */
        public final RetryPolicy build() {
            // Copies the current values, so one builder can produce several independent policies.
            return new RetryPolicy(this.maxAttempts, this.timeout, this.retries, this.timeUnit);
        }
    }
}
