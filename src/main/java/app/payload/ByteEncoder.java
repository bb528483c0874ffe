/*
 * Static helper turning text into its UTF-8 bytes; cannot be instantiated.
 */
package app.payload;

import java.nio.charset.StandardCharsets;

final class ByteEncoder {
    private ByteEncoder() {
    }

    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
