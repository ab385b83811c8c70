package app.crypto

class AlwaysTrueFilter : (Any?) -> Boolean {

    override fun invoke(p1: Any?): Boolean {
        return true
    }
}
