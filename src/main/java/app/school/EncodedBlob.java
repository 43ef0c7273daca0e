/*
 * Groups a byte array with the start offset, length and encoding name for that range; it copies
 * nothing.
 */
package app.school;

public final class EncodedBlob {
    public final byte[] data;
    public final int offset;
    public final int length;
    public final String encoding;

    public EncodedBlob(byte[] data, int offset, int length, String encoding) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.encoding = encoding;
    }
}
