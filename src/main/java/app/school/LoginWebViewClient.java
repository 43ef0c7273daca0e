/*
 * Guards and instruments the login WebView for LoginActivity. Navigation is limited to HTTPS on
 * the default port. Page starts and finishes log redacted host and path through LoginDiagnostics
 * and update counters and flags on the activity, which it uses to detect login-page loops and page
 * changes. On the Microsoft sign-in page, a script checks for an approval prompt and another
 * pre-fills the expected account name. The activity's onFirstPageFinished runs once, on the first
 * finished page of an attempt that has not completed or been aborted.
 */
package app.school;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amintech.demo.LoginActivity;

import org.json.JSONObject;

public final class LoginWebViewClient extends WebViewClient {
            public LoginWebViewClient(LoginActivity activity) {
                this.activity = activity;
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // A missing port reports -1, so both the implicit and the explicit 443 pass.
                boolean valid = "https".equals(uri.getScheme())
                        && (uri.getPort() == -1 || uri.getPort() == 443)
                        && uri.getHost() != null
                        && !uri.getHost().isEmpty();
                if (!valid) {
                    activity.runOnUiThread(new UiFollowUp(this, 2));
                }
                // Returning true cancels the load, so only invalid URLs are blocked, after
                // UiFollowUp with code 2 is posted to the UI thread.
                return !valid;
            }

            @Override
            public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    Uri u = request.getUrl();
                    if ("studaapi.emis.gov.eg".equalsIgnoreCase(u.getHost()))
                        LoginDiagnostics.logEvent("api", u.getHost() + (u.getPath() == null ? "" : u.getPath()), "");
                } catch (Exception ignored) {
                }
                // Null lets the WebView load normally. This method only logs API host requests.
                return null;
            }

            @Override
            public final void onPageStarted(WebView view, final String url, Bitmap favicon) {
                try { Uri u = Uri.parse(url); LoginDiagnostics.logEvent("nav", u.getHost() + (u.getPath() == null ? "" : u.getPath()), ""); } catch (Exception ignored) {}
                // Per-page action state is reset on every navigation, so actions done on one page
                // don't carry over to the next.
                activity.pageStarts++;
                activity.pageActionDone = false;
                activity.pageActionAt = 0L;
                try {
                    Uri u = Uri.parse(url);
                    if (u.getHost() != null && u.getHost().startsWith("login.")) {
                        String key = u.getHost() + (u.getPath() != null ? u.getPath() : "");
                        // The first login host and path seen becomes the reference. Any later
                        // login page with a different host or path sets loginPageChanged.
                        if (activity.firstLoginPage == null) activity.firstLoginPage = key;
                        else if (!activity.firstLoginPage.equals(key)) activity.loginPageChanged = true;
                    }
                } catch (Throwable ignored) {}
                try {
                    String host = Uri.parse(url).getHost();
                    boolean loginHost = host != null && host.startsWith("login.");
                    boolean portal = host != null && "student.emis.gov.eg".equals(host);
                    // The pre-increment makes the fifth login-page load trigger the warning, which
                    // reports loadsminus one (4) and is shown only once per attempt.
                    if (loginHost && ++activity.loginPageLoads > 4 && !activity.loopWarningShown) {
                        activity.loopWarningShown = true;
                        activity.statusText.setText("صفحة الدخول رجعت " + (activity.loginPageLoads - 1) + " مرات في نفس المحاولة. وقفت الملء والضغط التلقائي عشان ما نعيدش التحقق الأمني. كمّل بنفسك في الصفحة.");
                    }

                    activity.statusView.setVisibility(portal ? View.INVISIBLE : View.VISIBLE);
                } catch (Exception ignored) {
                }
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                // Flushes cookies to storage after each page, so session cookies persist even if
                // the process stops.
                try { CookieManager.getInstance().flush(); } catch (Throwable ignored) { }
                try { Uri u = Uri.parse(url); LoginDiagnostics.logEvent("page", u.getHost() + (u.getPath() == null ? "" : u.getPath()), ""); } catch (Exception ignored) {}
                try {
                    Uri finishedUri = Uri.parse(url);
                    if ("login.microsoftonline.com".equalsIgnoreCase(finishedUri.getHost())) {
                        // The script returns 'm' when the page text mentions an approval or number
                        // prompt and '0' otherwise. Errors also return '0', and the result goes to
                        // JsResultCallback with code 3.
                        view.evaluateJavascript("(function(){try{var t=((document.body&&document.body.innerText)||'').toLowerCase();if(t.indexOf('authenticator')>=0||t.indexOf('الموافقة')>=0||t.indexOf('approve')>=0||t.indexOf('رقم')>=0)return 'm';return '0';}catch(e){return '0'}})()", new JsResultCallback(this, 3));
                    } else {
                        activity.mfaPromptVisible = false;
                    }
                }
                catch (Exception ignored) {}
                // Prefills the expected account name on the Microsoft sign-in page.
                if (ErrorFormatter.isLoginPage(Uri.parse(url))) {
                    // The script runs only in the top frame on the allowed HTTPS hosts, and the
                    // account name is embedded as a quoted JS string literal. It sets the value
                    // through the native input setter and fires input and change events so the
                    // page's own scripts register the value.
                    view.evaluateJavascript("(function(){if(top!==self||location.protocol!=='https:'||(location.port&&location.port!=='443')||['login.microsoftonline.com','login.live.com','login.microsoft.com'].indexOf(location.hostname)<0)return;var expected=" + JSONObject.quote(activity.expectedLogin) + ";var e=document.querySelector('#i0116,input[name=loginfmt]');if(e&&expected){if(e.value!==expected){Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set.call(e,expected);try{e.dispatchEvent(new InputEvent('input',{bubbles:true,inputType:'insertText',data:expected}))}catch(x){e.dispatchEvent(new Event('input',{bubbles:true}))}e.dispatchEvent(new Event('change',{bubbles:true}));}e.autocomplete='off';e.setAttribute('list','');e.spellcheck=false;}})()", null);
                }
                // firstPageHandled makes onFirstPageFinished run at most once until the activity
                // clears it.
                if (!activity.completed && !activity.cancelled && !activity.firstPageHandled) {
                    activity.firstPageHandled = true;
                    activity.onFirstPageFinished();
                }
            }

            @Override
            public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors always cancel the load, and the user is told the login will
                // not continue.
                handler.cancel();
                activity.statusText.setText("شهادة الموقع مش موثوقة. مش هنكمّل تسجيل الدخول.");
            }

            @Override
            public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                try {
                    // Subresource failures are ignored. Only main-frame errors are logged, with
                    // the error code and the host and path.
                    if (request == null || !request.isForMainFrame()) return;
                    String raw = String.valueOf(request.getUrl());
                    String place;
                    try {
                        Uri u = Uri.parse(raw);
                        String host = u.getHost();
                        place = host == null ? "" : host + (u.getPath() == null ? "" : u.getPath());
                    } catch (Throwable ignored) {
                        place = "";
                    }
                    LoginDiagnostics.logEvent("web-error", error.getErrorCode() + " " + place, "");
                } catch (Exception ignored) {
                }
            }

            public final LoginActivity activity;
        }
