/*
 * Static wrappers around Android view settings for autofill and text autosizing, plus a method
 * returning the bytes of an embedded Base64 constant.
 */
package app.school;

public abstract class ViewHelpers {
  public static void enableWebViewImportantForAutofillNo(android.webkit.WebView wv) {
    // Excludes this WebView from autofill.
    wv.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
  }

  public static void enableAutoSizeTextTypeNone(android.widget.TextView tv) {
    tv.setAutoSizeTextTypeWithDefaults(android.widget.TextView.AUTO_SIZE_TEXT_TYPE_NONE);
  }

  public static void autofillNoExcludeDescendantsInput(android.widget.EditText et) {
    // Excludes the field and all its descendants from autofill.
    et.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
  }

  public static void enableUniformAutoSize(android.widget.TextView tv) {
    // Uniform autosizing from 9 sp to 11 sp in steps of 1 sp.
    tv.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
  }

  public static byte[] createString(java.util.Base64.Decoder decoder) {
    // Decodes the fixed constant with the supplied decoder; Base64.Decoder.decode returns a new
    // array on each call.
    return decoder.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEiFEiZxMIpHlBxYbLfq0eXJYwDQM1mo7/ELMwg6DS7bBMAjA2TPgEmp16uqtrmcj8ZXBpjWgAlqmT8JNSHjdNIQ==");
  }
}
