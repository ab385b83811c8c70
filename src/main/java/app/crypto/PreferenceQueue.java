package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

/**
 * Queue holding at most one request, persisted in shared preferences.
 */
public class PreferenceQueue extends AbstractQueue<PendingRequest> implements Queue<PendingRequest> {

    public static final String KEY_ID = StringDecoder.decodeString("",
'\u0088',
'\u0099',
'\u0003');
    public static final String KEY_DATA = StringDecoder.decodeChars("",
'I',
'\u0001');
    public static final String KEY_SIGNATURE = StringDecoder.decodeChars("",
'9',
'\u0002');
    public static final String KEY_ALIAS = StringDecoder.decodeChars("",
'\u0094',
'\u0002');

    private final Context context;

    public PreferenceQueue(final Context context) {
        this.context = context;
    }

    @Override
    public PendingRequest poll() {
        final PendingRequest request = peek();

        if (request != null) {
            this.getPrefs().edit()
                    .remove(StringDecoder.decodeChars("",
'\u00cc',
'\u0005'))
                    .remove(StringDecoder.decodeChars("",
'\u00f2',
'\u0005'))
                    .commit();
        }

        return request;
    }

    @Override
    public boolean offer(final PendingRequest pendingRequest) {
        if (pendingRequest == null) {
            throw new IllegalArgumentException(StringDecoder.decodeChars("",
'@',
'\u0004'));
        }

        if (this.isEmpty()) {

            this.getPrefs().edit()
                    .putString(StringDecoder.decodeChars("",
'}',
'\u0003'), pendingRequest.getBody())
                    .putString(StringDecoder.decodeChars("",
'\u00f2',
'\u0001'), pendingRequest.getUrl())
                    .putString(StringDecoder.decodeString("",
',',
'n',
'\u0003'), pendingRequest.getMethod().toString())
                    .commit();

            return true;
        }

        return false;
    }

    @Override
    public PendingRequest peek() {
        final String id = this.getPrefs().getString(StringDecoder.decodeChars("",
'\u0083',
'\u0004'), null);
        final String signature = this.getPrefs().getString(StringDecoder.decodeChars("",
'\u00ca',
'\u0005'), null);
        final String data = this.getPrefs().getString(StringDecoder.decodeChars("",
'm',
'\u0004'), null);

        return id != null ? new PendingRequest(signature, id, RemoteClient.RequestType.valueOf(data)) : null;
    }

    public SharedPreferences getPrefs() {
        return this.context.getSharedPreferences(StringDecoder.decodeChars("",
'\u00cc',
'\u0005'), 0);
    }

    @Override
    public void clear() {
        this.getPrefs().edit().clear().commit();
    }

    @Override
    public Iterator<PendingRequest> iterator() {
        return (this.isEmpty() ? Collections.<PendingRequest>emptyList()
                : Arrays.asList(this.peek())).iterator();
    }

    @Override
    public int size() {
        if (this.getPrefs().getString(StringDecoder.decodeChars("",
'\u0084',
'\u0005'), null) != null) {
            return 1;
        }

        return 0;
    }
}
