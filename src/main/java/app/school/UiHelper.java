/*
 * Small screen helpers: shows a short message as a long toast, joins a prefix with a number, and
 * reads the trimmed text of an input field.
 */
package app.school;

import android.widget.EditText;
import android.widget.Toast;

import com.amintech.demo.MainActivity;

public final class UiHelper {
    public static void showMessage(MainActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    // For example, concat("-", 2) gives "-2" and concat("", 7) gives "7".
    public static String concat(String prefix, int number) {
        return prefix + number;
    }

    public static String textOf(EditText field) {
        return field.getText().toString().trim();
    }
}
