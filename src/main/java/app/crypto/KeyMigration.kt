package app.crypto

import com.assaabloy.mobilekeys.api.internal.util.ApiException

/**
 * A step of the stored-data migration that [OpeningResultCollector] runs.
 */
interface KeyMigration {
    @Throws(ApiException::class)
    fun migrateStoredKeys(): Result

    enum class Result { NOT_NEEDED, FAILED, MIGRATED }
}

/** Names of migration steps in reports. */
object StepNames {
    @JvmStatic
    fun nameOf(step: KeyMigration): String = step.javaClass.simpleName
}

/** Migration reports: the steps that migrated, and the step that failed after them. */
enum class MigrationReport : BaseConfig.Type { MIGRATION_SUCCEEDED, MIGRATION_FAILED }

class SuccessReport(steps: List<String>) : ConfigBase(MigrationReport.MIGRATION_SUCCEEDED, "steps" to steps)

class FailureReport(steps: List<String>, failed: String) :
    ConfigBase(MigrationReport.MIGRATION_FAILED, "steps" to steps, "failed" to failed)
