/*
 * Wraps a no-argument function; invoking the wrapper delegates straight to it.
 */
package app.crypto

class Function0Wrapper<out R>(private val wrappedFunction: () -> R?) : () -> R? by wrappedFunction
