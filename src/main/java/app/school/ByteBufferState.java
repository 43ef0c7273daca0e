/*
 * Plain mutable holder for a byte array with offset, length, capacity and text.
 */
package app.school;

public final class ByteBufferState {
  public byte[] data;

  public int offset;

  public int length;

  public int capacity;

  public java.lang.String text;
}
