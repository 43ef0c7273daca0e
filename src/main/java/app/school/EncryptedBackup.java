/*
 * Restores an encrypted backup read by ImportTask 0 once its password is given (the password
 * dialog's confirm, DialogClickListener3 0). The file is {format, salt, iv, data}: data is AES-GCM
 * under a PBKDF2 (HMAC-SHA256) key of the password and salt, and opens to {prefs: {name: {key:
 * text}}} for the app's settings and state preferences; their text entries are written back and
 * the app starts again from them, its licence verified anew. A wrong password or an altered file
 * changes nothing.
 */
package app.school;

import android.content.SharedPreferences;
import android.util.Base64;

import com.amintech.demo.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class EncryptedBackup implements Consumer<char[]> {
    private static final String FORMAT = "school-backup-v1";
    private static final int ITERATIONS = 120000;
    public final MainActivity activity;
    public final byte[] data;

    public EncryptedBackup(MainActivity activity, byte[] data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void accept(char[] password) {
        JSONObject file;
        try {
            file = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (!FORMAT.equals(file.optString("format"))) throw new Exception();
        } catch (Exception e) {
            activity.showMessage("الملف ده مش نسخة احتياطية مشفرة من التطبيق");
            return;
        }
        JSONObject content;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] key = factory.generateSecret(new PBEKeySpec(password, Base64.decode(file.getString("salt"), Base64.NO_WRAP), ITERATIONS, 256)).getEncoded();
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Base64.decode(file.getString("iv"), Base64.NO_WRAP)));
            content = new JSONObject(new String(aes.doFinal(Base64.decode(file.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            activity.showMessage("كلمة المرور غلط أو الملف اتعدّل. مفيش حاجة اتغيرت");
            return;
        }
        JSONObject prefs = content.optJSONObject("prefs");
        int restored = 0;
        restored += restore(prefs == null ? null : prefs.optJSONObject("school-settings-v1"), activity.getPrefs());
        restored += restore(prefs == null ? null : prefs.optJSONObject("school-state-v1"), activity.getStatePrefs());
        activity.activationDraft = null;
        activity.checkAndStart();
        activity.showMessage("اتسترجعت النسخة الاحتياطية: " + restored + " إعداد");
    }

    // Writes the text entries of one preferences file back; the count written.
    private static int restore(JSONObject entries, SharedPreferences prefs) {
        if (entries == null) return 0;
        SharedPreferences.Editor editor = prefs.edit();
        int count = 0;
        for (Iterator<String> keys = entries.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = entries.opt(key);
            if (!(value instanceof String)) continue;
            editor.putString(key, (String) value);
            count++;
        }
        editor.commit();
        return count;
    }
}
