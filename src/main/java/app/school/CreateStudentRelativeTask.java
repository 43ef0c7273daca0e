/*
 * Posts a new student relative record to the school API and reports back on the UI thread. run
 * builds a client from the licensed school list and the session, checks the size of the JSON body
 * and sends it. It always ends by posting a RelativeResultTask with either the UTF-8 reply or the caught
 * exception.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CreateStudentRelativeTask implements Runnable {
    public final MainActivity activity;
    public final CachedBatch session;
    public final String endpoint;
    public final JSONObject payload;
    public final String requestId;
    public final int code;
    public final String label;

    public CreateStudentRelativeTask(final MainActivity activity, final CachedBatch session, final String endpoint, final JSONObject payload, final String requestId, final int code, final String label) {
        this.activity = activity;
        this.session = session;
        this.endpoint = endpoint;
        this.payload = payload;
        this.requestId = requestId;
        this.code = code;
        this.label = label;
    }

    @Override
    public final void run() {

        String value = null;
        Exception e = null;
        try {
            // A missing "schools" array in the license JSON throws here and is reported through
            // the same exception path as a failed request.
            final SchoolApiClient client = new SchoolApiClient(CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools")), session, new SchoolPanelTask(activity, 3));
            final String input =  payload.toString();
            client.selectSchool(endpoint);
            // A null body, or one shorter than 40 or longer than 2000 characters, is rejected
            // before any request is sent.
            if (input == null || input.length() < 40 || input.length() > 2000) {
                throw new Exception("\u062c\u0633\u0645 \u0627\u0644\u0637\u0644\u0628 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d");
            }
            // The reply bytes are decoded as UTF-8; 65536 is passed to request as given.
            value = new String(client.request(65536, "POST", "/api/StudentEduRelativeData/CreateNewStudentEduRelative", input), StandardCharsets.UTF_8);
        }
        catch (Exception caught) {
            e = caught;
        }

        // Exactly one of value and e is non-null here: value when request returned, e when any
        // step threw.
        activity.runOnUiThread(new RelativeResultTask(activity, value, e, requestId, code, label));
    }
}
