/*
 * Runs each key migration step in list order and collects the names of the steps that migrated.
 * The first step that fails, either by its result or by an ApiException, ends the run: a
 * FailureReport with the names gathered so far is dispatched to the optional listener, and a
 * MigrationException is thrown. Otherwise a SuccessReport is dispatched when at least one step
 * migrated, and the result wraps the callback if one is given.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.ArrayList

/**
 * Evaluates the startup steps, reports the started ones and fails on the first failed step.
 */
class OpeningResultCollector(
    private val openings: List<KeyMigration>,
    private val listener: EventDispatcher? = null,
    private val callback: MobileKeysCallback? = null
) : CapabilityProvider {
    private val log: Logger = LoggerFactory.getLogger(OpeningResultCollector::class.java)

    override fun execute(): FlagSource {
        // Messages are built but not logged
        StringBuilder().append(openings.size).append(StringDecoder.decodeWithOffset("", '=', '\u00c4', '\u0003'))
        val successes: MutableList<String> = ArrayList()
        for (opening in openings) {
            StringBuilder(StringDecoder.decodeWithOffset("", '\u00c3', '\u00a0', '\u0001'))
                .append(StepNames.nameOf(opening))

            try {
                // NOT_NEEDED steps are not added to successes, so if every step returns
                // NOT_NEEDED, no report is dispatched.
                when (opening.migrateStoredKeys()) {
                    KeyMigration.Result.MIGRATED -> {
                        successes.add(StepNames.nameOf(opening))
                    }

                    // For steps returning MIGRATED and then FAILED, the FailureReport lists the
                    // first step's name as succeeded and the second as the failure.
                    KeyMigration.Result.FAILED -> {
                        reportFailure(successes, StepNames.nameOf(opening), null)
                    }

                    KeyMigration.Result.NOT_NEEDED -> {
                        StringBuilder(StringDecoder.decode("", '\u0093', '\u0001'))
                            .append(StepNames.nameOf(opening))
                    }

                    else -> {}
                }
            } catch (e: ApiException) {
                reportFailure(successes, StepNames.nameOf(opening), e)
            }
        }

        if (!successes.isEmpty()) {
            listener?.dispatch(SuccessReport(successes))
        }

        // Without a callback, FlagState(true) is returned instead.
        return if (callback != null) KeysCallbackAdapter(callback) else FlagState(true)
    }

    /**
     * Declared as Nothing, so it always throws. The cause is attached only when the failure came
     * from an ApiException.
     */
    private fun reportFailure(successes: MutableList<String>, failure: String, e: ApiException?): Nothing {
        StringBuilder(StringDecoder.decode("", '\u00c0', '\u0005')).append(failure)
            .append(StringDecoder.decodeWithOffset("", '\u00c6', '?', '\u0003'))
        listener?.dispatch(FailureReport(successes, failure))

        if (e == null) {
            throw MigrationException(
                StringBuilder(StringDecoder.decode("", '\u00d3', '\u0005')).append(failure).toString()
            )
        }
        throw MigrationException(
            StringBuilder(StringDecoder.decode("", '!', '\u0000')).append(failure).toString(),
            e
        )
    }
}
