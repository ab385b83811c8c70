/*
 * Defines a single operation, run, taking no arguments and returning nothing.
 */
package app.crypto;

public interface Action {
    void run();
}
