/*
 * A single-method interface for receiving one result of a given type.
 */
package app.crypto;

public interface Callback<TCallbackObject> {
    void onResult(TCallbackObject result);
}
