/*
 * Reports and sets a boolean initialization state through two methods.
 */
package app.crypto;

public interface StateHolder {
    boolean verifyState(boolean flag);
    void setInitialized(boolean flag);
}
