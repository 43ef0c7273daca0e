/*
 * Holds an activity, an int, a tag and one data object whose type depends on the constructor: an
 * Intent for run(), a CachedBatch for get(), or a TextView whose fields SyncWorker reads for
 * progress. run() hands a login result Intent to the activity and logs return, accepted or
 * rejected events under the tag. get() downloads a report and saves it before returning the bytes.
 */
package app.school;

import android.content.Intent;
import android.widget.TextView;

import com.amintech.demo.MainActivity;

import java.io.IOException;

import org.json.JSONException;

public final class LoginTask implements CallableTask, ResultCallback {
    public final MainActivity activity;
    public final int resultCode;
    public final Object data;
    public final String tag;

    @Override
    public void run() {
        Intent intent = (Intent) this.data;
        // The result code is logged as rc=<code>, such as rc=-1.
        String returned = "rc=" + this.resultCode;
        LoginDiagnostics.enqueueEvent("login-return", returned, "", tag);
        try {
            activity.handleLoginIntent(intent);
            LoginDiagnostics.enqueueEvent("login-accepted", "", "", tag);
        } catch (Exception e) {
            LoginDiagnostics.enqueueEvent("login-rejected", e.getMessage(), e.getClass().getSimpleName(), tag);
            // On rejection the activity's status text and busy flag are reset before the exception
            // propagates, so the screen is not left waiting.
            activity.statusText = "";
            activity.busy3 = false;
            throw e;
        }
    }

    @Override
    public Object get() throws IOException, JSONException {
        CachedBatch cachedBatch = (CachedBatch) this.data;
        MainActivity mainActivity = this.activity;
        // A fresh client is built over the license's school list on every call; a license without
        // a "schools" array makes getJSONArray throw.
        SchoolApiClient schoolApiClient = new SchoolApiClient(CryptoUtils.toStringList(mainActivity.licenseJson.getJSONArray("schools")), cachedBatch, new SchoolPanelTask(mainActivity, 3));
        // The same tag and code are passed to both the download and saveDownload, so the saved
        // copy matches the returned bytes.
        byte[] downloadReport = schoolApiClient.downloadReport(tag, "1", resultCode, -1);
        mainActivity.saveDownload(tag, "school", resultCode, -1, downloadReport);
        return downloadReport;
    }

    public LoginTask(int resultCode, TextView header, MainActivity activity, String tag) {
        this.activity = activity;
        this.resultCode = resultCode;
        this.data = header;
        this.tag = tag;
    }

    public LoginTask(MainActivity activity, int resultCode, String tag, Intent intent) {
        this.activity = activity;
        this.resultCode = resultCode;
        this.tag = tag;
        this.data = intent;
    }

    public LoginTask(MainActivity activity, CachedBatch session, String tag, int resultCode) {
        this.activity = activity;
        this.data = session;
        this.tag = tag;
        this.resultCode = resultCode;
    }
}
