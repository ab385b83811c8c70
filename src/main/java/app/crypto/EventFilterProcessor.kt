/*
 * Filters events by name against a set of allowed names stored in shared preferences, and sends a
 * request to the events endpoint as soon as it is constructed. The init block loads the stored
 * set, falling back to every EventType name, then calls requestEvents. requestEvents runs an async
 * task on the executor, with an UpdateHandler bound to this processor. The endpoint URL is the
 * client URL with a device-and-token suffix added to its path.
 */
package app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import org.slf4j.LoggerFactory
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.concurrent.Executor

internal class EventFilterProcessor
constructor(
    context: Context,
    token: String,
    internal val preferences: SharedPreferences,
    private val config: RemoteClient,
    url: String? = buildUrlWithPath(ClientInfo.getClientName(context), token),
    private val executor: Executor = AsyncTask.THREAD_POOL_EXECUTOR,
) : ConfigProcessor {

  constructor(
      context: Context,
      token: String
  ) : this(
      context,
      token,
      PrefsDeviceStore.getPreferences(context),
      DefaultTrackerConfig())

  internal var eventFilter: ValidEventFilter

  private fun executeTask(task: AsyncTask<Void, Void, *>) {
    task.executeOnExecutor(executor)
  }

  private fun requestEvents() {
    // A null URL, which comes from a client name that fails to parse, skips the request entirely.
    val endpointUrl = this.endpointUrl ?: return
    executeTask(
        createAsyncTask(
            config.request(endpointUrl, RemoteClient.Endpoint.EVENTS),
            ErrorReporter,
            UpdateHandler(this),
        ),
    )
  }

  override fun process(event: BaseConfig): BaseConfig? {
    val eventName = event.type.eventName
    // Returning null drops the event; a matching event is passed on unchanged.
    return if (eventFilter.events.contains(eventName)) event else null
  }

  // Declared above the init block, so it is already assigned when init calls requestEvents;
  // declared below, it would still be null there and the request would be skipped.
  private val endpointUrl: String? = url

  init {
    eventFilter =
        ValidEventFilter(
            preferences.getStringSet(
                decodeString("", '\u00ea', '\u0010', '\u0001'),
                defaultEventNames(),
            )!!,
        )
    requestEvents()
  }

  private fun defaultEventNames(): Set<String?> {
    val set = HashSet<String?>()
    for (eventType in BaseConfig.EventType.values()) set.add(eventType.eventName)
    return set
  }

  companion object {

    private val PREFERENCES_NAME: String = decodeString("", 'F', '\r', '\u0001')

    private val EVENTS_KEY: String = decodeChars("", 'Q', '\u0004')

    /**
     * Keeps only protocol, host, port and path from the client URL, dropping any query or
     * fragment, then appends the suffix to the path. Either parse failure returns null.
     */
    private fun buildUrlWithPath(clientName: String, token: String): String? {
      return try {
        val suffix = userAgent(token)
        val url = URL(clientName)
        val path = url.path + suffix
        URI(url.protocol, null, url.host, url.port, path, null, null).toURL()
            .toExternalForm()
      } catch (e: MalformedURLException) {
        logger
        null
      } catch (e: URISyntaxException) {
        logger
        null
      }
    }

    /**
     * Produces prefix, manufacturer/model/release, a separator, the token and a trailing slash; a
     * null token is appended as the text "null".
     */
    private fun userAgent(token: String?): String {
      val deviceManufacturer = Build.MANUFACTURER
      val buildModel = Build.MODEL
      val prefix = decodeString("", '\u0010', '\u00e3', '\u0002')
      val sb = StringBuilder(prefix)
      sb.append(deviceManufacturer)
      sb.append('/')
      sb.append(buildModel)
      sb.append('/')
      val release = Build.VERSION.RELEASE
      sb.append(release)
      sb.append(decodeChars("", '\u00b3', '\u0005'))
      sb.append(token)
      sb.append('/')
      return sb.toString()
    }

    private val logger = LoggerFactory.getLogger(EventFilterProcessor::class.java)
  }
}
