/*
 * Runs one of fifteen actions for MainActivity, chosen by actionId, with two untyped arguments
 * that each case casts to its own types. Some cases only build or restyle views, so they belong on
 * the UI thread. Others call remote endpoints and then post their outcome back through
 * runOnUiThread. Case 4, for example, loads excluded categories and hands its result to case 6 as
 * a new BackgroundTask. Failures in network cases are caught and turned into UI messages or saved
 * state, so run() does not throw them to its caller.
 */
package app.school;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amintech.demo.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The same instance is posted as a Runnable, so the argument types depend entirely on actionId; a
 * mismatched pair fails with ClassCastException only when run.
 */
public final class BackgroundTask implements Runnable {
    public final int actionId;
    public final MainActivity activity;
    /**
     * Its meaning varies by actionId; the KeyPair constructor stores the key pair here and the
     * school id in secondArg.
     */
    public final Object firstArg;
    public final Object secondArg;

    @Override // java.lang.Runnable
    public final void run() {
        // Only case 12 fills this, with the transfer request number; if it stays empty, the
        // unconfirmed message is chosen.
        String result = "";
        Object argument1 = this.firstArg;
        MainActivity activity = this.activity;
        Object argument2 = this.secondArg;

        switch (actionId) {
            case 0: {
                ScrollView scrollView = (ScrollView) argument1;
                LinearLayout tableLayout = (LinearLayout) argument2;
                // Adjusts the spacing of the rows held in the container, using the scroll view
                // that holds it.
                activity.adjustRowSpacing(scrollView, tableLayout);
                return;
            }
            case 1: {
                JSONObject schoolJson = (JSONObject) argument1;
                String schoolId = (String) argument2;
                // The export runs inside runSafely, built from the school id and the school JSON.
                activity.runSafely(new ExportTask6(activity, schoolId, schoolJson));
                return;
            }
            case 2: {
                String selKey = (String) argument1;
                TextView[] viewTypes = (TextView[]) argument2;
                // Reads the stored type for selKey, defaulting to "loc", and highlights the
                // matching box; viewTypes needs at least four entries, lined up with the first
                // four demographicKeys.
                String selectedType = activity.getStatePrefs().getString(selKey, "loc");
                for (int i = 0; i < 4; i++) {
                    boolean isSelected = MainActivity.demographicKeys[i].equals(selectedType);
                    // If the stored type equals demographicKeys[2], only viewTypes[2] gets an
                    // accent border and a fill shaded 0.16 from the accent; the other three get
                    // the light grey box.
                    viewTypes[i].setBackground(activity.createRoundedBox(isSelected ? MainActivity.shadeColor(activity.accentColor, 0.16f) : Color.rgb(244, 248, 252), isSelected ? activity.accentColor : Color.rgb(207, 218, 231), 12));
                }
                return;
            }
            case 3: {
                String schoolId = (String) argument1;
                Exception exception = (Exception) argument2;
                // The busy flag is cleared before the finishing check, so it is reset even when
                // the activity is closing and no page is drawn.
                activity.operationRunning = false;
                if (activity.isFinishing()) {
                    return;
                }
                activity.showPage("نتيجة غير متحققة");
                activity.addButton2("رجوع للمدرسة", new BackToRowsTask(activity, schoolId, 19));
                activity.showErrorDialog(exception);
                return;
            }
            case 4: {
                CachedBatch cacheData = (CachedBatch) argument1;
                String schoolId = (String) argument2;
                JSONArray excludedCats = null;
                Exception err = null;
                try {
                    // Builds a client from the license's school list and the cached batch, selects
                    // the school, and POSTs an empty body to the excluded-types endpoint with
                    // 524288 as the size argument.
                    SchoolApiClient api = new SchoolApiClient(CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools")), cacheData, new SchoolPanelTask(activity, 3));
                    api.selectSchool(schoolId);
                    excludedCats = new JSONArray(new String(api.request(524288, "POST", "/api/ExecludedTypes", ""), StandardCharsets.UTF_8));
                    LicenseUtils.validateCategories(excludedCats);
                    // The list is cached under "excludedCats/" plus the school id only after
                    // validateCategories returns, so a list that fails validation is never stored.
                    activity.getStatePrefs().edit().putString("excludedCats/".concat(schoolId), excludedCats.toString()).apply();
                } catch (Exception ex) {
                    // Network, parse and validation failures are all carried to the UI step
                    // instead of thrown; case 6 checks the error before it uses the list.
                    err = ex;
                }
                // Hands the error first and the list second to case 6 on the UI thread.
                activity.runOnUiThread(new BackgroundTask(activity, err, excludedCats, 6));
                return;
            }
            case 5: {
                String schoolId = (String) argument1;
                StudentRecord student = (StudentRecord) argument2;
                // The student's details name the field that holds the full name; that value is
                // normalized and split on single spaces.
                String idField = student.details.selected;
                String[] parts = JsonUtils.collapseSpaces((String) student.fields.get(idField)).split(" ");
                LinearLayout lnrPopup = new LinearLayout(activity);
                lnrPopup.setOrientation(LinearLayout.VERTICAL);
                lnrPopup.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                lnrPopup.setPadding(activity.dpToPx(14), activity.dpToPx(8), activity.dpToPx(14), activity.dpToPx(8));

                String[] hints = new String[]{"الأول", "الأب", "الجد", "اللقب"};
                EditText[] nameEdits = new EditText[4];
                for (int i = 0; i < 4; i++) {
                    nameEdits[i] = new EditText(activity);
                    nameEdits[i].setSingleLine(true);
                    nameEdits[i].setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    nameEdits[i].setHint(hints[i]);
                    int pIdx = i;
                    // Parts fill the four boxes in order, but with more than four parts only three
                    // are placed directly and the rest are joined into the last box: "a b c d e"
                    // gives a, b, c and "d e"; two parts fill only the first two boxes.
                    if (pIdx < parts.length && (parts.length <= 4 || pIdx < 3)) {
                        nameEdits[i].setText(parts[pIdx]);
                    }
                    if (pIdx == 3 && parts.length > 4) {
                        StringBuilder remainder = new StringBuilder();
                        for (int j = pIdx; j < parts.length; j++) {
                            if (remainder.length() > 0) remainder.append(' ');
                            remainder.append(parts[j]);
                        }
                        nameEdits[i].setText(remainder.toString());
                    }
                    lnrPopup.addView(nameEdits[i]);
                }

                // Confirming passes the edit boxes, student, field key and school id to
                // StudentChoiceListener; the cancel button only closes the dialog.
                new AlertDialog.Builder(activity).setView(lnrPopup)
                        .setPositiveButton("تمام", new StudentChoiceListener(activity, nameEdits, student, idField, schoolId))
                        .setNegativeButton("إلغاء", null).show();
                return;
            }
            case 6: {
                Exception err = (Exception) argument1;
                JSONArray cats = (JSONArray) argument2;
                // The loading flag is cleared before the finishing check, so a later load is not
                // blocked by a closed activity.
                activity.loadingExcludedCategories = false;
                if (activity.isFinishing()) {
                    return;
                }
                // On error, shows a page with the formatted error and a back button; otherwise
                // renders the category list.
                if (err != null) {
                    activity.showPage("الفئات المستثناة");
                    activity.addInfoMessage("قايمة الفئات ماجاتش: " + ErrorFormatter.format(err));
                    activity.addButton2("رجوع", new TaskRunnable(activity, 26));
                    return;
                }
                activity.showCategoryList(cats);
                return;
            }
            case 7: {
                ArrayList items = (ArrayList) argument1;
                ItemCollector filterPane = (ItemCollector) argument2;
                // Runs the export of the collected items with the filter pane inside runSafely.
                activity.runSafely(new ExportTask6(activity, items, filterPane, 2));
                return;
            }
            case 8: {
                String schoolId = (String) argument1;
                ItemCollector textBlock = (ItemCollector) argument2;
                // Starts a batch search for the school with the collector's pending items.
                activity.runBatchSearch(schoolId, textBlock.getPendingItems());
                return;
            }
            case 9: {
                String argStr = (String) argument1;
                Map absences = (Map) argument2;
                // Renders the absence map under the given string.
                activity.renderAbsences(argStr, absences);
                return;
            }
            case 10: {
                String fileName = (String) argument1;
                ByteBufferState state = (ByteBufferState) argument2;
                try {
                    // The zip name is built from fileName; a save failure is shown in an error
                    // dialog, not propagated.
                    activity.saveFile(fileName, state.data, "Sampleworks-class-reports-" + fileName + ".zip", "application/zip");
                } catch (Exception err2) {
                    activity.showErrorDialog(err2);
                }
                return;
            }
            case 11: {
                String fileName = (String) argument1;
                EncodedBlob blob = (EncodedBlob) argument2;
                try {
                    // Same as case 10 but with the pupil-review name prefix and an EncodedBlob as
                    // the data source.
                    activity.saveFile(fileName, blob.data, "Sampleworks-pupil-review-all-" + fileName + ".zip", "application/zip");
                } catch (Exception err2) {
                    activity.showErrorDialog(err2);
                }
                return;
            }
            case 12: {
                String schoolId = (String) argument1;
                TransferRequest request = (TransferRequest) argument2;
                String msg;
                try {
                    SchoolApiClient api = activity.createApiClient(schoolId);
                    // The transfer is encoded first; a null body or one outside 80 to 6000
                    // characters is rejected before any request is sent.
                    String encodedBody = CryptoUtils.encodeTransfer(request);
                    api.selectSchool(schoolId);
                    if (encodedBody == null || encodedBody.length() < 80 || encodedBody.length() > 6000) {
                        throw new Exception("طلب النقل غير صالح");
                    }
                    String respBody = new String(api.request(65536, "POST", "/api/Transfer/RegisterNewTransport", encodedBody), StandardCharsets.UTF_8).trim();
                    // Only a reply of 1 to 18 digits with no leading zero counts as a request
                    // number: "12345" is accepted, "0" and "12a" are not.
                    if (respBody.matches("[1-9][0-9]{0,17}")) {
                        result = respBody;
                    }
                    // Without a numeric id the outcome is reported as unconfirmed instead of
                    // failed, and the user is told to check transfers before sending again.
                    msg = result.isEmpty() ? "النتيجة غير مؤكدة: رد الموقع مش رقم طلب. اتأكد من «النقل» قبل أي إعادة إرسال." : "تم تسجيل الطلب رقم " + result;
                } catch (Exception ex) {
                    msg = "النتيجة غير مؤكدة: " + ex.getMessage() + ". اتأكد من «النقل» قبل أي إعادة إرسال.";
                }
                // Every outcome, including an exception, ends in a message posted through
                // TransferSentTask on the UI thread.
                activity.runOnUiThread(new TransferSentTask(activity, msg, schoolId, 1));
                return;
            }
            case 13: {
                String schoolId = (String) argument1;
                ScoreBuffer scores = (ScoreBuffer) argument2;
                ArrayList uploadEntries = scores.results;
                // Stops silently unless both checks pass; confirmAccess is only called when
                // checkSchoolAccess succeeds.
                if (!activity.checkSchoolAccess(schoolId) || !activity.confirmAccess(schoolId, null)) {
                    return;
                }
                // The upload of the score results runs as a named background task, with a
                // SchoolTaskCallback for the school.
                activity.startBackgroundTask("إعادة اللغات", new ExportTask6(activity, schoolId, uploadEntries, 3), new SchoolTaskCallback(activity, schoolId, 22));
                return;
            }
            case 14: {
                KeyPair kp = (KeyPair) argument1;
                String arg = (String) argument2;
                try {
                    // The first step sends the encoded public key as unwrapped base64 to obtain a
                    // challenge nonce.
                    JSONObject resp = CryptoUtils.postJson("/v1/challenge", new JSONObject().put("publicKey", Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP)));
                    // Only a 200 status continues; the challenge itself is a JSON string held in
                    // the response's body field.
                    if (resp != null && resp.optInt("status", 0) == 200) {
                        JSONObject ch = new JSONObject(resp.getString("body"));
                        String reqBody = new JSONObject().put("school", arg).toString();
                        String rid = UUID.randomUUID().toString();
                        String nonce = ch.getString("nonce");
                        // The signed text is a fixed tag, the nonce, the action, a fresh request
                        // id and the body digest, each on its own line; any change to the order or
                        // separators changes what is signed.
                        String canon = "SAMPLEWORKS-DIRECT-1\n" + nonce + "\nverify\n" + rid + "\n" + LicenseUtils.digestOf(reqBody);
                        JSONObject v = CryptoUtils.postJson("/v1/school", new JSONObject()
                                .put("nonce", nonce).put("action", "verify").put("requestId", rid)
                                .put("body", reqBody).put("signature", CryptoUtils.sign(canon, kp.getPrivate())));
                        // A null reply, an error status not matched below, or any exception leaves
                        // the previously saved license state unchanged, because every failure is
                        // swallowed.
                        if (v != null) {
                            int st = v.optInt("status", 0);
                            JSONObject vb = new JSONObject(v.optString("body", "{}"));
                            // Success saves state ok with the time in epoch seconds and the
                            // reply's expires, used and seats values, which become 0 when absent.
                            if (st == 200) {
                                CryptoUtils.saveLicenseState(activity, arg, new JSONObject().put("state", "ok").put("at", System.currentTimeMillis() / 1000L).put("expires", vb.optLong("expires")).put("used", vb.optInt("used")).put("seats", vb.optInt("seats")));
                            } else if (st == 409 && "school_archived".equals(vb.optString("error"))) {
                                CryptoUtils.saveLicenseState(activity, arg, new JSONObject().put("state", "blocked").put("at", System.currentTimeMillis() / 1000L).put("reason", "مدرسة مؤرشفة، رجّعها من اللوحة."));
                            } else if (st == 403 && "school_inactive".equals(vb.optString("error"))) {
                                CryptoUtils.saveLicenseState(activity, arg, new JSONObject().put("state", "blocked").put("at", System.currentTimeMillis() / 1000L).put("reason", "suspended".equals(vb.optString("state", "")) ? "اشتراك المدرسة موقوف. راجع المطور." : "اشتراك المدرسة انتهى. راجع المطور لتجديده."));
                            } else if (st == 403 && "device_revoked".equals(vb.optString("error"))) {
                                CryptoUtils.saveLicenseState(activity, arg, new JSONObject().put("state", "blocked").put("at", System.currentTimeMillis() / 1000L).put("reason", "الجهاز ده اتفصل من المدرسة. راجع المطور."));
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                // Any actionId not listed above lands here, so the arguments must be a Uri and a
                // school id; this case uploads a receipt file.
                Uri uri = (Uri) argument1;
                String schoolId = (String) argument2;
                try {
                    String fname = CryptoUtils.resolveFileName(activity, uri);
                    String mime;
                    try {
                        String resolverType = activity.getContentResolver().getType(uri);
                        // The MIME type comes from the content resolver, lower-cased; a null
                        // result or a lookup failure falls back to a guess from the file name.
                        mime = resolverType != null ? resolverType.toLowerCase(Locale.ROOT) : "";
                    } catch (Exception mimeEx) {
                        mime = "";
                    }
                    if (mime.isEmpty()) {
                        mime = CryptoUtils.guessMime(fname);
                    }
                    // Only PDFs and image types pass; anything else stops before reading the file.
                    if (!mime.equals("application/pdf") && !mime.startsWith("image/")) {
                        throw new Exception("اختار صورة أو ملف PDF للإيصال");
                    }

                    byte[] fileBytes = CryptoUtils.readImageBytes(activity, uri, mime);
                    // When readImageBytes returns data, the upload is labelled image/jpeg and the
                    // extension becomes .jpg, while names with no dot or only a leading dot keep
                    // their name; otherwise the raw file bytes are read.
                    if (fileBytes != null && fileBytes.length > 0) {
                        mime = "image/jpeg";
                        int dotIdx = fname == null ? -1 : fname.lastIndexOf('.');
                        if (dotIdx > 0) fname = fname.substring(0, dotIdx) + ".jpg";
                    } else {
                        fileBytes = CryptoUtils.readFileBytes(activity, uri);
                    }
                    if (fileBytes.length <= 0) throw new Exception("الملف فاضي، اختار إيصال تاني");

                    // The lowercase hex SHA-256 of the exact bytes being sent goes with their
                    // size, MIME type and name in the signed start request.
                    byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(fileBytes);
                    StringBuilder hexBuilder = new StringBuilder();
                    for (byte b : hashBytes) hexBuilder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                    String sha256 = hexBuilder.toString();

                    KeyPair attestKey = MainActivity.getOrCreateAttestationKey();
                    JSONObject startResp = CryptoUtils.postSigned("receipt-start", attestKey, new JSONObject()
                            .put("school", schoolId).put("size", fileBytes.length).put("mime", mime)
                            .put("filename", fname).put("sha256", sha256));

                    String rid = startResp.optString("id", "");
                    // An empty upload id from the start reply aborts before any chunk is sent.
                    if (rid.isEmpty()) throw new Exception("الخدمة مقدرتش تستقبل الإيصال دلوقتي. جرّب تاني بعد شوية");

                    final int CHUNK_SIZE = 204800;
                    // Ceiling division into 204800-byte chunks: a 500000-byte file gives 3 chunks
                    // of 204800, 204800 and 90400 bytes.
                    int totalChunks = (fileBytes.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
                    for (int chunk = 0; chunk < totalChunks; chunk++) {
                        int chunkStart = chunk * CHUNK_SIZE;
                        byte[] chunkData = Arrays.copyOfRange(fileBytes, chunkStart, chunkStart + Math.min(CHUNK_SIZE, fileBytes.length - chunkStart));
                        String chunkBase64 = Base64.encodeToString(chunkData, Base64.NO_WRAP);
                        CryptoUtils.postSigned("receipt-chunk", attestKey, new JSONObject()
                                .put("id", rid).put("idx", chunk).put("data", chunkBase64));

                        // Integer percent after each chunk: with 3 chunks it reports 33, 66 and
                        // 100.
                        int progress = (chunk + 1) * 100 / totalChunks;
                        Runnable progressTask = new UploadProgressRunnable(activity, progress);
                        activity.runOnUiThread(new BackgroundAction(activity, progressTask, 13));
                    }

                    // The done call is sent only after every chunk has been posted; success and
                    // failure both reach the UI through BackgroundAction with id 13.
                    CryptoUtils.postSigned("receipt-done", attestKey, new JSONObject().put("id", rid));
                    Runnable success = new ActionRunnable2(activity, 1);
                    activity.runOnUiThread(new BackgroundAction(activity, success, 13));
                } catch (Exception err3) {
                    // A null or blank exception message is replaced by a generic retry message.
                    String errMsg = err3.getMessage() == null || err3.getMessage().trim().isEmpty() ? "مقدرناش نرفع الإيصال، جرّب تاني" : err3.getMessage();
                    Runnable error = new ActionRunnable(activity, errMsg, 0);
                    activity.runOnUiThread(new BackgroundAction(activity, error, 13));
                }
                return;
            }
        }
    }

    /**
     * The action id is the last parameter, after the two arguments.
     */
    public BackgroundTask(MainActivity activity, Object argument1, Object argument2, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
        this.firstArg = argument1;
        this.secondArg = argument2;
    }

    /**
     * Builds the case 14 verification task, storing the key pair first and the school id second,
     * the reverse of this constructor's parameter order.
     */
    public BackgroundTask(MainActivity activity, String schoolId, KeyPair keyPair) {
        this.actionId = 14;
        this.firstArg = keyPair;
        this.secondArg = schoolId;
        this.activity = activity;
    }
}
