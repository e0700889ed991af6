package streams

import java.io.InputStream
import java.io.OutputStream

object StreamUtils {
    fun copyStream(input: InputStream, output: OutputStream) {
        // Copies until input is exhausted and closes neither stream.
        input.copyTo(output)
    }
}
