/*
 * Immutable holder of a label, a value and a description, all set once in the constructor.
 */
package app.school;

public final class LabeledValue {
    public final String description;
    public final String label;
    public final String value;

    /**
     * The description is the last parameter, unlike the field order.
     */
    public LabeledValue(String label, String value, String description) {
        this.label = label;
        this.value = value;
        this.description = description;
    }
}
