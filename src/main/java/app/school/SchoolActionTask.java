/*
 * Runs one of four school actions, picked by kind, on the text in inputField. It can store the
 * school account password encrypted in preferences, search for one student after an optional
 * signed licence round trip, queue a batch search over a list of numbers, or read a student's
 * unified email through the cached session. Each failed check throws an exception that carries the
 * message for the user. run rethrows any Throwable unchanged through sneakyThrow, so callers get
 * the original exception even though run declares none.
 */
package app.school;

import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import com.amintech.demo.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONObject;

public final class SchoolActionTask implements app.school.ResultCallback, Runnable {
  /**
   * Selects the branch in run: 0 saves the password, 1 searches for one student, 2 runs a batch
   * search, and any other value does the unified-email lookup.
   */
  public final int kind;
  public final MainActivity activity;
  public final EditText inputField;
  public final String schoolId;

    @Override
    public void run() {
      try {
      switch (kind) {
      case 0:
      {
        // كلمة مرور المدرسة بتتشفر وتتحفظ على الجهاز
        String email = activity.getSchoolEmail(schoolId);
        // The email comes from the licence data and is stored with the typed password in one JSON
        // payload, so the save is refused without it.
        if (email.isEmpty()) throw new Exception("بريد المدرسة غير موجود في الترخيص. حدّث بيانات الترخيص أولًا");
        String password = inputField.getText().toString();
        if (password.isEmpty()) throw new Exception("اكتب كلمة مرور الحساب المدرسي الأول");
        CryptoUtils.saveEmail(schoolId, email);
        if (!(schoolId.matches("[0-9]{1,12}") && email.length() <= 254 && email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+") && !password.isEmpty() && password.length() <= 512)) {
          throw new Exception("راجع البريد وكلمة المرور داخل إعدادات المدرسة");
        }
        String payload = new JSONObject().put("email", email).put("password", password).toString();
        SharedPreferences.Editor e = LicenseUtils.getPrefs(activity).edit();
        // init is given no IV, so GCM generates a new one on each save; it must be read with getIV
        // and stored next to the ciphertext, or the data cannot be decrypted.
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, AppUtils.credentialKey());
        // The school id is bound in as associated data, so a blob copied under another school's
        // key fails authentication when it is decrypted.
        aes.updateAAD(("ExampleSoft-credentials-v1/" + schoolId).getBytes(StandardCharsets.UTF_8));
        // Stored under the school id as JSON {iv, data}, both Base64 with NO_WRAP. commit writes
        // synchronously and returns false on failure, which aborts before the field is cleared.
        if (!e.putString(schoolId, new JSONObject()
            .put("iv", Base64.encodeToString(aes.getIV(), Base64.NO_WRAP))
            .put("data", Base64.encodeToString(aes.doFinal(payload.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
            .toString()).commit()) {
          throw new Exception("تعذر حفظ الإعدادات على الجهاز");
        }
        // The field is cleared only after a successful commit, so the typed password stays on
        // screen if saving failed.
        inputField.setText("");
        // The autofill flag is committed before refreshAutofill runs, so the refresh sees it
        // enabled.
        activity.getStatePrefs().edit().putBoolean("autofill/" + schoolId, true).commit();
        AppUtils.refreshAutofill(activity, schoolId);
        Toast.makeText(activity, "اتحفظت كلمة مرور المدرسة مشفرة", Toast.LENGTH_SHORT).show();
        return;
      }
      case 1:
      {
        // البحث: الأرقام بتتوحّد قبل ما تتبعت
        String file = CryptoUtils.normalizeDigits(inputField.getText().toString());
        inputField.setText(file);
        // The licence check runs only when isPlanAllowed is true. It posts the public key,
        // receives a nonce, then signs the request and posts it to /v1/use.
        if (activity.isPlanAllowed(schoolId)) {
          final String licenseBlocked = "نسخة تجريبية — أكّد الاشتراك مع المطور";
          java.security.KeyPair keys = activity.keyPair;
          // Starts as the blocking message and becomes null only when every step succeeds; any
          // exception on the way leaves it set, and the message is shown instead of searching.
          String licenseProof = licenseBlocked;
          try {
            if (keys == null || schoolId == null || !schoolId.matches("[0-9]{1,12}")) throw new Exception(licenseBlocked);
            JSONObject challengeResult = CryptoUtils.postJson("/v1/challenge",
                new JSONObject().put("publicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
            if (challengeResult == null || challengeResult.optInt("status", 0) != 200) throw new Exception(licenseBlocked);
            String nonce = new JSONObject(challengeResult.optString("body", "{}")).optString("nonce", "");
            if (nonce.isEmpty()) throw new Exception(licenseBlocked);
            // A fresh random id for each search, so no two signed messages are the same.
            String requestId = UUID.randomUUID().toString();
            String featureBody = new JSONObject().put("school", schoolId).put("feature", "national_search").toString();
            // The signed text joins a fixed tag, the nonce, the action, the request id and the
            // digest of featureBody with newlines; the same nonce, requestId and body are sent
            // next to the signature.
            String message = "EXAMPLESOFT-DIRECT-1\n" + nonce + "\nuse\n" + requestId + "\n" + LicenseUtils.digestOf(featureBody);
            JSONObject featureResult = CryptoUtils.postJson("/v1/use", new JSONObject().put("nonce", nonce).put("action", "use")
                .put("requestId", requestId).put("body", featureBody).put("signature", CryptoUtils.sign(message, keys.getPrivate())));
            if (featureResult == null || featureResult.optInt("status", 0) != 200) throw new Exception(licenseBlocked);
            licenseProof = null;
          } catch (Throwable ignored) { /* أي فشل في التحقق يسيب رسالة النسخة التجريبية */ }
          if (licenseProof != null) {
            UiHelper.showMessage(activity, licenseProof);
            return;
          }
        }
        // A false result ends the action with no message from this method.
        if (!activity.checkSchoolAccess(schoolId)) return;
        CachedBatch cached = activity.getCachedSchool(schoolId);
        // A one-element array serves as a mutable holder: ExportTask and TransferPdfLoader get the same
        // array, so what one writes the other can read.
        final String[] found = { "" }; // مشترك بين مهمة البحث والمهمة التانية
        activity.startBackgroundTask("البحث عن تلميذ",
            new ExportTask(activity, cached, schoolId, file, found),
            new TransferPdfLoader(activity, schoolId, found));
        return;
      }
      case 2:
      {
        // بحث مجمّع لقائمة أرقام
        String text = inputField.getText().toString();
        if (text == null || text.trim().isEmpty()) throw new Exception("اكتب رقمًا واحدًا في كل سطر");
        if (text.length() > 400000) throw new Exception("قائمة الأرقام أطول من الحد");
        // Splits on runs of newlines, commas, semicolons and their Arabic forms; limit -1 keeps
        // empty pieces, which the loop skips. For example, "1\n\n2,3" yields "1", "2", "3".
        String[] lines = text.trim().split("[\r\n,،;؛]+", -1);
        // A LinkedHashSet drops duplicates after normalization and keeps the order in which
        // numbers first appear.
        java.util.Set<String> set = new java.util.LinkedHashSet<>();
        int ln = 0;
        for (String ln0 : lines) {
          // Counts every piece, blanks included, so the index in the error message matches the
          // position in the split.
          ln++;
          if (ln0.trim().isEmpty()) continue;
          try { set.add(CryptoUtils.normalizeDigits(ln0)); } // لازم يكون رقم صحيح
          catch (Exception ex) { throw new Exception("راجع الرقم في السطر أو العنصر " + ln + "، لازم ١٤ رقم من غير مسافات داخلية"); }
          // Checked after each add, so the limit counts distinct numbers: the 20001st distinct one
          // aborts the batch.
          if (set.size() > 20000) throw new Exception("الحد الأقصى 20000 رقم مختلف في الدفعة");
        }
        if (set.isEmpty()) throw new Exception("القائمة مفيهاش أرقام");
        activity.runBatchSearch(schoolId, new ArrayList<>(set));
        return;
      }
      default:
      {
        // الإيميل الموحد للطالب بجلسة الوزارة
        String code = UiHelper.textOf(inputField);
        if (!code.matches("[0-9]{1,18}")) throw new Exception("اكتب كود الطالب أرقام فقط");
        CachedBatch sch = activity.getCachedSchool(schoolId);
        if (sch == null) throw new Exception("سجّل دخول المدرسة الأول");
        // SchoolApiClient is built from the licence's school list and the cached school; selectSchool
        // then sets its session.
        SchoolApiClient rs = new SchoolApiClient(CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools")), sch, new SchoolPanelTask(activity, 3));
        ThreadLocal pinTls = SchoolApiClient.acceptType;
        rs.selectSchool(schoolId);
        CachedBatch session = rs.session;
        // The session's key must equal this schoolId before any request uses its payload and
        // codes.
        if (!(schoolId.equals(session.key) && code.matches("[0-9]{1,18}"))) throw new Exception("كود طالب أو جلسة غير صالحة");
        // الرد محدود بـ 512KB
        pinTls.set("application/json");
        String text;
        try {
          // The student code is URL-encoded, and the response bytes are decoded as UTF-8 before
          // ResponseFormatter.format.
          text = ResponseFormatter.format(new String(rs.request("GET", "/api/UnifiedEmails/GetStudentEmailInfo?StudentCode=" + SchoolApiClient.urlEncode(code), session.payload, session.schoolCode, session.stageCode, null, 524288), StandardCharsets.UTF_8));
        } finally { pinTls.remove(); }
        activity.showSearchResult(schoolId, "الإيميل الموحد للطالب\nكود الطالب: " + code + "\n" + text, "قراءة فقط من الوزارة");
        return;
      }
      }
      } catch (Throwable thrown) {
        // Rethrows checked and unchecked exceptions alike without wrapping them.
        throw sneakyThrow(thrown);
      }
    }

  public SchoolActionTask(MainActivity activity, EditText inputField, String schoolId, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.inputField = inputField;
    this.schoolId = schoolId;
  }

  /**
   * Fixes kind at 0, so this task always runs the password-save branch.
   */
  public SchoolActionTask(MainActivity activity, String schoolId, EditText inputField) {
    this.kind = 0;
    this.activity = activity;
    this.schoolId = schoolId;
    this.inputField = inputField;
  }

  // بيرمي الاستثناء زي ما هو من غير ما run تعلنه
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original Throwable is thrown as it is; the RuntimeException
    // return type only lets callers write throw.
    throw (T) thrown;
  }

}
