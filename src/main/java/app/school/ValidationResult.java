/*
 * A mutable check result; errors, warnings or modified mark it invalid.
 */
package app.school;

import java.util.ArrayList;

public final class ValidationResult {
    public final ArrayList<PendingRequest> items = new ArrayList<>();
    public int errors;
    public int count;
    public int warnings;
    public boolean modified;
}
