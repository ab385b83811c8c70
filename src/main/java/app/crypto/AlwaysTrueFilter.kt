/*
 * A predicate over any value, including null, that accepts every value.
 */
package app.crypto

class AlwaysTrueFilter : (Any?) -> Boolean {

    override fun invoke(value: Any?): Boolean {
        return true
    }
}
