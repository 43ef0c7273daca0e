/*
 * Receives the result of a script that LoginWebViewClient runs on the sign-in page. Code 3 is the
 * approval-prompt check: the script's 'm' arrives JSON-quoted and marks the prompt as visible on
 * the login activity; any other result clears the mark.
 */
package app.school;

import android.webkit.ValueCallback;

public final class JsResultCallback implements ValueCallback<String> {
    public final LoginWebViewClient client;
    public final int code;

    public JsResultCallback(LoginWebViewClient client, int code) {
        this.client = client;
        this.code = code;
    }

    @Override
    public final void onReceiveValue(String value) {
        switch (code) {
            default:
                client.activity.mfaPromptVisible = "\"m\"".equals(value);
                return;
        }
    }
}
