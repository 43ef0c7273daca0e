/*
 * Error and sign-in page helpers: the text of an error for the user, and whether an address is
 * the Microsoft sign-in page that the ministry login passes through.
 */
package app.school;

import android.net.Uri;

import java.util.Arrays;

public final class ErrorFormatter {
    public static String format(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? "خطأ غير معروف" : message;
    }

    // Only https on the default port and the three Microsoft sign-in hosts that the prefill
    // script also accepts.
    public static boolean isLoginPage(Uri uri) {
        return "https".equals(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getHost() != null
            && Arrays.asList("login.microsoftonline.com", "login.live.com", "login.microsoft.com").contains(uri.getHost().toLowerCase(java.util.Locale.ROOT));
    }
}
