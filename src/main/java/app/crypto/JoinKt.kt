/*
 * Joins items using the receiver text as separator, so ", ".join(listOf(1, 2)) gives "1, 2".
 */
package app.crypto

fun <T> CharSequence.join(iterable: Iterable<T>): String = join(iterable) { it.toString() }

fun <T> CharSequence.join(iterable: Iterable<T>, transform: (T) -> String = { it.toString() }): String =
    iterable.joinToString(this, transform = transform)
