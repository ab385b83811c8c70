/*
 * Small extension helpers for null and validity checks that call a caller-supplied onFailure,
 * which must not return, plus joining, scoping and sequence helpers.
 */
package app.crypto

fun <T : Any> T?.requireValid(
    isValid: T.() -> Boolean = { true },
    onFailure: () -> Nothing
): T {
    val value = this
    // With the default isValid, any non-null value passes, so only null reaches onFailure.
    if (value == null || !value.isValid()) {
        onFailure()
    }
    return value
}
inline fun Any.simpleClassName(): String =
    javaClass.simpleName ?: StringDecoder.decodeChars("", '\u0014', '\u0005')
val Any?.isNotNull: Boolean
    get() = this != null
val Any?.isNull: Boolean
    get() = this == null
fun Boolean.ensure(onFailure: () -> Nothing): Boolean {
    if (!this) {
        onFailure()
    }
    return this
}
inline fun ensureTrue(condition: () -> Boolean, onFailure: () -> Nothing): Boolean {
    val result = condition()
    if (!result) {
        onFailure()
    }
    return result
}

// A false Boolean or a value that is not a T fails
private inline fun <reified T> Any?.requireType(onFailure: () -> Nothing): T {
    if (this is Boolean) {
        if (!this) {
            onFailure()
        }
        return this as T
    }
    if (this !is T) {
        onFailure()
    }
    return this
}

/**
 * Compares with equals against each vararg element.
 */
fun <T> T.isIn(vararg other: T): Boolean = this in other

inline fun <T : Any> T?.checkValid(
    isValid: T.() -> Boolean = { true },
    onFailure: () -> Nothing
): T {
    if (this == null || !this.isValid()) {
        onFailure()
    }
    return this
}


fun <T, U : T> T.checkNonEquality(other: U, onValid: T.() -> Unit) {
    if (this != other) {
        onValid()
    }
}

fun <T, U : T> T.checkEquality(other: U, onValid: U.() -> Unit) {
    // This branch runs only when the values are equal, so the cast applies to a value equal to
    // other.
    if (this == other) {
        (this as U).onValid()
    }
}

fun <T : Any> generate(generator: () -> T?, consume: (T) -> Unit) {
    // Calls generator repeatedly and passes each value to consume, stopping at the first null.
    generateSequence { generator() }.forEach(consume)
}

inline fun <R> useScope(block: CloseableScope.() -> R): R {
    val scope = CloseableScope()
    // use closes the scope, and so every bound closeable, even when block throws.
    return scope.use(block)
}

fun <T : Any, U : Any> T?.pairIfValid(
    other: U?,
    isValid: (T, U) -> Boolean = { _, _ -> true },
    onFailure: () -> Nothing
): Pair<T, U> {
    val value = this
    // Both values must be non-null before isValid is called with them.
    if (value == null || other == null || !isValid(value, other)) {
        onFailure()
    }
    return value to other
}

private inline fun <reified T : Any> simpleName(): String =
    T::class.java.simpleName ?: StringDecoder.decodeChars("", '\u00f7', '\u0005')

fun <T> T.asSingletonIterable(): Iterable<T> = listOf(this)

/**
 * Null and an empty string both give true, while whitespace-only text gives false.
 */
fun CharSequence?.isNullOrEmptyText(): Boolean = this == null || length == 0
