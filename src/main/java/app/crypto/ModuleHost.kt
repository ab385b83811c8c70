/*
 * Declares one no-argument call, invokeModuleInit, for implementers to provide.
 */
package app.crypto

interface ModuleHost {
    fun invokeModuleInit()
}
