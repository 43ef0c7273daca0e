/*
 * Serves three unrelated roles through one pair of untyped fields, and the method called decides
 * the role. fetch treats host as a RequestHub and delegate as a query String. run treats
 * them as the activity and an EditText, and resolve treats them as the activity and another
 * StringResolver. Each method casts on entry, so calling a method on an instance built for a
 * different role fails with ClassCastException before any work is done.
 */
package app.school;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

public final class PasteClipboardTask implements JsonSource, StringResolver, ResultCallback {
    public final Object host;
    public final Object delegate;

    public PasteClipboardTask(final Object host, final Object delegate) {
        this.host = host;
        this.delegate = delegate;
    }

    @Override
    public final JSONObject fetch() {
        // Sends the query to the license server as an "ack" call, using the owning activity's key
        // pair and an empty final argument.
        final RequestHub request = (RequestHub) this.host;
        final String query = (String) this.delegate;
        final MainActivity host = (MainActivity) request.holder.activity;
        return LicenseClient.send(host.keyPair, "ack", query, "");
    }

    @Override
    public final void run() {
        try {
            final MainActivity host = (MainActivity) this.host;
            final TextView textView = (EditText) this.delegate;
            final ClipboardManager clipboardManager = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip must hold exactly one item; an empty clipboard or a clip with several items
            // stops here with a fixed message.
            if (!clipboardManager.hasPrimaryClip() || clipboardManager.getPrimaryClip() == null || clipboardManager.getPrimaryClip().getItemCount() != 1) {
                throw new Exception("\u0645\u0641\u064a\u0634 \u0631\u0642\u0645 \u0642\u0648\u0645\u064a \u0648\u0627\u062d\u062f \u0641\u064a \u0627\u0644\u062d\u0627\u0641\u0638\u0629");
            }
            final CharSequence text = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            if (text == null) {
                throw new Exception("\u0627\u0644\u062d\u0627\u0641\u0638\u0629 \u0645\u0634 \u0646\u0635 \u0631\u0642\u0645 \u0642\u0648\u0645\u064a");
            }
            // Only the normalized form of the clip text reaches the field; a clip item with no
            // text was rejected just above.
            textView.setText(JsonUtils.normalizeNationalId(text.toString()));
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public final String resolve(final SyncPayload syncPayload) {
        final MainActivity host = (MainActivity) this.host;
        final StringResolver stringResolver = (StringResolver) this.delegate;
        // The license check runs before the wrapped resolver, so nothing is resolved unless the
        // check returns normally.
        host.checkLicenseValidity();
        return stringResolver.resolve(syncPayload);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
