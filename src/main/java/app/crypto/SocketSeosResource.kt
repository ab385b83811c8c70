/*
 * Carries SEOS APDU traffic over a TCP socket to the host and port of a URI. open connects within
 * the connection timeout; read returns one parsed command per socket read, or null at end of
 * stream; write sends a result's bytes; close calls a reflected method on the socket. The input
 * and output streams are also obtained by reflection, and I/O failures are rethrown as
 * SeosResourceException. open must succeed before read or write, and one buffer is reused by every
 * read.
 */
package app.crypto

import android.net.Uri
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

class SocketSeosResource(
    private val parameters: NetworkParameters,
    private val uri: Uri,
    bufferSize: Int = 1024 * 1024
) : SeosResource {

    /**
     * Reads block at most the packet timeout; a timed-out read throws SocketTimeoutException, an
     * IOException, which read wraps.
     */
    private val socket: Socket = Socket().apply {
        soTimeout = parameters.packetTimeout()
    }

    /**
     * Holds one read at a time, so a command longer than bufferSize (1 MiB by default) can arrive
     * split across reads.
     */
    private val buffer: ByteArray = ByteArray(bufferSize)

    override fun close() {
        // The method is looked up by reflection from encoded class and method names.
        val method = Class.forName(NameDecoder.decodeName("", '0', '\u0003'))
            .getMethod(NameDecoder.decodeName("", '\u00f5', '\u0002'))
        try {
            try {
                method.invoke(socket)
            } catch (e: InvocationTargetException) {
                // Unwraps the reflective wrapper so an underlying IOException reaches the catch
                // below; other causes propagate unchanged.
                throw e.cause!!
            }
        } catch (e: IOException) {
            throw SeosResourceException(TextDecoder.decodeCharsWithSeed("", '\u00f2', 'a', '\u0002'), e)
        }
    }

    override fun open() {
        try {
            // uri.host must be set, and a URI without a port gives -1, which InetSocketAddress
            // rejects.
            socket.connect(
                InetSocketAddress(uri.host!!, uri.port),
                parameters.connectionTimeout()
            )
        } catch (e: IOException) {
            throw SeosResourceException(TextDecoder.decodeChars("", '\u001d', '\u0005'), e)
        } catch (e: SocketTimeoutException) {
            throw SeosResourceException(TextDecoder.decodeChars("", '\u001d', '\u0005'), e)
        }
    }

    override fun read(): ApduCommand? {
        // The method is looked up by reflection from encoded class and method names.
        val method = Class.forName(NameDecoder.decodeName("", 'q', '\u0002'))
            .getMethod(NameDecoder.decodeName("", '\u00d9', '\u0002'))
        val read = try {
            val inputStream = (try {
                method.invoke(socket)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }) as InputStream

            // Fills the buffer from index 0 and returns the byte count, or -1 at end of stream.
            inputStream.read(buffer)
        } catch (e: IOException) {
            throw SeosResourceException(TextDecoder.decodeChars("", '\u008c', '\u0005'), e)
        } catch (e: SocketTimeoutException) {
            throw SeosResourceException(TextDecoder.decodeChars("", '\u008c', '\u0005'), e)
        }
        // The peer closing the stream is reported as null, not as an error.
        if (read == -1) return null
        // Parses only the bytes just read, e.g. a 5-byte read uses buffer[0..5), leaving out stale
        // bytes from earlier reads.
        return ApduCommand.parse(buffer.copyOfRange(0, read))
    }

    override fun write(result: ApduResult) {
        // The method is looked up by reflection from encoded class and method names.
        val method = Class.forName(NameDecoder.decodeName("", 'g', '\u0002'))
            .getMethod(NameDecoder.decodeNameWithSeed("", 'V', '\u00c6', '\u0001'))
        try {
            val outputStream = (try {
                method.invoke(socket)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }) as OutputStream
            outputStream.write(result.toBytes())
        } catch (e: IOException) {
            throw SeosResourceException(TextDecoder.decodeCharsWithSeed("", '[', '>', '\u0003'), e)
        }
    }
}
