/*
 * Single-method contract for objects that can be told to shut down.
 */
package app.crypto;

public interface Stoppable {
  void shutdown();
}
