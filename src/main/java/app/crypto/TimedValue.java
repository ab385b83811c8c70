package app.crypto;

public final class TimedValue<T> {
  private final long timestamp;
  private final T value;

  public TimedValue(T value, long t) {
    this.value = value;
    this.timestamp = t;
  }

  public final long getTimestamp() {
    return this.timestamp;
  }

  public final T getValue() {
    return this.value;
  }
}
