/*
 * Runs after a pick in one of the transfer form's lists for a school (ActionTask2 10, 15, 20, and
 * the relation list of the form's relative-record button): code 19 follows the directorate, 20 the
 * administration, 21 the school and 22 the relation, which sends the relative record.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.UUID;

import org.json.JSONObject;

public final class SchoolCallback implements Runnable {
    public final MainActivity activity;
    public final String schoolCode;
    public final int code;

    public SchoolCallback(MainActivity activity, String schoolCode, int code) {
        this.activity = activity;
        this.schoolCode = schoolCode;
        this.code = code;
    }

    @Override
    public void run() {
        JSONObject pick = activity.spinnerChoice;
        TransferRequest request = activity.transferForm;
        switch (code) {
            case 19:
                // A new directorate clears every later choice, then its administrations are read.
                request.directorate = pick.optString("brchCode");
                request.administration = "";
                request.districtName = "";
                request.school = "";
                activity.administration = "";
                activity.administrationId = "";
                activity.dependency = "";
                activity.schoolName = "";
                activity.administrationsJson = null;
                activity.guardiansJson = null;
                activity.classesArray = null;
                activity.startBackgroundTask("الإدارات", new SchoolListSupplier(activity, schoolCode, "administrations", request.directorate, "", "", ""), new TransferTask(activity, schoolCode, "administrations", 5));
                return;
            case 20:
                // A new administration clears the dependency and the school, then its schools of
                // the stage are read for the dependency list.
                request.administration = pick.optString("orgId");
                request.districtName = "";
                request.school = "";
                activity.administration = pick.optString("orgName");
                activity.administrationId = request.administration;
                activity.dependency = "";
                activity.schoolName = "";
                activity.guardiansJson = null;
                activity.classesArray = null;
                activity.startBackgroundTask("مدارس الإدارة", new SchoolListSupplier(activity, schoolCode, "all", "", request.administration, "", ""), new TransferTask(activity, schoolCode, "all", 5));
                return;
            case 21:
                request.school = pick.optString("bchCode");
                activity.schoolName = pick.optString("bchDesc");
                activity.showTransferRequest(schoolCode);
                return;
            default:
                // The guardian typed on the form becomes the student's relative under the picked
                // relation; the reply comes back through RelativeResultTask.
                try {
                    JSONObject payload = new JSONObject().put("studentCode", request.studentCode).put("relatedToId", pick.optInt("relatedToId"))
                            .put("relatedToName", pick.optString("relatedToName")).put("relativeName", request.guardianName)
                            .put("relativeNationalId", request.guardianId).put("relativeMobile", request.guardianMobile).put("relativeAddress", request.guardianAddress);
                    activity.busy = true;
                    new Thread(new CreateStudentRelativeTask(activity, activity.getCachedSchool(schoolCode), schoolCode, payload, UUID.randomUUID().toString(), code, "سجل ولي الأمر")).start();
                } catch (Exception e) {
                    activity.showErrorDialog(e);
                }
        }
    }
}
