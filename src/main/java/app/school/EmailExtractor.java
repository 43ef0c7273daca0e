/*
 * Finds the single email address in a JSON service response. singleEmailFromResponse checks the
 * size, strips a leading byte order mark, parses the text and has collectEmails walk the tree.
 * collectEmails gathers distinct addresses from string values, comparing them without regard to
 * case. The address is returned only when exactly one was found; otherwise an exception is thrown.
 * collectEmails shares a one-element counter array across its recursion as a node budget.
 */
package app.school;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class EmailExtractor {
    public static final Pattern EMAIL_RE = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    public static String singleEmailFromResponse(String body) {
        try {
            if (body.trim().isEmpty()) {
                throw new Exception("الرد فاضي. ده مش إثبات إن مفيش إيميل موحد");
            }
            // Blank bodies and bodies over 524288 characters are rejected before parsing.
            if (body.length() > 524288) {
                throw new Exception("الرد أكبر من الحد");
            }
            String text = body.replaceFirst("^\ufeff", "");
            Object parsed = new JSONTokener(text).nextValue();
            ArrayList<String> emails = new ArrayList<>();
            collectEmails(parsed, emails, 0, new int[]{0});
            if (emails.isEmpty()) {
                throw new Exception("الرد مفيهوش إيميل موحد. ده مش إثبات إن التلميذ ملوش إيميل، ممكن الصلاحية أو الخدمة");
            }
            if (emails.size() > 1) {
                throw new Exception("الرد فيه أكثر من إيميل مختلف. مش هنعرض نتيجة ملتبسة");
            }
            return emails.get(0);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void collectEmails(Object value, ArrayList<String> emails, int depth, int[] budget) {
        try {
            // Limits nesting depth and the total number of visited nodes
            if (depth > 8 || ++budget[0] > 4000) {
                throw new Exception("بنية الرد غير متحققة");
            }
            if (value instanceof String) {
                String text = (String) value;
                // Strings over 400 characters are skipped whole, not scanned.
                if (text.length() > 400) {
                    return;
                }
                String trim = text.trim();
                if (trim.startsWith("{") || trim.startsWith("[")) {
                    // A string that looks like JSON is parsed and walked with depth 1 and a fresh
                    // budget. Any failure inside it, including an exceeded limit, is swallowed, so
                    // that string adds only the addresses found before the failure.
                    try {
                        collectEmails(new JSONTokener(trim).nextValue(), emails, 1, new int[]{0});
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                Matcher matcher = EMAIL_RE.matcher(trim);
                while (matcher.find()) {
                    String email = matcher.group().trim();
                    if (email.length() <= 120) {
                        boolean found = false;
                        for (String item : emails) {
                            if (item.equalsIgnoreCase(email)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            emails.add(email);
                        }
                    }
                }
                return;
            }
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    collectEmails(array.opt(i), emails, depth + 1, budget);
                }
                return;
            }
            if (value instanceof JSONObject) {
                JSONObject obj = (JSONObject) value;
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    Object child = obj.opt(keys.next());
                    // Numbers, booleans and JSON null under object keys are skipped. Array
                    // elements of those types are still visited, count against the budget and add
                    // nothing.
                    if ((child instanceof String) || (child instanceof JSONObject) || (child instanceof JSONArray)) {
                        collectEmails(child, emails, depth + 1, budget);
                    }
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
