/*
 * Byte-stream helpers that write a whole array and then flush, or read an input stream to its end
 * into bytes or a String.
 */
package valnonix.apps.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public static void writeAll(final OutputStream out, final byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    public static String readString(final InputStream in, final int approxExpectedSize) throws IOException {
        // Decodes the bytes with the platform default charset.
        return new String(readBytes(in, approxExpectedSize));
    }

    public static byte[] readBytes(final InputStream in, final int approxExpectedSize) throws IOException {
        // The size is only the starting buffer capacity, and a negative value makes the
        // constructor throw. The stream is read until EOF and is not closed here.
        ByteArrayOutputStream result = new ByteArrayOutputStream(approxExpectedSize);
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toByteArray();
    }
}
