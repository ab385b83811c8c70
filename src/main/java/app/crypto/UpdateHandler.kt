/*
 * Serves as a server-response callback: invoke passes the response to handleUpdate, which uses
 * Gson to turn the message into a ValidEventFilter held on the store.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import com.google.gson.Gson

/**
 * On a successful response, stores the received event filter and persists its events.
 */
internal class UpdateHandler(val store: EventFilterProcessor): (ServerResponse) -> Unit {

    override fun invoke(response: ServerResponse) {
        this.handleUpdate(response)
    }

    fun handleUpdate(response: ServerResponse) {
        // A failed response leaves both the filter and the saved set unchanged.
        if (response.isSuccess) {
            store.eventFilter = Gson().fromJson(response.message, ValidEventFilter::class.java)
            // The saved set is read back from store.eventFilter, so the assignment must come
            // first; apply writes the preferences asynchronously.
            store.preferences.edit().putStringSet(StringDecoder.decodeChars("", '\u008f', '\u0005'), store.eventFilter.getEvents()).apply()
        }
    }
}
