/*
 * Turns a cell read from a spreadsheet back into its plain text: drops direction and zero-width
 * marks, and a text prefix (a leading apostrophe or an ="..." formula) that keeps a code's
 * digits as text.
 */
package app.school;

public final class CellText {
    // For example "'0042" and "=\"0042\"" both give "0042"; null gives "".
    public static String unwrap(String cell) {
        if (cell == null) return "";
        String text = cell.replaceAll("[\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]", "");
        if (text.matches("=\"[^\"]*\"")) return text.substring(2, text.length() - 1);
        return text.startsWith("'") ? text.substring(1) : text;
    }
}
