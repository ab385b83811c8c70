package app.crypto

import android.os.Build

private object ManufacturerCheck : () -> Boolean {

    // Devices below Android N whose manufacturer or brand matches an encoded name
    internal fun isLegacyDevice(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.N && listOf(
            Build.MANUFACTURER,
            Build.BRAND
        ).any { it.equals(StringDecoder.decodeText("", 0x00f2.toChar(), 0x0002.toChar()), ignoreCase = true) }

    override fun invoke(): Boolean = isLegacyDevice()
}
