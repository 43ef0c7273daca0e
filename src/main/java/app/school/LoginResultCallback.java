/*
 * Receives a JSON-encoded string from a WebView ValueCallback and then either finishes or fails a
 * login on LoginActivity. Mode 0 builds a CachedBatch from a returned login response and checks it
 * against the session's school. When nothing usable comes back, it falls back to the response
 * already stored in the session. Other modes read school data and finish the login with it, or
 * with a notice that the earlier data was kept. Both modes do nothing once the activity is
 * completed or cancelled, so a late callback cannot finish a login twice.
 */
package app.school;

import android.webkit.ValueCallback;

import com.amintech.demo.LoginActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

// callbacks
public final class LoginResultCallback implements ValueCallback {
    public final int mode;
    public final LoginActivity activity;
    public final CachedBatch session;

    public LoginResultCallback(LoginActivity activity, CachedBatch session, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.session = session;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // The value is a JSON literal. nextValue turns a quoted string into its contents, and that
        // content is then parsed again with new JSONObject.
        String json = (String) value;
        switch (mode) {
            case 0: {
                if (!activity.completed && !activity.cancelled) {
                    Exception e;
                    // The labeled block lets a parse error break out with e set, skipping the
                    // session checks, so every failure ends at the single onLoginFailed call.
                    l1: {
                        Object parsed;
                        boolean isString;
                        try {
                            parsed = new JSONTokener(json).nextValue();
                            // The literal "ambiguous" marks conflicting saved responses and always
                            // fails the login.
                            if ("ambiguous".equals(parsed)) {
                                throw new Exception("ردود الدخول المحفوظة متعارضة. لم تُعتمد ديباجة أو جلسة جديدة");
                            }
                            isString = parsed instanceof String;
                        } catch (Exception e1) {
                            e = e1;
                            break l1;
                        }
                        try {
                            JSONObject cachedJson;
                            // A non-empty string is treated as a fresh response; an empty string
                            // or any non-string value, such as JSON null, falls back to the
                            // session's stored response.
                            if (isString && !((String) parsed).isEmpty()) {
                                CachedBatch fresh = JsonUtils.parseCachedBatch(new JSONObject((String) parsed), activity.selectedSchool, session.key, activity.licensedEmail);
                                // The fresh batch must have the same schoolCode and stageCode as
                                // the session, otherwise the login fails.
                                if (!session.schoolCode.equals(fresh.schoolCode) || !session.stageCode.equals(fresh.stageCode)) {
                                    throw new Exception("بيانات المدرسة المختارة تختلف عن جلسة الوزارة. لم تُعتمد الجلسة");
                                }
                                cachedJson = fresh.cachedJson;
                            } else {
                                JSONObject stored = session.cachedJson;
                                if (stored == null) {
                                    // With no stored response, login continues through
                                    // continueLogin instead of finishing here.
                                    activity.continueLogin(session);
                                    return;
                                }
                                // The stored response is used only if its loginEmail matches the
                                // licensed email according to JsonUtils.emailMatches.
                                if (!JsonUtils.emailMatches(activity.licensedEmail, stored.optString("loginEmail"))) {
                                    throw new Exception("بريد رد الدخول لا يطابق البريد المرخص");
                                }
                                cachedJson = session.cachedJson;
                            }
                            // The fresh or stored response is passed along with a null message, so
                            // success carries no notice.
                            activity.finishLogin(session, null, cachedJson);
                            return;
                        } catch (Exception e1) {
                            e = e1;
                        }
                    }
                    activity.onLoginFailed(e);
                    return;
                }
                return;
            }
            default: {
                if (!activity.completed && !activity.cancelled) {
                    String cachedMessage = null;
                    JSONObject school = null;
                    boolean ambiguous = false;
                    try {
                        Object parsed = new JSONTokener(json).nextValue();
                        ambiguous = "ambiguous".equals(parsed);
                        if (parsed instanceof String && !((String) parsed).isEmpty() && !ambiguous) {
                            JSONObject json1 = new JSONObject((String) parsed);
                            school = JsonUtils.parseSchoolData(activity.selectedSchool, json1);
                        }
                    } catch (Exception e1) {
                        // Parse errors are not fatal in this mode: school becomes null and the
                        // login still finishes, with a notice.
                        school = null;
                    }
                    // In this mode, only the "ambiguous" literal fails the login.
                    if (ambiguous) {
                        activity.onLoginFailed(new Exception("بطاقات المدرسة متعارضة. لم تُعتمد جلسة جديدة"));
                        return;
                    }
                    if (school == null) {
                        cachedMessage = "لم تتوفر بيانات المدرسة كاملة. احتُفظ بالديباجة السابقة";
                    }
                    // cachedMessage is non-null only when no school data could be read.
                    activity.finishLogin(this.session, cachedMessage, school);
                    return;
                }
                return;
            }
        }
    }
}
