/*
 * Returns a new record on every call and ignores its argument. Kind 0 gives a ClassSummary whose
 * label and detail are empty strings; kinds 1, 2 and all others give a new empty HashMap, so
 * callers never share one instance.
 */
package app.school;

import java.util.HashMap;
import java.util.function.Function;

public final class RecordFactory implements Function {
    @Override
    public Object apply(Object value) {
        switch (kind) {
            case 0: ClassSummary summary = new ClassSummary(); summary.label = ""; summary.detail = ""; return summary;
            case 1: return new HashMap<>();
            case 2: return new HashMap<>();
            default: return new HashMap<>();
        }
    }

    public final int kind;

    public RecordFactory(int kind) { this.kind = kind; }
}
