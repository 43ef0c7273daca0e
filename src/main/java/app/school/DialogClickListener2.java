/*
 * Handles a dialog button press in one of four ways, picked by the action code given at
 * construction. The two untyped fields are cast on click to whatever that action expects: a
 * callback and school code, a school JSON and code, a transfer request and school code, or a
 * school JSON and a GPS Location. The network-bound actions start their own threads. The
 * coordinates action writes only to local shared preferences.
 */
package app.school;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.Toast;

import com.amintech.demo.MainActivity;
import com.amintech.demo.SchoolCoordinatesActivity;

import org.json.JSONObject;

/**
 * Dialog button handler; {@code action} selects the behaviour.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity context;
    /**
     * Its real type depends on action: Runnable for 0, JSONObject for 1 and the default,
     * TransferRequest for 2.
     */
    public final Object payload;
    /**
     * A school code String for actions 0 to 2, and a Location for the default action.
     */
    public final Object value;

    public DialogClickListener2(Activity activity, Object payload, Object value, int action) {
        this.action = action;
        this.context = activity;
        this.payload = payload;
        this.value = value;
    }

    /**
     * Takes value before payload, unlike the first constructor; callers must match this argument
     * order.
     */
    public DialogClickListener2(MainActivity activity, String value, Object payload, int action) {
        this.action = action;
        this.context = activity;
        this.value = value;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int buttonPressed) {
        Object p = this.payload;
        Object v = this.value;
        Activity ctx = this.context;
        switch (this.action) {
            case 0:
                MainActivity ma = (MainActivity)ctx;
                Runnable cb = (Runnable)p;
                String sch = (String)v;
                if (cb != null) {
                    // Clears the stored follow-up only when a callback was supplied and the school
                    // still matches callbackSchool. A different school leaves both fields
                    // untouched.
                    if (sch.equals(ma.callbackSchool)) {
                        ma.followUpAction = null;
                        ma.callbackSchool = "";
                    }
                }
                break;
            case 1:
                MainActivity act = (MainActivity)ctx;
                String code = (String)v;
                JSONObject school = (JSONObject)p;
                CachedBatch batch = act.getCachedSchool(code);
                // Rereading needs a cached batch for the code; without one the user gets an alert
                // and no thread starts.
                if (batch == null) {
                    UiHelper.showMessage(act, "الدخول للمدرسة مطلوب لإعادة القراءة");
                    return;
                }
                // A flag of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(act, "جاري قراءة الفصل من الموقع", Toast.LENGTH_SHORT).show();
                Thread t = new Thread(new ActionTask(act, school, batch, code));
                t.start();
                break;
            case 2:
                MainActivity host = (MainActivity)ctx;
                String school2 = (String)v;
                TransferRequest req = (TransferRequest)p;
                // busy is set before the page is rebuilt, and the send then runs on a new thread
                // as BackgroundTask action 12.
                host.busy = true;
                host.getSchoolDisplayName(school2);
                host.showPage("تسجيل طلب نقل");
                host.addTextView("جاري الإرسال…",
                        15, host.textColor, true);
                new Thread(new BackgroundTask(host, school2, req, 12)).start();
                break;
            default:
                // Saves the captured school coordinates on the device only.
                SchoolCoordinatesActivity sc = (SchoolCoordinatesActivity)ctx;
                JSONObject sch2 = (JSONObject)p;
                Location loc = (Location)v;
                try {
                    // Any missing "code" or "name" in the school JSON throws JSONException, which
                    // ends in the failure message below.
                    JSONObject row = new JSONObject().put("code", sch2.getString("code")).put("name", sch2.getString("name")).put("latitude", loc.getLatitude()).put("longitude", loc.getLongitude()).put("accuracy", loc.getAccuracy()).put("capturedAt", loc.getTime()).put("savedAt", System.currentTimeMillis()).put("provider", "gps");
                    // commit() writes synchronously and returns false on failure, which is turned
                    // into an exception. Rows are keyed by school code, so saving again for the
                    // same school replaces the old row.
                    if (!sc.getSharedPreferences("school-coordinates-local", Context.MODE_PRIVATE).edit().putString(sch2.getString("code"), row.toString()).commit()) throw new Exception();
                    sc.statusView.setText("حفظت على الجهاز فقط. لم يتم إرسال أي بيانات.");
                    sc.refresh();
                }
                catch (Exception e) {
                    sc.statusView.setText("تعذر الحفظ المحلي. لا تعتمد هذه النقطة حتى ينجح الحفظ.");
                }
                break;
        }
    }
}
