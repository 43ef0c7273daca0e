/*
 * IntConsumer whose accept ignores its argument and does nothing.
 */
package app.school;

import java.util.function.IntConsumer;

public final class NoopIntConsumer implements IntConsumer {
    @Override
    public final void accept(int n) {
    }
}
