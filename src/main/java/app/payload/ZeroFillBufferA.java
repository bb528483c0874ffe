/*
 * Hands its bytes to ByteBackedBase and supplies defaults by encoding an empty string.
 */
package app.payload;

final class ZeroFillBufferA extends ByteBackedBase {

    ZeroFillBufferA(byte[] data) {
        super(data);
    }

    @Override
    protected final byte[] defaultBytes() {
        return ByteEncoder.toBytes("");
    }
}
