/*
 * Body of the "disclaimer" thread of the consent step (ActivityActionTask 3, code 0): reports the
 * recorded acceptance for the first licensed school to the maker's server, signed with the device
 * key. The report is the maker's server's part; any failure leaves the stored entry with
 * sent=false and ends the thread quietly, so the first run goes on.
 */
package app.school;

import android.content.Context;

import com.amintech.demo.MainActivity;

import java.security.KeyPair;

public final class DisclaimerReport implements Runnable {
    public final MainActivity activity;
    public final String schoolId;
    public final KeyPair keyPair;

    public DisclaimerReport(MainActivity activity, String schoolId, KeyPair keyPair, int action) {
        this.activity = activity;
        this.schoolId = schoolId;
        this.keyPair = keyPair;
    }

    @Override
    public final void run() {
        try {
            report();
        } catch (Exception e) {
            // Not sent: the entry stays sent=false.
        }
    }

    // Sends the signed acceptance and marks the stored entry sent.
    private void report() throws Exception {
        android.content.SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("school-acceptance-v1", Context.MODE_PRIVATE);
        org.json.JSONObject entry = new org.json.JSONObject(prefs.getString("disclaimer", "{}"));
        CryptoUtils.postSigned("disclaimer", keyPair, new org.json.JSONObject().put("school", schoolId).put("at", entry.optLong("at")));
        prefs.edit().putString("disclaimer", entry.put("sent", true).toString()).commit();
    }
}
