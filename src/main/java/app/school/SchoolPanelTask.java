/*
 * Runs one of two jobs on MainActivity, picked by the mode given to the constructor. Mode 0 adds a
 * row to the activity's root layout with a school spinner and a login button. Any other mode
 * builds an activation request from the collected school data, encrypts it for the issuer and
 * offers it for export as a zip archive. Both paths read and write state held by the activity,
 * such as selectedSchool, licenseJson and the state preferences. Failures inside run() are
 * rethrown unchanged, and the two other public methods forward to the activity to recheck the
 * license or report a clock update.
 */
package app.school;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.amintech.demo.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class SchoolPanelTask implements ResultCallback {
 /**
  * Chooses the branch in run(): 0 builds the school row, and every other value exports the
  * activation request.
  */
 public final int mode;
 public final MainActivity activity;

 @Override
 public void run() {
  try {
      switch (mode) {
          case 0:
            {
                // Builds the school selector row with its login button.
                ArrayList<String> schools = CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools"));
                // Falls back to the first licensed school when the stored selection is not in the
                // list; an empty schools array makes get(0) throw, and run() rethrows that.
                if (!schools.contains(activity.selectedSchool))
                    activity.selectedSchool = schools.get(0);
                Spinner spinner = new Spinner(activity);
                ArrayList<String> labels = new ArrayList<>();
                for (String s : schools) {
                    String name = activity.getSchoolDisplayName(s);
                    // A label is the display name alone when it equals the fixed prefix followed
                    // by the id, otherwise the name and the id joined by a bullet; a non-empty
                    // last-sync label goes on a second line.
                    labels.add(
                            (name.equals("مدرسة " + s) ? name : (name + "  •  " + s)) +
                                    (activity.getLastSyncLabel(s).isEmpty() ? "" : "\n" + activity.getLastSyncLabel(s)));
                }
                // Locking the selection disables only the spinner, not the login button.
                spinner.setEnabled(!activity.selectionLocked);
                // The adapter gets the labels and the raw ids in the same order, so position i
                // pairs label i with school i.
                ArrayAdapter<String> adapter = new SchoolSpinnerAdapter(
                        activity, activity, labels, schools);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // indexOf cannot return -1 here because selectedSchool was forced into the list
                // above.
                spinner.setSelection(schools.indexOf(activity.selectedSchool));
                spinner.setBackground(
                        activity.createRoundedBox(
                                Color.WHITE,
                                Color.rgb(220, 228, 238),
                                12));
                // Developer builds get a compact row, 40dp high with a 2dp top margin and no
                // bottom margin, against 64dp, 9dp and 4dp otherwise.
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        activity.isDeveloperBuild() ? activity.dpToPx(40) : activity.dpToPx(64)
                );
                params.setMargins(activity.dpToPx(10), activity.isDeveloperBuild() ? activity.dpToPx(2) : activity.dpToPx(9), activity.dpToPx(10), activity.dpToPx(activity.isDeveloperBuild() ? 0 : 4));
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);

                Button enrollButton = new Button(activity);
                enrollButton.setText("تسجيل دخول");
                enrollButton.setContentDescription("تسجيل دخول المدرسة المختارة");
                enrollButton.setAllCaps(false);
                enrollButton.setTextSize(13.0f);
                enrollButton.setTextColor(activity.accentColor);
                enrollButton.setTypeface(activity.loadTypeface(true));
                enrollButton.setGravity(Gravity.CENTER);
                enrollButton.setMinWidth(0);
                enrollButton.setMinimumWidth(0);
                enrollButton.setMinHeight(activity.dpToPx(48));
                enrollButton.setPadding(activity.dpToPx(6), activity.dpToPx(6), activity.dpToPx(6), activity.dpToPx(6));

                enrollButton.setBackgroundTintList(null);
                enrollButton.setBackground(
                        activity.createButtonStateDrawable(
                                activity.accentColor,
                                false
                        )
                );
                enrollButton.setElevation(activity.dpToPx(3));
                enrollButton.setTextSize(12.0f);
                enrollButton.setOnClickListener(
                        new ButtonClickListener(
                                activity, 4
                        )
                );

                // Width 0 with weight 1 gives the spinner all the space left beside the fixed
                // 104dp button.
                row.addView(
                        spinner,
                        new LinearLayout.LayoutParams(
                                0,
                                activity.isDeveloperBuild() ? activity.dpToPx(40) : activity.dpToPx(64),
                                1.0f
                        )
                );
                row.addView(
                        enrollButton,
                        new LinearLayout.LayoutParams(
                                activity.dpToPx(104),
                                activity.dpToPx(56)
                        )
                );

                activity.rootLayout.addView(row, params);

                // The listener gets the same ids list as the adapter, so the positions of the two
                // stay aligned.
                spinner.setOnItemSelectedListener(
                        new SchoolSpinnerListener(
                                activity,
                                schools
                        )
                );
             break;
            }
        default:
            {
                    // Builds the encrypted activation request and exports it as a zip file.
                    JSONObject schoolsJson = activity.collectSchoolsJson();

                    // Refuses to build a request unless the activity's public key and a stored
                    // issuer encryption key are both present.
                    if (activity.publicKey == null ||
                            activity.getStatePrefs().getString("issuerEncryption", "").isEmpty())
                        throw new Exception("ربط جهة الإصدار غير صالح في هذه النسخة. لم ينشأ طلب، ارجع للمطور.");

                    // When a license is loaded, the new request must list every currently licensed
                    // school id, so a renewal cannot drop a school; extra schools are allowed.
                    if (activity.licenseJson != null) {
                        if (!LicenseUtils.schoolsOf(schoolsJson).containsAll(CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools")))) {
                            throw new Exception("الطلب الجديد لازم يشمل كل مدارسك المرخصة الحالية");
                        }
                    }

                    // The draft is written synchronously with commit() before any key work, so the
                    // entered school data is kept even if building the request fails below.
                    activity.getStatePrefs().edit().putString("activationDraft", schoolsJson.toString()).commit();

                    // Combines the device key pair, the transport public key, the school data, the
                    // stored license (empty if none) and both encoded public keys; the issuer key
                    // is decoded from preferences and then re-encoded.
                    String request = LicenseUtils.buildActivationRequest(
                            activity.keyPair,
                            MainActivity.getTransportKeyPair().getPublic(),
                            schoolsJson,
                            activity.getStatePrefs().getString("license", ""),
                            CryptoUtils.encodeKey(activity.publicKey),
                            CryptoUtils.encodeKey(CryptoUtils.decodePublicKey(activity.getStatePrefs().getString("issuerEncryption", "")))
                    );
                    // The request text is then sealed with the issuer's public key, together with
                    // the encoded device public key.
                    String activationRequest = CryptoUtils.sealForIssuer(
                            request,
                            CryptoUtils.decodePublicKey(activity.getStatePrefs().getString("issuerEncryption", "")),
                            CryptoUtils.encodeKey(activity.keyPair.getPublic())
                    );

                    // Replaces each character that is not a letter, digit, space, dot, underscore
                    // or hyphen with an underscore, trims, then strips trailing spaces and dots,
                    // e.g. "A/B School. " becomes "A_B School".
                    String schoolName = schoolsJson.getString("name").replaceAll("[^\\p{L}\\p{N} ._-]", "_").trim().replaceAll("[ .]+$", "");
                    // An empty result falls back to a default name, and longer names are cut to 40
                    // characters before the fixed suffix is added.
                    if (schoolName.isEmpty()) schoolName = "مدرسة";
                    if (schoolName.length() > 40) schoolName = schoolName.substring(0, 40);
                    String safe = schoolName + " - طلب تفعيل";
                    byte[] payload = activationRequest.getBytes(StandardCharsets.UTF_8);
                    // The raw payload is capped at 65,536 bytes before zipping and the finished
                    // archive at 131,072 bytes; going over either limit aborts the export with an
                    // IOException.
                    if (payload.length > 65_536) throw new IOException("طلب التفعيل أكبر من المسموح");

                    ByteArrayOutputStream zipOutputStream = new ByteArrayOutputStream();
                    // try-with-resources closes the zip, so the archive is complete before the
                    // buffer size is checked and its bytes are handed to the export dialog.
                    try (ZipOutputStream zip = new ZipOutputStream(zipOutputStream)) {
                        zip.putNextEntry(new ZipEntry(safe + ".amin"));
                        zip.write(payload);
                        zip.closeEntry();
                    }
                    if (zipOutputStream.size() > 131_072) throw new IOException("الملف المضغوط أكبر من المسموح");
                    activity.showExportDialog(
                            zipOutputStream.toByteArray(),
                            safe + ".zip", "application/zip");
                    break;
                }
        }
    } catch (Throwable thrown) {
    // Any failure, checked or not, leaves run() with its original type, because sneakyThrow never
    // returns and this throw is never reached.
    throw sneakyThrow(thrown);
  }

 }

 public void refreshActivity() {
     activity.checkLicenseValidity();
 }

 /**
  * The flag only picks between a success message and a try-again message; the clock view is
  * refreshed in both cases before the toast.
  */
 public void showUpdateToast(boolean sedTimeBool) {
     activity.updateTrustedClockView();
     Toast.makeText(
             activity,
             sedTimeBool ?
                     "تم تحديث وقت التطبيق" : "لم يتم تحديث الوقت. حاول مرة أخرى لاحقًا.",
             Toast.LENGTH_LONG
     ).show();
 }

 public SchoolPanelTask(MainActivity activity, int mode) {
  this.mode = mode;
  this.activity = activity;

 }

 // Rethrows checked exceptions from run() without declaring them.
 private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
     throw (T) thrown;
 }
}
