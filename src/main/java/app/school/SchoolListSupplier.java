/*
 * Runs as a CallableTask and returns one of three lists from the school API, chosen by type.
 * "administrations" queries by district code, "all" queries by organisation and the client batch's
 * stage code, and any other type searches schools by organisation, stage and gender. The gender
 * search retries once with the applicant's own gender type when the first search returns nothing.
 * All failures are rethrown unchecked.
 */
package app.school;

import com.amintech.demo.MainActivity;

import org.json.JSONArray;

/**
 * Loads administrations or schools for a drop-down, depending on {@code type}.
 */
public final class SchoolListSupplier implements CallableTask {
    public final MainActivity activity;
    public final String schoolId;
    public final String type;
    public final String districtCode;
    public final String orgId;
    public final String genderType;
    public final String stageCode;

    public SchoolListSupplier(MainActivity activity, String schoolId, String type, String districtCode, String orgId, String genderType, String stageCode) {
        this.activity = activity;
        this.schoolId = schoolId;
        this.type = type;
        this.districtCode = districtCode;
        this.orgId = orgId;
        this.genderType = genderType;
        this.stageCode = stageCode;
    }

    @Override
    public final Object get() {
        try {
            // One client, built for schoolId, serves whichever request is made below.
            SchoolApiClient client = activity.createApiClient(this.schoolId);
            String kind = this.type;
            if (kind.equals("administrations")) {
                return client.fetchJson(this.schoolId, ("/api/Edara" + "?MudrialCode=") + SchoolApiClient.urlEncode(this.districtCode));
            } else if (kind.equals("all")) {
                // Uses the stage code from client.batch, not the stageCode field, which only the
                // gender search uses.
                return client.fetchJson(this.schoolId, (("/api/School/FindByOrg" + "?OrgId=") + SchoolApiClient.urlEncode(this.orgId) + "&StageCode=") + SchoolApiClient.urlEncode(client.batch.stageCode));
            } else {
                String gender = this.genderType;
                // An empty gender fails fast, before any request is made.
                if (gender.isEmpty()) {
                    throw new Exception("بيانات نوع التلميذ ناقصة، الدروب داون اتوقف");
                }
                JSONArray result = client.fetchSchools(this.schoolId, this.orgId, this.stageCode, gender);
                // Only an empty result triggers the fallback; a non-empty list is returned as it
                // is.
                if (result.length() <= 0) {
                    // Retry with the applicant's own gender type when it differs.
                    Object o = StudentEditUtils.findValue("schooL_GENDER_TYPE", activity.applicantJson);
                    String fallback = o == null ? "" : StudentEditUtils.asString(o);
                    // Retries only when the applicant's value exists and differs. For example, a
                    // search for "1" that returns nothing, with applicant value "2", is retried
                    // with "2"; an applicant value of "1" is not.
                    if (!fallback.isEmpty() && !fallback.equals(gender)) {
                        // Called before the second request; the retry result is returned even if
                        // it is also empty.
                        SchoolApiClient.beforeRetry();
                        return client.fetchSchools(this.schoolId, this.orgId, this.stageCode, fallback);
                    }
                }
                return result;
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions undeclared, the same way as in ExportTask3.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
