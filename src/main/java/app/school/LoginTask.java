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
        MainActivity mainActivity = this.activity;
        Intent intent = (Intent) this.data;
        // The result code is logged as rc=<code>, such as rc=-1.
        String str = "rc=" + this.resultCode;
        String str2 = this.tag;
        LoginDiagnostics.enqueueEvent("login-return", str, "", str2);
        try {
            mainActivity.handleLoginIntent(intent);
            LoginDiagnostics.enqueueEvent("login-accepted", "", "", str2);
        } catch (Exception e) {
            LoginDiagnostics.enqueueEvent("login-rejected", e.getMessage(), e.getClass().getSimpleName(), str2);
            // On rejection the activity's status text and busy flag are reset before the exception
            // propagates, so the screen is not left waiting.
            mainActivity.statusText = "";
            mainActivity.busy3 = false;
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
        String str = this.tag;
        int i2 = this.resultCode;
        // The same tag and code are passed to both the download and saveDownload, so the saved
        // copy matches the returned bytes.
        byte[] downloadReport = schoolApiClient.downloadReport(str, "1", i2, -1);
        mainActivity.saveDownload(str, "school", i2, -1, downloadReport);
        return downloadReport;
    }

    public LoginTask(int i, TextView textView, MainActivity mainActivity, String str) {
        this.activity = mainActivity;
        this.resultCode = i;
        this.data = textView;
        this.tag = str;
    }

    public LoginTask(MainActivity mainActivity, int i, String str, Intent intent) {
        this.activity = mainActivity;
        this.resultCode = i;
        this.tag = str;
        this.data = intent;
    }

    public LoginTask(MainActivity mainActivity, CachedBatch cachedBatch, String str, int i) {
        this.activity = mainActivity;
        this.data = cachedBatch;
        this.tag = str;
        this.resultCode = i;
    }
}
