/*
 * Positive button of the licence request dialogs, chosen by action: 0 cancels the request at the
 * service (LicenseRequestTask2 6, whose result clears the pending entry), and 1 installs the licence
 * the service issued (LicenseRequestTask's install branch).
 */
package app.school;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class ApproveClickListener implements DialogInterface.OnClickListener {
    public final RequestHub hub;
    public final JSONObject json;
    public final int action;

    public ApproveClickListener(RequestHub hub, JSONObject json, int action) {
        this.hub = hub;
        this.json = json;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                LicenseRequestTask2 cancel = new LicenseRequestTask2(hub, json, 6);
                hub.submit(cancel, cancel);
                return;
            default:
                new LicenseRequestTask(hub, 3).accept(json);
        }
    }
}
