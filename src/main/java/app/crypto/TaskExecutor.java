/*
 * Handler-style contract for queuing Runnables, with each method reporting success as a boolean;
 * LooperThread.startNamed returns an instance backed by its looper thread.
 */
package app.crypto;

public interface TaskExecutor {
  public abstract boolean post(Runnable runnable);

  public abstract boolean postAtFront(Runnable runnable);

  public abstract boolean postAtTime(Runnable runnable, long time);

  public abstract boolean postDelayed(Runnable runnable, long time);

  public abstract boolean postIfIdle(Runnable runnable);

  public abstract boolean execute(Runnable runnable);

  public abstract boolean isRunning();

  public abstract boolean isStopped();

  public abstract boolean schedule(Runnable runnable);

  public abstract boolean quit();

  public abstract boolean removeCallbacks(Runnable r);
}
