package app.school;

import java.util.Arrays;
import java.util.List;

public abstract class ImportHelper {
    /**
     * Fixed, ordered list of eight column headers.
     */
    public static final List headers = Arrays.asList("م", "كود التلميذ", "اسم التلميذ", "الفصل", "تاريخ الميلاد", "السن في تاريخ المرجع", "اسم ولي الأمر", "ملاحظة على البيانات");
    /**
     * Accepts only the exact digit pattern yyyy-MM-dd and returns {year, month, day}, or null
     * otherwise. Days are checked only against 1..31, so day 31 in a 30-day month passes, while a
     * year below 1900 fails.
     */
    public static int[] parseDate(String value) {
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
        int year = Integer.parseInt(value.substring(0, 4));
        int month = Integer.parseInt(value.substring(5, 7));
        int day = Integer.parseInt(value.substring(8, 10));
        if (month < 1 || month > 12 || day < 1 || day > 31 || year < 1900 || year > 2200) return null;
        return new int[] {year, month, day};
    }
}
