/*
 * Base for types that hold a byte array and supply default bytes.
 */
package app.payload;

abstract class ByteBackedBase {
    protected final byte[] data;

    ByteBackedBase(byte[] data) {
        this.data = data;
    }

    protected abstract byte[] defaultBytes();
}
