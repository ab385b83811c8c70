package app.crypto

import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import com.google.gson.Gson

/**
 * On a successful response, stores the received event filter and persists its events.
 */
internal class UpdateHandler(val store: EventFilterStore): (ResponseStatus) -> Unit {

    override fun invoke(response: ResponseStatus) {
        this.handleUpdate(response)
    }

    fun handleUpdate(response: ResponseStatus) {
        if (response.isSuccess) {
            EventFilterStore.setEventFilter(this.store, Gson().fromJson(response.message, ValidEventFilter::class.java))
            EventFilterStore.getPreferences(this.store).edit().putStringSet(StringDecoder.decodeChars("", '\u008f', '\u0005'), EventFilterStore.getEventFilter(this.store).getEvents()).apply()
        }
    }
}
