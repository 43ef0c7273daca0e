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
            String str = this.studentCode;
            String str2 = this.schoolCode;
            MainActivity mainActivity = this.activity;
            switch (this.kind) {
                case 1:
                    String[] strArr = MainActivity.demographicKeys;
                    // Kind 1 returns whatever fetchTransfer yields, with no further checks here.
                    return mainActivity.createReportLoader(str2).fetchTransfer(str2, str);
                default:
                    String[] strArr2 = MainActivity.demographicKeys;
                    SchoolApiClient schoolApiClient = mainActivity.createReportLoader(str2);
                    // request takes no school code, so the session for the school is set up
                    // here first; the later fetchJson calls receive the school code themselves.
                    schoolApiClient.selectSchool(str2);
                    // Only 1 to 18 ASCII digits pass: "123456" does, while null, "12a" or a
                    // 19-digit code throw before any request is made.
                    if (str == null || !str.matches("[0-9]{1,18}")) {
                        throw new Exception("كود طالب غير صالح");
                    }
                    // request is called with 1048576 as its first argument, and the body is
                    // decoded as UTF-8 before parsing; a body that is not a JSON object makes the
                    // JSONObject constructor throw.
                    JSONObject jSONObject = new JSONObject(new String(schoolApiClient.request(1048576, "GET", "/api/Student/GetTransferedStudentByStudentCodeAndSchool?studentCode=" + SchoolApiClient.urlEncode(str), null), StandardCharsets.UTF_8));
                    // The record must carry the same studentCode, compared through String.valueOf
                    // so a numeric JSON value 123 still matches "123"; a missing key makes get()
                    // throw.
                    if (!str.equals(String.valueOf(jSONObject.get("studentCode")))) {
                        throw new Exception("هوية السجل مختلفة عن الكود");
                    }
                    // pause() runs between each of the three sequential requests.
                    SchoolApiClient.pause();
                    Object relatedTo = schoolApiClient.fetchJson(str2, "/api/RelatedTo/GetRelatedToByMapForTransfer?code=1");
                    SchoolApiClient.pause();
                    return new Object[]{jSONObject, relatedTo, schoolApiClient.fetchJson(str2, "/api/Mudria")};
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves get() as the original exception through
            // sneakyThrow rather than a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    @Override // app.school.ResultConsumer
    public void accept(Object obj) {
        String str = this.studentCode;
        String str2 = this.schoolCode;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Index 1 is the success count out of 18, index 2 the card body text and index 3
                // the list of failed items; the whole array is passed on to the save action.
                Object[] objArr = (Object[]) obj;
                String[] strArr = MainActivity.demographicKeys;
                MainActivity mainActivity2 = this.activity;
                String str3 = this.schoolCode;
                mainActivity2.getSchoolDisplayName(str3);
                mainActivity2.showPage("نتيجة تنزيل المجموعة");
                int intValue = ((Integer) objArr[1]).intValue();
                List list = (List) objArr[3];
                // The heading prefix has three cases: 18 is full success, 0 is failure, and
                // anything else is partial, so 12 gives the partial prefix followed by 12 of 18.
                mainActivity2.addCard((intValue == 18 ? "تم التنزيل: " : intValue == 0 ? "فشل التنزيل: " : "تم جزئيًا: ") + "نجح " + intValue + " من 18", (String) objArr[2]);
                // With no failures the button saves everything; otherwise its label names the
                // partial count, and ActionTask kind 6 receives the full array either way.
                mainActivity2.addButton2(list.isEmpty() ? "حفظ ZIP وبيان النتائج" : "احفظ اللي نجح (جزئي: " + intValue + " من 18)", new ActionTask(mainActivity2, str3, objArr, str, 6));
                if (!list.isEmpty()) {
                    mainActivity2.addButton2("أعد تنزيل اللي فشل (" + list.size() + ")", new FailedTransfersTask(mainActivity2, list, str3));
                }
                mainActivity2.addButton2("رجوع للتقارير", new SchoolActionTask3(mainActivity2, str3, 14));
                return;
            case 2:
                byte[] bArr = (byte[]) obj;
                // The selection is checked before the PDF is shown or saved, so a late result for
                // another school is discarded.
                if (!mainActivity.selectedSchool.equals(str2)) {
                    UiHelper.showMessage(mainActivity, "المدرسة اتغيرت، الطباعة اتوقفت");
                    return;
                }
                mainActivity.showTransferRequest(str2);
                // The file name is built from studentCode, so code 123 gives
                // SchoolDesk-transfer-123.pdf.
                mainActivity.handleExportResult(bArr, "SchoolDesk-transfer-" + str + ".pdf", "application/pdf");
                return;
            case 4:
                Object[] objArr2 = (Object[]) obj;
                if (!mainActivity.selectedSchool.equals(str2)) {
                    UiHelper.showMessage(mainActivity, "المدرسة اتغيرت");
                    return;
                }
                try {
                    mainActivity.applicantJson = (JSONObject) objArr2[0];
                    mainActivity.relatedToJson = (JSONArray) objArr2[1];
                    mainActivity.districtsJson = (JSONArray) objArr2[2];
                    TransferRequest transferRequest = mainActivity.dataCache;
                    // A fresh TransferRequest replaces dataCache instead of editing it: only
                    // session, checkedKey, exportStatus and the two error fields carry over, and
                    // the identity fields come from the fetched applicant.
                    TransferRequest transferRequest2 = new TransferRequest();
                    transferRequest2.session = transferRequest.session;
                    transferRequest2.studentCode = String.valueOf(mainActivity.applicantJson.get("studentCode"));
                    // studentName falls back to the requested code when absent; the get() calls
                    // around it throw on a missing key, and that lands in the error dialog.
                    transferRequest2.studentName = mainActivity.applicantJson.optString("studentName", str);
                    transferRequest2.nationalId = String.valueOf(mainActivity.applicantJson.get("nationalId"));
                    transferRequest2.classCode = String.valueOf(mainActivity.applicantJson.get("classCode"));
                    transferRequest2.schoolCode = String.valueOf(mainActivity.applicantJson.get("schoolCode"));
                    transferRequest2.checkedKey = mainActivity.checkedKey;
                    transferRequest2.exportStatus = mainActivity.exportStatus;
                    transferRequest2.lastError = mainActivity.lastError3;
                    transferRequest2.lastError2 = mainActivity.lastError4;
                    mainActivity.dataCache = transferRequest2;
                    mainActivity.classCode = str;
                    // Clears every choice from an earlier transfer so the form redraws from the
                    // new applicant only.
                    mainActivity.schoolName = "";
                    mainActivity.dependency = "";
                    mainActivity.administration = "";
                    mainActivity.activationCode = "";
                    mainActivity.transferConfirmed = false;
                    mainActivity.classesArray = null;
                    mainActivity.guardiansJson = null;
                    mainActivity.administrationsJson = null;
                    mainActivity.showTransferRequest(str2);
                    return;
                } catch (Exception e) {
                    mainActivity.showErrorDialog(e);
                    return;
                }
            default:
                JSONArray jSONArray = (JSONArray) obj;
                if (!mainActivity.selectedSchool.equals(str2)) {
                    UiHelper.showMessage(mainActivity, "المدرسة اتغيرت");
                    return;
                }
                if (str.equals("administrations")) {
                    mainActivity.administrationsJson = jSONArray;
                } else if (str.equals("all")) {
                    mainActivity.guardiansJson = jSONArray;
                    ArrayList arrayList = mainActivity.collectRelations();
                    // Exactly one relation is picked automatically and the flow moves on to
                    // loading schools, returning before the form is redrawn; zero or several
                    // relations leave the choice to the user.
                    if (arrayList.size() == 1) {
                        mainActivity.dataCache.districtName = ((String[]) arrayList.get(0))[0];
                        mainActivity.dependency = ((String[]) arrayList.get(0))[1];
                        mainActivity.startSchoolSync(str2, "schools");
                        return;
                    }
                } else {
                    mainActivity.classesArray = jSONArray;
                    // An empty list shows a toast and still redraws the form.
                    if (jSONArray.length() == 0) {
                        UiHelper.showMessage(mainActivity, "مفيش مدارس للاختيار ده");
                    }
                }
                mainActivity.showTransferRequest(str2);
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
