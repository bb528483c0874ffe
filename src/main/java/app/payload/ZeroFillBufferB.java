/*
 * Hands its bytes to ByteBackedBase and supplies defaults by encoding an empty string.
 */
package app.payload;

final class ZeroFillBufferB extends ByteBackedBase {

    ZeroFillBufferB(byte[] data) {
        super(data);
    }

    @Override
    protected final byte[] defaultBytes() {
        return ByteEncoder.toBytes("");
    }
}
