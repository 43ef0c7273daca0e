/*
 * Runs one of three follow-ups for an admission request, chosen by action. Action 0 sends a signed
 * "ack" for the request id and 1 submits LicenseRequestTask2 3 (check, then resubmit) and 4 as its
 * two callbacks. Any other value shows a cancel confirmation dialog.
 */
package app.school;

import android.app.AlertDialog;

import com.amintech.demo.MainActivity;

import org.json.JSONObject;

public final class RequestAction implements Runnable {
    public final int action;
    public final RequestHub request;
    public final JSONObject json;

    @Override
    public final void run() {
        switch (action) {
            case 0:
                try {
                    // directAck is removed only after the signed send returns; if the send throws,
                    // the preference stays and the failure is silently dropped.
                    LicenseClient.send(((MainActivity) request.holder.activity).keyPair, "ack", json.getString("id"), "");
                    request.prefs.edit().remove("directAck").commit();
                } catch (Exception e) {
                    // الخطأ يُتجاهل
                }
                return;
            case 1:
                request.submit(new LicenseRequestTask2(request, json, 3), new LicenseRequestTask2(request, json, 4));
                return;
        }
        MainActivity activity = (MainActivity) request.holder.activity;
        // Only the positive button acts, by running ApproveClickListener with action 0; the
        // negative button just closes the dialog.
        new AlertDialog.Builder(activity).setTitle("إلغاء الطلب؟").setMessage("الترخيص الحالي يظل كما هو. لن نقبل رد هذا الطلب بعد الإلغاء.").setNegativeButton("رجوع", null).setPositiveButton("إلغاء الطلب", new ApproveClickListener(request, json, 0)).show();
    }

    public RequestAction(RequestHub request, JSONObject json, int action) {
        this.action = action;
        this.request = request;
        this.json = json;
    }
}
