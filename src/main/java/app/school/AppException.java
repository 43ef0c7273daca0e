/*
 * Checked exception that carries a detail string and a recoverable flag, plus a helper that picks
 * user-facing text for any exception.
 */
package app.school;

/** Failure that carries {@code detail} beside its message, and whether it is {@code recoverable}. */
public final class AppException extends Exception {
    public final String detail;
    public final boolean recoverable;

    public AppException(String detail, String message, boolean recoverable) {
        super(message);
        this.detail = detail;
        this.recoverable = recoverable;
    }

    /** The message itself when it is a short Arabic text on a plain {@code Exception};
     *  otherwise the exception's class name. */
    public static String describeError(Exception err) {
        String message = err.getMessage();
        // Subclasses never pass, because the class must be exactly Exception. The first character
        // must lie in U+0600–U+06FF and the length must be under 200. For example, a 50-character
        // Arabic new Exception(...) is shown as is, while an IOException shows its class name.
        boolean looksArabic = err.getClass() == Exception.class && message != null && !message.isEmpty() && (message.charAt(0) >= '\u0600' && message.charAt(0) <= '\u06FF') && message.length() < 200;
        return looksArabic ? message : "نوع الخطأ: " + err.getClass().getSimpleName();
    }
}
