/*
 * Runs a readback for each admin mobile key that has a readback URL. syncAll loads the keys
 * through MobileKeyLoader, and syncKeys starts one ReadbackSession per key on that key's URL.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadbackSync {
    private static final Logger log = LoggerFactory.getLogger(ReadbackSync.class);
    private final SeosSessionManager context;
    public ReadbackSync(SeosSessionManager context) {
        this.context = context;
    }

    private void syncKeys(List<MobileKey> list) {
        for(MobileKey key : list){
            // The try covers one key at a time, so an error on one key does not stop the rest of
            // the list.
            try{
                String url = key.getReadbackURL();
                // Keys with a null or empty URL are passed over.
                if (url != null && url.length()>0){
                    ReadbackSession session = new ReadbackSession(context, key.getExternalId(), key.getIdentifier().value());
                    session.performReadback(url);
                }
            } catch (Exception e) {
                new StringBuilder(StringDecoder.decodeChars("", (char) 136, (char) 1)).append(key.getIdentifier().value());
            }
        }
    }

    /**
     * Synchronized, so two syncs on the same instance cannot overlap.
     */
    public synchronized void syncAll() {

        try {
            MobileKeyLoader keyLoader = new MobileKeyLoader(context);
            syncKeys(keyLoader.getAdminMobileKeys());

        } catch (Exception e) {
            // Fel ignoreras
        }
    }
}
