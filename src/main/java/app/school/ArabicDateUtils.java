/*
 * Converts Arabic-Indic digits to ASCII, normalizes Arabic text for matching, and builds Arabic
 * labels for classes, weekdays, weeks and months. Every date calculation uses UTC calendars and
 * counts from SheetSettings.semesterStart, which parseIsoDate resolves to epoch milliseconds.
 * Week and day offsets are added as fixed 7-day and 24-hour blocks, which is exact because UTC has
 * no daylight-saving shifts. alignToWeekday and resetDefaults write back into the SheetSettings
 * they are given. ordinalNumbers maps spoken ordinals, spelled in the same form normalizeArabic
 * produces, to their numbers.
 */
package app.school;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

public abstract class ArabicDateUtils {

    /**
     * Handles two digit blocks, Arabic-Indic (U+0660–0669) and Extended Arabic-Indic
     * (U+06F0–06F9), by subtracting each block's zero. For example, '٣' becomes '0' + 3 = '3'. All
     * other characters pass through unchanged, and null gives "".
     */
    public static String toAsciiDigits(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '٠' && ch <= '٩') {
                out.append((char) ('0' + ch - '٠'));
            } else if (ch >= '۰' && ch <= '۹') {
                out.append((char) ('0' + ch - '۰'));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    // Strips diacritics and tatweel, unifies alef/teh marbuta/yeh/waw forms and collapses whitespace.
    public static String normalizeArabic(String value) {
        if (value == null) {
            return "";
        }
        // Digits are converted before anything else, so text with either digit form normalizes to
        // the same string.
        String clean = toAsciiDigits(value).trim();
        StringBuilder out = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char ch = clean.charAt(i);
            if ((ch >= '\u064b' && ch <= '\u0652') || ch == '\u0640') continue;
            if (ch == '\u0623' || ch == '\u0625' || ch == '\u0622' || ch == '\u0671') {
                ch = '\u0627';
            } else if (ch == '\u0629') {
                ch = '\u0647';
            } else if (ch == '\u0649') {
                ch = '\u064a';
            } else if (ch == '\u0624') {
                ch = '\u0648';
            } else if (ch == '\u0626') {
                ch = '\u064a';
            } else if (ch == '\ufefb') {
                out.append('\u0644');
                ch = '\u0627';
            }
            // Only space, tab and no-break space are collapsed. Newlines and other whitespace are
            // kept as ordinary characters.
            if (ch == ' ' || ch == '\t' || ch == '\u00a0') {
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
                continue;
            }
            out.append(ch);
        }
        // Lower-casing only affects Latin letters, because Arabic has no case.
        return out.toString().trim().toLowerCase(Locale.ROOT);
    }

    public static String rowLabel(int row) {
        // Rows 1–12 get ordinal words from classOrdinalNames, whose empty entry at index 0 keeps
        // the indexes aligned. Rows of 13 or more use the plain number, and zero or negative rows
        // get the no-class label.
        if (row <= 0) return "بدون صف";
        if (row < classOrdinalNames.length) return "الصف " + classOrdinalNames[row];
        return "الصف " + row;
    }

    public static String weekdayName(int weekday) {
        // Indexes follow Calendar's numbering, where SUNDAY = 1 maps to weekdayNames[0]. Values
        // outside 1–7 fall back to Sunday instead of throwing.
        if (weekday < 1 || weekday > 7) weekday = 1;
        return weekdayNames[weekday - 1];
    }

    /**
     * week is zero-based, so week 12 has no named entry and becomes "الأسبوع 13".
     */
    public static String weekName(int week) {
        if (week < weekNames.length) return weekNames[week];
        return "الأسبوع " + (week + 1);
    }

    public static String monthLabelAfter(int offset, SheetSettings settings) {
        Calendar calendar = utcCalendar(parseIsoDate(settings.semesterStart));
        // Calendar carries over into the next year. Starting in September with an offset of 4
        // gives January of the following year, with the year label incremented.
        calendar.add(Calendar.MONTH, offset);
        return monthNames[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
    }

    public static Calendar utcCalendar(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    // Falls back to the default semester start when the value cannot be parsed.
    public static long parseIsoDate(String value) {
        String clean = toAsciiDigits(value == null ? "" : value).trim().replace('/', '-').replace('.', '-');
        String[] parts = clean.split("-");
        if (parts.length == 3) {
            try {
                int year = Integer.parseInt(parts[0].trim());
                int month = Integer.parseInt(parts[1].trim());
                int day = Integer.parseInt(parts[2].trim());
                // Each field is checked only against its range, and the default lenient Calendar
                // rolls impossible days forward. For example, 2025-02-31 becomes 2025-03-03.
                if (year >= 1900 && year <= 2200 && month >= 1 && month <= 12 && day >= 1 && day <= 31) {
                    Calendar calendar = utcCalendar(0L);
                    // clear() zeroes the time fields, so the result is midnight UTC of that day.
                    calendar.clear();
                    calendar.set(year, month - 1, day);
                    return calendar.getTimeInMillis();
                }
            } catch (Exception ignored) {
            }
        }
        if ("2026-09-20".equals(clean)) {
            Calendar calendar = utcCalendar(0L);
            calendar.clear();
            calendar.set(2026, Calendar.SEPTEMBER, 20);
            return calendar.getTimeInMillis();
        }
        // Any unparseable input recurses once with the default string, which then matches the
        // branch above, so the recursion ends.
        return parseIsoDate("2026-09-20");
    }

    // True when the text reads as a date by itself (parseIsoDate's fields and ranges), that is
    // without parseIsoDate's fallback to the default semester start.
    public static boolean readsAsDate(String value) {
        String[] parts = toAsciiDigits(value == null ? "" : value).trim().replace('/', '-').replace('.', '-').split("-");
        try {
            return parts.length == 3 && Integer.parseInt(parts[0].trim()) >= 1900 && Integer.parseInt(parts[0].trim()) <= 2200
                    && Integer.parseInt(parts[1].trim()) >= 1 && Integer.parseInt(parts[1].trim()) <= 12
                    && Integer.parseInt(parts[2].trim()) >= 1 && Integer.parseInt(parts[2].trim()) <= 31;
        } catch (Exception e) {
            return false;
        }
    }

    public static String formatIsoDate(long millis) {
        Calendar calendar = utcCalendar(millis);
        return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
    }

    public static String formatDayMonth(long millis) {
        Calendar calendar = utcCalendar(millis);
        return String.format(Locale.US, "%02d/%02d", calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH) + 1);
    }

    public static String formatDayMonthYear(long millis) {
        Calendar calendar = utcCalendar(millis);
        return String.format(Locale.US, "%02d/%02d/%04d", calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
    }

    public static void alignToWeekday(int weekday, SheetSettings settings) {
        long start = parseIsoDate(settings.semesterStart);
        Calendar utc = utcCalendar(start);
        // The shift is always forward, between 0 and 6 days. If the start falls on Tuesday (3) and
        // weekday is Sunday (1), diff is (1 - 3 + 7) % 7 = 5, moving the start to the following
        // Sunday.
        int diff = (weekday - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        if (diff != 0) settings.semesterStart = formatIsoDate(start + diff * 86400000L);
    }

    public static long weekStartMillis(int week, SheetSettings settings) {
        // week is zero-based, and multiplying by a long constant keeps the product from
        // overflowing int.
        return parseIsoDate(settings.semesterStart) + week * 604800000L;
    }

    public static long dayMillis(int week, int day, SheetSettings settings) {
        // day is a zero-based offset counted from the aligned week start, not a Calendar weekday
        // constant.
        return weekStartMillis(week, settings) + day * 86400000L;
    }

    public static void resetDefaults(SheetSettings settings) {
        // The columns are always replaced and persisted. The period, weekday and semester defaults
        // are applied only when there are no rows yet.
        settings.columns.clear();
        settings.columns.addAll(defaultColumns());
        settings.persistColumns();
        if (settings.rows.isEmpty()) {
            settings.periodsPerDay = 5;
            settings.firstWeekday = Calendar.SUNDAY;
            settings.lastWeekday = Calendar.THURSDAY;
            settings.semesterStart = "2026-09-20";
            settings.normalizeSettings();
        }
    }

    public static ArrayList<ColumnSpec> defaultColumns() {
        ArrayList<ColumnSpec> columns = new ArrayList<>();
        columns.add(new ColumnSpec("م", "index", 0, 0, 34, true));
        columns.add(new ColumnSpec("اسم التلميذ", "name", 0, 0, 190, true));
        columns.add(new ColumnSpec("رقم الجلوس", "seat", 0, 0, 60, true));
        columns.add(new ColumnSpec("الغياب", "absence", 0, 0, 50, true));
        return columns;
    }

    public static final String[] classOrdinalNames = {
            "", "الأول", "الثاني", "الثالث", "الرابع", "الخامس", "السادس",
            "السابع", "الثامن", "التاسع", "العاشر", "الحادي عشر", "الثاني عشر"
    };
    public static final LinkedHashMap<String, Integer> ordinalNumbers = new LinkedHashMap<>();
    public static final String[] weekdayNames = {
            "الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"
    };
    public static final String[] weekNames = {
            "الأسبوع الأول", "الأسبوع الثاني", "الأسبوع الثالث", "الأسبوع الرابع",
            "الأسبوع الخامس", "الأسبوع السادس", "الأسبوع السابع", "الأسبوع الثامن",
            "الأسبوع التاسع", "الأسبوع العاشر", "الأسبوع الحادي عشر", "الأسبوع الثاني عشر"
    };
    public static final String[] monthNames = {
            "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
    };

    static {
        // Keys are spelled as normalizeArabic output, with no hamza and with heh and yeh in place
        // of teh marbuta and alef maksura, so lookups should use normalized text. Both "حادي" → 1
        // and "حادي عشر" → 11 are kept, and insertion order is preserved.
        String[][] aliases = {
                {"اول", "1"}, {"اولي", "1"}, {"حادي", "1"}, {"ثاني", "2"}, {"ثانيه", "2"},
                {"ثالث", "3"}, {"ثالثه", "3"}, {"رابع", "4"}, {"رابعه", "4"}, {"خامس", "5"},
                {"خامسه", "5"}, {"سادس", "6"}, {"سادسه", "6"}, {"سابع", "7"}, {"سابعه", "7"},
                {"ثامن", "8"}, {"ثامنه", "8"}, {"تاسع", "9"}, {"تاسعه", "9"}, {"عاشر", "10"},
                {"عاشره", "10"}, {"حادي عشر", "11"}, {"ثاني عشر", "12"}
        };
        for (String[] alias : aliases) {
            ordinalNumbers.put(alias[0], Integer.parseInt(alias[1]));
        }
    }
}
