/*
 * Receives the bytes of a file the user picked through read(byte[]).
 */
package app.school;

public interface BytesConsumer {
    void read(byte[] bytes);
}
