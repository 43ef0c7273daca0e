/*
 * Single callback taking an untyped result; BatchLookupTask casts it to ItemCollector.
 */
package app.school;

public interface ResultConsumer
{
    void accept(Object result);
}
