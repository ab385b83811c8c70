/*
 * Callback that receives a reader, its opening type and a boolean result.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

public interface OpeningCallback {
    void run(Reader reader, OpeningType type, boolean result);
}
