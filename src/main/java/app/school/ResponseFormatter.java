/*
 * Turns a JSON reply of the ministry into readable lines, one "key: value" a line, for read-only
 * display; a reply that is not JSON is shown as it is.
 */
package app.school;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ResponseFormatter {
    // Nested objects and arrays are flattened, empty values are skipped, and an empty result
    // says so.
    public static String format(String reply) {
        StringBuilder lines = new StringBuilder();
        try {
            append(lines, "", new JSONTokener(reply).nextValue());
        } catch (Exception notJson) {
            return reply.trim();
        }
        return lines.length() == 0 ? "مفيش بيانات في الرد" : lines.toString().trim();
    }

    private static void append(StringBuilder lines, String key, Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext();) {
                String name = it.next();
                append(lines, name, object.opt(name));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) append(lines, key, array.opt(i));
        } else {
            String text = ExamUtils.asString(value);
            if (!text.isEmpty()) lines.append(key.isEmpty() ? "" : key + ": ").append(text).append('\n');
        }
    }
}
