/*
 * Signs in to the ministry site for one school, started by the main activity's
 * startLogin with the school code ("school"), the licensed e-mail ("email") and the account name
 * to pre-fill ("login"). It shows a status bar with a cancel button, a message line and a WebView
 * guarded by LoginWebViewClient, which keeps this attempt's page counters and flags here.
 * completed and cancelled stop late script results (LoginResultCallback) from finishing the
 * login twice; leaving the screen cancels the attempt.
 */
package com.amintech.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.school.ActionClickListener2;
import app.school.CachedBatch;
import app.school.CryptoUtils;
import app.school.LoginResultCallback;
import app.school.LoginWebViewClient;
import app.school.UiFactory;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    public static final String TAG = "LoginActivity";
    public String selectedSchool;
    public String licensedEmail;
    public String expectedLogin;
    public boolean completed;
    public boolean cancelled;
    public boolean firstPageHandled;
    public boolean mfaPromptVisible;
    public boolean loginPageChanged;
    public boolean loopWarningShown;
    public boolean pageActionDone;
    public long pageActionAt;
    public int pageStarts;
    public int loginPageLoads;
    public String firstLoginPage;
    public LinearLayout statusView;
    public TextView statusText;
    public TextView messageView;
    private WebView web;
    // Reads the login response that the ministry page keeps once the user has signed in ("" before).
    private static final String READ_LOGIN = "(function(){try{return localStorage.getItem('loginResponse')||'';}catch(e){return '';}})()";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedSchool = getIntent().getStringExtra("school");
        licensedEmail = getIntent().getStringExtra("email");
        expectedLogin = getIntent().getStringExtra("login");
        LinearLayout root = UiFactory.makeLinearLayout(this, 1);
        statusView = UiFactory.makeLinearLayout(this, 0);
        statusView.setPadding(UiFactory.dpToPx(this, 12), UiFactory.dpToPx(this, 8), UiFactory.dpToPx(this, 12), UiFactory.dpToPx(this, 8));
        statusText = UiFactory.makeTextView(this, "سجّل الدخول بحساب المدرسة على موقع الوزارة.", 12.5f, -15260362, false);
        statusView.addView(statusText, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView cancel = UiFactory.makeTextView(this, "إلغاء", 13.0f, -15243857, true);
        cancel.setOnClickListener(new ActionClickListener2(this, 2));
        statusView.addView(cancel);
        root.addView(statusView);
        messageView = UiFactory.makeTextView(this, "", 12.0f, -4776932, false);
        root.addView(messageView);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new LoginWebViewClient(this));
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(root);
        web.loadUrl("https://student.emis.gov.eg/");
    }

    @Override
    protected void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // Runs once per attempt, on its first finished page.
    // The attempt's session is the school's stored one, else one for the licensed school and stage.
    public void onFirstPageFinished() {
        CachedBatch session = CryptoUtils.loadSession(this, selectedSchool);
        if (session == null) session = new CachedBatch(selectedSchool, selectedSchool, getIntent().getStringExtra("stage"), "");
        web.evaluateJavascript(READ_LOGIN, new LoginResultCallback(this, session, 0));
    }

    // Goes on with a session that holds no login response yet.
    // Reads again in two seconds, while the user is still signing in.
    public void continueLogin(CachedBatch session) {
        web.postDelayed(() -> {
            if (!completed && !cancelled) web.evaluateJavascript(READ_LOGIN, new LoginResultCallback(this, session, 0));
        }, 2000L);
    }

    // Hands the session and its login response or school data back to the main activity; the
    // message, when not null, tells the user what was kept.
    public void finishLogin(CachedBatch session, String message, JSONObject data) {
        completed = true;
        Intent result = new Intent().putExtra("school", session.key).putExtra("message", message);
        if (data != null) result.putExtra("data", data.toString());
        setResult(RESULT_OK, result);
        finish();
    }

    public void onLoginFailed(Exception e) {
        statusView.setVisibility(View.VISIBLE);
        statusText.setText("تسجيل الدخول ما كملش: " + e.getMessage());
    }
}
