/*
 * Reads the ministry's unified e-mail reply for display: the one address it holds, picked by
 * EmailExtractor; a reply with no address or with more than one different address is refused
 * with the user's message.
 */
package app.school;

public final class ResponseFormatter {
    public static String format(String reply) {
        return EmailExtractor.singleEmailFromResponse(reply);
    }
}
