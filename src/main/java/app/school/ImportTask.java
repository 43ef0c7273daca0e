/*
 * Handles a document chosen through an Intent, in one of two ways selected by action. Action 0
 * reads the file as an encrypted backup and opens a password dialog for it. Any other action
 * stores a persistent grant for the chosen URI under the activity's current folder key and scope.
 * run() builds views, so it must run where the activity's views may be created. Checked exceptions
 * are rethrown unchanged through sneakyThrow.
 */
package app.school;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.amintech.demo.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImportTask implements ResultCallback {
    public final MainActivity activity;
    public final Intent intent;
    /**
     * 0 selects the backup import, and every other value selects the folder grant branch.
     */
    public final int action;

    public ImportTask(MainActivity activity, Intent intent, int action) {
        this.action = action;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        try {
            switch (this.action) {
                case 0: {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    // Try-with-resources closes the stream before the bytes are used, and a null
                    // stream from the resolver becomes an IOException.
                    try (InputStream input = activity.getContentResolver().openInputStream(intent.getData())) {
                        if (input == null) {
                            throw new IOException("تعذر فتح ملف النسخة المشفرة");
                        }
                        byte[] chunk = new byte[4096];
                        int read;
                        while ((read = input.read(chunk)) != -1) {
                            // Encrypted backups are limited to 64 KiB
                            if (buffer.size() + read > 65536) {
                                // The size check runs before each write, so exactly 65536 bytes
                                // pass: sixteen full 4096-byte reads reach 65536, and one more
                                // byte throws.
                                throw new Exception("حجم النسخة المشفرة أكبر من المسموح");
                            }
                            buffer.write(chunk, 0, read);
                        }
                    }
                    byte[] bytes = buffer.toByteArray();
                    EncryptedBackup backup = new EncryptedBackup(activity, bytes);
                    activity.openDialogs++;
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(8));
                    EditText password = new EditText(activity);
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // Turning off state saving keeps the typed password out of the view's saved
                    // instance state.
                    password.setSaveEnabled(false);
                    password.setHint("كلمة مرور قوية: 12 حرفًا على الأقل، وحروف وأرقام");
                    layout.addView(password, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(54)));
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("استعادة النسخة الاحتياطية المشفرة")
                            .setView(layout).setNegativeButton("إلغاء", null)
                            .setPositiveButton("فتح", null).create();
                    // Both buttons are built with no click listener, and the show listener
                    // receives the dialog, the password field and the backup, so handling of the
                    // entered password happens there.
                    dialog.setOnShowListener(new DialogShowListener(activity, dialog, password, null, backup));
                    dialog.setOnDismissListener(new DialogDismissHandler(activity));
                    dialog.show();
                    return;
                }
                default: {
                    Uri data = intent.getData();
                    String folderKey = activity.folderKey;
                    if (activity.isValidFolderKey(folderKey)) {
                        // Keep only the read/write grant flags
                        int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The mask drops any bits other than read and write from the result intent
                        // before they reach takePersistableUriPermission.
                        activity.getContentResolver().takePersistableUriPermission(data, flags);
                        // commit() writes synchronously, so the refreshFolders() call that follows
                        // sees the new entry; with an invalid key nothing is granted or saved.
                        activity.getPrefs().edit().putString("folder/" + folderKey + "/" + activity.folderScope, data.toString()).commit();
                        activity.refreshFolders();
                    }
                    return;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to the unchecked type parameter lets any Throwable escape without a throws clause,
     * and the RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
