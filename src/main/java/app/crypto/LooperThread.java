/*
 * Starts a named thread that prepares an Android Looper and Handler, and holds the starting thread
 * until that handler exists so that posts can use it at once. Quitting is itself posted, so the
 * looper stops only after work queued before it.
 */
package app.crypto;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LooperThread extends HandlerThreadBase {
  private static final Logger logger = LoggerFactory.getLogger(LooperThread.class);

  private final Thread looperThread;
  private final Semaphore ready;

  private class QuitRunnable implements Runnable {
    private QuitRunnable() {}

    public void run() {
      try {
        LooperThread.this.handler.getLooper().quit();
      } catch (Exception e) {
      }
    }
  }

  public LooperThread(String name) {
    this.looperThread = new Thread(new WorkerRunner(this));
    this.looperThread.setName(name);
    this.ready = new Semaphore(0);
  }

  /** The looper thread's body: blocks for as long as the looper runs. */
  void loop() {
    Looper.prepare();
    this.handler = new Handler();
    // This is released only after handler is assigned, which is the point startAndWait waits for.
    this.ready.release();
    Looper.loop();
  }

  private TaskExecutor startAndWait() {
    looperThread.start();
    // tryAcquire never blocks, so this loop keeps polling until loop() has set handler on the new
    // thread.
    while (this.handler == null) {
      this.ready.tryAcquire();
    }
    return this;
  }

  public static final TaskExecutor startNamed(String name) {
    return new LooperThread(name).startAndWait();
  }

  public boolean isAlive() {
    return this.looperThread.isAlive();
  }

  @Override
  public void quitLooper() {
    // The quit runs on the looper thread itself, and any exception it raises there is ignored.
    this.handler.post(new QuitRunnable());
  }
}
