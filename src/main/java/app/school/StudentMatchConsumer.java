/*
 * Handles picking row w from a match list. It finds the student with the same code in the roster's
 * students array and copies grade, father national id, address and mobile number into the
 * activity's selected fields. After the access and roster checks pass, it starts a background load
 * with two TransferTasks.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudentMatchConsumer implements IntConsumer {
  public final MainActivity activity;
  public final String schoolId;
  public final ArrayList rows;
  public final JSONObject roster;

    @Override
    public void accept(int w) {
      MainActivity me = activity;
      JSONObject data = roster;
      // Each row is a String[] with the student code at index 0.
      String code = ((String[]) rows.get(w))[0];
      String fullName;
      try {
        JSONArray students = data.getJSONArray("students");
        JSONObject found = null;
        // A linear scan that stops at the first student whose code equals the picked one.
        for (int i2 = 0; i2 < students.length(); i2++) if (code.equals(students.getJSONObject(i2).getString("code"))) { found = students.getJSONObject(i2); break; }
        if (found == null) throw new Exception("الطالب مش موجود في مزامنة المدرسة المختارة");
        JSONObject student = StudentJson.details(found);
        fullName = StudentJson.fullName(student);
        me.selectedGrade = StudentJson.gradeOf(student);
        me.selectedFatherNationalId = FieldReader.first(student, "fatherNationalId");
        me.selectedAddress = FieldReader.first(student, "address");
        me.selectedMobileNumber = FieldReader.first(student, "mobileNumber");
      } catch (Exception err) { me.showErrorDialog(err); return; }
      if (!activity.checkSchoolAccess(schoolId) || !activity.checkRoster(schoolId, null)) return;
      // Kind 3 receives the code and kind 4 receives the full name worked out above.
      activity.startBackgroundTask("بيانات التلميذ", new TransferTask(activity, schoolId, code, 3), new TransferTask(activity, schoolId, fullName, 4));
    }

  public StudentMatchConsumer(MainActivity activity, String schoolId, ArrayList rows, JSONObject roster) {
    this.activity = activity;
    this.schoolId = schoolId;
    this.rows = rows;
    this.roster = roster;
  }

}
