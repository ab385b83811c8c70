/*
 * Immutable pairing of a value with a timestamp the caller supplies; neither is checked or
 * interpreted here.
 */
package app.crypto;

public final class TimedValue<T> {
  private final long timestamp;
  private final T value;

  public TimedValue(T value, long timestamp) {
    this.value = value;
    this.timestamp = timestamp;
  }

  public final long getTimestamp() {
    return this.timestamp;
  }

  public final T getValue() {
    return this.value;
  }
}
