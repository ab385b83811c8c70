/*
 * Adapts a flag source to Runnable, so that running or posting it resets the flag.
 */
package app.crypto;

public class DelegatingRunnable implements Runnable {
  private final FlagSource flagSource;

  public DelegatingRunnable(FlagSource flagSource) {
    this.flagSource = flagSource;
  }

  @Override
  public void run() {
    this.flagSource.reset();
  }
}
