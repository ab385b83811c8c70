package app.crypto

// The Kotlin files of app.crypto call the string decoder unqualified; these hand over to StringDecoder.

fun decodeString(data: String, mask1: Char, mask2: Char, decId: Char): String =
    StringDecoder.decodeString(data, mask1, mask2, decId)

/**
 * Forwards with the arguments in the same order as StringDecoder.decodeChars.
 */
fun decodeChars(data: String, mask: Char, decId: Char): String = StringDecoder.decodeChars(data, mask, decId)
