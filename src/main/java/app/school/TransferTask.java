/*
 * Runs one step of a student-transfer or report flow in two halves, with kind choosing the branch
 * in each: get() does the network work and accept() applies a result to the MainActivity screen.
 * Both halves read the same four final fields set by the constructor. The default branch of get()
 * returns a three-element array of the same shape that case 4 of accept() unpacks. Every accept()
 * branch except case 0 first checks that the activity's selected school still equals schoolCode,
 * so a result that arrives after the user switched schools is dropped with a toast instead of
 * overwriting the new school's state.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransferTask implements ResultConsumer, CallableTask {
    /**
     * Selects the branch in both halves: get() handles 1 and a default, while accept() handles 0,
     * 2, 4 and a default.
     */
    public final int kind;
    public final MainActivity activity;
    public final String schoolCode;
    /**
     * Holds a student code for most kinds, but in the default accept() branch it acts as a
     * selector, where "administrations", "all" or anything else picks which list the result fills.
     */
    public final String studentCode;

    @Override
    public Object get() {
        try {
            switch (this.kind) {
                case 1:
                    // Kind 1 returns whatever fetchTransfer yields, with no further checks here.
                    return activity.createApiClient(schoolCode).fetchTransfer(schoolCode, studentCode);
                default:
                    SchoolApiClient schoolApiClient = activity.createApiClient(schoolCode);
                    // request takes no school code, so the session for the school is set up
                    // here first; the later fetchJson calls receive the school code themselves.
                    schoolApiClient.selectSchool(schoolCode);
                    // Only 1 to 18 ASCII digits pass: "123456" does, while null, "12a" or a
                    // 19-digit code throw before any request is made.
                    if (studentCode == null || !studentCode.matches("[0-9]{1,18}")) {
                        throw new Exception("كود طالب غير صالح");
                    }
                    // request is called with 1048576 as its first argument, and the body is
                    // decoded as UTF-8 before parsing; a body that is not a JSON object makes the
                    // JSONObject constructor throw.
                    JSONObject applicant = new JSONObject(new String(schoolApiClient.request(1048576, "GET", "/api/Student/GetTransferedStudentByStudentCodeAndSchool?studentCode=" + SchoolApiClient.urlEncode(studentCode), null), StandardCharsets.UTF_8));
                    // The record must carry the same studentCode, compared through String.valueOf
                    // so a numeric JSON value 123 still matches "123"; a missing key makes get()
                    // throw.
                    if (!studentCode.equals(String.valueOf(applicant.get("studentCode")))) {
                        throw new Exception("هوية السجل مختلفة عن الكود");
                    }
                    // pause() runs between each of the three sequential requests.
                    SchoolApiClient.pause();
                    Object relatedTo = schoolApiClient.fetchJson(schoolCode, "/api/RelatedTo/GetRelatedToByMapForTransfer?code=1");
                    SchoolApiClient.pause();
                    return new Object[]{applicant, relatedTo, schoolApiClient.fetchJson(schoolCode, "/api/Mudria")};
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves get() as the original exception through
            // sneakyThrow rather than a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    @Override // app.school.ResultConsumer
    public void accept(Object result) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Index 1 is the success count out of 18, index 2 the card body text and index 3
                // the list of failed items; the whole array is passed on to the save action.
                Object[] summary = (Object[]) result;
                mainActivity.getSchoolDisplayName(schoolCode);
                mainActivity.showPage("نتيجة تنزيل المجموعة");
                int successCount = ((Integer) summary[1]).intValue();
                List failures = (List) summary[3];
                // The heading prefix has three cases: 18 is full success, 0 is failure, and
                // anything else is partial, so 12 gives the partial prefix followed by 12 of 18.
                mainActivity.addCard((successCount == 18 ? "تم التنزيل: " : successCount == 0 ? "فشل التنزيل: " : "تم جزئيًا: ") + "نجح " + successCount + " من 18", (String) summary[2]);
                // With no failures the button saves everything; otherwise its label names the
                // partial count, and ActionTask kind 6 receives the full array either way.
                mainActivity.addButton2(failures.isEmpty() ? "حفظ ZIP وبيان النتائج" : "احفظ اللي نجح (جزئي: " + successCount + " من 18)", new ActionTask(mainActivity, schoolCode, summary, studentCode, 6));
                if (!failures.isEmpty()) {
                    mainActivity.addButton2("أعد تنزيل اللي فشل (" + failures.size() + ")", new FailedTransfersTask(mainActivity, failures, schoolCode));
                }
                mainActivity.addButton2("رجوع للتقارير", new SchoolActionTask3(mainActivity, schoolCode, 14));
                return;
            case 2:
                byte[] pdf = (byte[]) result;
                // The selection is checked before the PDF is shown or saved, so a late result for
                // another school is discarded.
                if (!mainActivity.selectedSchool.equals(schoolCode)) {
                    UiHelper.showMessage(mainActivity, "المدرسة اتغيرت، الطباعة اتوقفت");
                    return;
                }
                mainActivity.showTransferRequest(schoolCode);
                // The file name is built from studentCode, so code 123 gives
                // SchoolDesk-transfer-123.pdf.
                mainActivity.handleExportResult(pdf, "SchoolDesk-transfer-" + studentCode + ".pdf", "application/pdf");
                return;
            case 4:
                Object[] fetched = (Object[]) result;
                if (!mainActivity.selectedSchool.equals(schoolCode)) {
                    UiHelper.showMessage(mainActivity, "المدرسة اتغيرت");
                    return;
                }
                try {
                    mainActivity.applicantJson = (JSONObject) fetched[0];
                    mainActivity.relatedToJson = (JSONArray) fetched[1];
                    mainActivity.districtsJson = (JSONArray) fetched[2];
                    TransferRequest transferRequest = mainActivity.transferForm;
                    // A fresh TransferRequest replaces transferForm instead of editing it: only
                    // session, checkedKey, exportStatus and the two error fields carry over, and
                    // the identity fields come from the fetched applicant.
                    TransferRequest transferRequest2 = new TransferRequest();
                    transferRequest2.session = transferRequest.session;
                    transferRequest2.studentCode = String.valueOf(mainActivity.applicantJson.get("studentCode"));
                    // studentName falls back to the requested code when absent; the get() calls
                    // around it throw on a missing key, and that lands in the error dialog.
                    transferRequest2.studentName = mainActivity.applicantJson.optString("studentName", studentCode);
                    transferRequest2.nationalId = String.valueOf(mainActivity.applicantJson.get("nationalId"));
                    transferRequest2.classCode = String.valueOf(mainActivity.applicantJson.get("classCode"));
                    transferRequest2.schoolCode = String.valueOf(mainActivity.applicantJson.get("schoolCode"));
                    transferRequest2.checkedKey = mainActivity.checkedKey;
                    transferRequest2.exportStatus = mainActivity.exportStatus;
                    transferRequest2.lastError = mainActivity.lastError3;
                    transferRequest2.lastError2 = mainActivity.lastError4;
                    mainActivity.transferForm = transferRequest2;
                    mainActivity.classCode = studentCode;
                    // Clears every choice from an earlier transfer so the form redraws from the
                    // new applicant only.
                    mainActivity.schoolName = "";
                    mainActivity.dependency = "";
                    mainActivity.administration = "";
                    mainActivity.administrationId = "";
                    mainActivity.transferConfirmed = false;
                    mainActivity.classesArray = null;
                    mainActivity.guardiansJson = null;
                    mainActivity.administrationsJson = null;
                    mainActivity.showTransferRequest(schoolCode);
                    return;
                } catch (Exception e) {
                    mainActivity.showErrorDialog(e);
                    return;
                }
            default:
                JSONArray choices = (JSONArray) result;
                if (!mainActivity.selectedSchool.equals(schoolCode)) {
                    UiHelper.showMessage(mainActivity, "المدرسة اتغيرت");
                    return;
                }
                if (studentCode.equals("administrations")) {
                    mainActivity.administrationsJson = choices;
                } else if (studentCode.equals("all")) {
                    mainActivity.guardiansJson = choices;
                    ArrayList relations = mainActivity.collectRelations();
                    // Exactly one relation is picked automatically and the flow moves on to
                    // loading schools, returning before the form is redrawn; zero or several
                    // relations leave the choice to the user.
                    if (relations.size() == 1) {
                        mainActivity.transferForm.districtName = ((String[]) relations.get(0))[0];
                        mainActivity.dependency = ((String[]) relations.get(0))[1];
                        mainActivity.startSchoolSync(schoolCode, "schools");
                        return;
                    }
                } else {
                    mainActivity.classesArray = choices;
                    // An empty list shows a toast and still redraws the form.
                    if (choices.length() == 0) {
                        UiHelper.showMessage(mainActivity, "مفيش مدارس للاختيار ده");
                    }
                }
                mainActivity.showTransferRequest(schoolCode);
                return;
        }
    }

    public TransferTask(MainActivity mainActivity, String str, String str2, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.schoolCode = str;
        this.studentCode = str2;
    }

    // Rethrows checked exceptions that get() cannot declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
