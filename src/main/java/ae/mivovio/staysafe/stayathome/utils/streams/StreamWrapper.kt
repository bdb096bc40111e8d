/*
 * Reads text from an InputStream using the platform default charset, either up to a given number
 * of chars or the whole stream.
 */
package ae.mivovio.staysafe.stayathome.utils.streams

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.CharBuffer

object StreamWrapper {
    @JvmStatic
    @Throws(IOException::class)
    fun readUpTo(inputStream: InputStream, size: Int): String {
        val buffer = CharBuffer.allocate(size)
        val reader = BufferedReader(InputStreamReader(inputStream))
        try {
            // A single read call may return fewer than size chars, so the result can be shorter
            // than size even when the stream holds more.
            reader.read(buffer)
        } finally {
            // Closing the reader also closes the stream that was passed in.
            reader.close()
        }
        // Switch the buffer from writing to reading so toString() returns the chars read.
        buffer.flip()

        return buffer.toString()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readStream(inputStream: InputStream?): String {
        // readText reads to the end but leaves the reader open; a null stream yields an empty
        // string.
        return if (inputStream != null) InputStreamReader(inputStream).readText() else ""
    }
}
