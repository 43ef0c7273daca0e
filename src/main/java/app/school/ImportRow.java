/*
 * One row read from an edited students sheet: the student code, the changed values by field name,
 * and a note that stays empty unless the row is refused.
 */
package app.school;

import java.util.LinkedHashMap;

public final class ImportRow {
    public String code;
    public String note = "";
    public final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
}
