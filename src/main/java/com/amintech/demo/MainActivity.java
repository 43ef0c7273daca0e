/*
 * The app's main screen. It installs the crash logger, builds a root column with the screen title
 * and a scrolling content column, asks for the disclaimer consent on first run, loads the stored
 * licence and shows the home page with the four service buttons. It also holds the state and the
 * page-building helpers that the app.school tasks share.
 */
package com.amintech.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.school.ActionTask2;
import app.school.ActionRunnable;
import app.school.ActivityActionTask;
import app.school.AppException;
import app.school.AppUtils;
import app.school.BackgroundWorker;
import app.school.BytesConsumer;
import app.school.CachedBatch;
import app.school.CallableTask;
import app.school.CrashLogger;
import app.school.CryptoUtils;
import app.school.DialogClickListener;
import app.school.DialogClickListener2;
import app.school.DialogTask;
import app.school.ExportTask4;
import app.school.FilterClickListener;
import app.school.InputWatcher;
import app.school.JsonUtils;
import app.school.ListPair;
import app.school.LoadResult;
import app.school.LicenseUtils;
import app.school.LoadRunnable;
import app.school.LoginTask;
import app.school.MainTask;
import app.school.MainActivityTask;
import app.school.MapListPair;
import app.school.NetworkWatcher;
import app.school.PageNavigationTask;
import app.school.PendingRequest;
import app.school.PeriodicTask;
import app.school.PrefetchTask;
import app.school.ProfileSnapshot;
import app.school.RequestHub;
import app.school.ResultCallback;
import app.school.ResultConsumer;
import app.school.SchoolActionTask;
import app.school.SchoolApiClient;
import app.school.SchoolPanelTask;
import app.school.SessionRejecter;
import app.school.SpreadsheetExport;
import app.school.StudentRecord;
import app.school.StudentRecord2;
import app.school.SyncTask2;
import app.school.SyncWorker;
import app.school.TaskRunnable;
import app.school.TaskRunnable2;
import app.school.ToastClickListener;
import app.school.TransferRequest;
import app.school.UiFactory;
import app.school.UpdateInfo2;
import app.school.ValidationResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    // Order keys of the student registers (ExportTask accepts these four) and their tab labels.
    public static final String[] demographicKeys = {"loc", "boys", "girls", "age"};
    public static final String[] genderAndLocArabicLabels = {"حسب المكان", "البنين الأول", "البنات الأول", "حسب السن"};
    // Hidden tables of the first commit: their values go unused or are not decoded here (K1).
    public static final String[] demographicHeaders = {};
    public static final String[] individualsKeys = {};
    public static final String[] stringTable = {};
    public static final String OPTIONS_STR = "";

    public final int accentColor = -15243857;
    public final int textColor = -15260362;
    public final int hintColor = -10982029;
    public LinearLayout rootLayout;
    public LinearLayout contentLayout;
    private TextView titleView;
    private TextView clockView;
    private RequestHub router;
    private final HashMap<String, CachedBatch> sessions = new HashMap<>();
    public TextView statusView;
    public Handler mainHandler;
    public NetworkWatcher networkWatcher;

    // Licence and keys
    public JSONObject licenseJson;
    public boolean licenseInvalid;
    public boolean licenseCheckFailed;
    public boolean licenseCheckRunning;
    public KeyPair keyPair;
    public PublicKey publicKey;
    public JSONObject activationDraft;
    public int activationImportMode;
    public JSONObject configData;
    public JSONObject cacheData;
    public JSONObject accountData;
    public JSONObject pendingRequest;
    public boolean pendingBlocked;
    public String deviceId = "";
    public String offerText = "";

    // School selection and running work
    public String selectedSchool = "";
    public String currentSchool = "";
    public String callbackSchool = "";
    public String pendingSchool = "";
    public String activeUser = "";
    public String statusText = "";
    public int selectedSpinnerPosition;
    public boolean selectionLocked;
    public boolean operationRunning;
    public boolean busy;
    public boolean busy3;
    public boolean loadingExcludedCategories;
    public CachedBatch activeSession;
    public BackgroundWorker loaderTask;
    public int batchSize;
    public int operationId;
    public int openDialogs;
    public int pageIndex;
    public long startTimeMs;
    public Runnable pendingAction;
    public Runnable pendingAction2;
    public Runnable followUpAction;
    public final HashSet<String> activeSchools = new HashSet<>();
    public final HashSet<String> tasks = new HashSet<>();
    public final HashSet<String> pendingRequests = new HashSet<>();
    public final HashMap<String, JSONObject> cachedSyncs = new HashMap<>();

    // Student editor and lists
    public final HashMap<String, String> formValues = new HashMap<>();
    public final ArrayList<String> orderedKeys = new ArrayList<>();
    public final HashSet<String> checkedIds = new HashSet<>();
    public int retryCount2;
    public List<StudentRecord> categoryList;
    public List<String> schoolList = new ArrayList<>();
    public Map resultMap;
    public String folderKey = "";
    public String folderScope = "";

    // Transfer request form
    public TransferRequest dataCache;
    public JSONObject applicantJson;
    public JSONArray districtsJson;
    public JSONArray orgsJson;
    public JSONArray classesArray;
    public JSONArray administrationsJson;
    public JSONArray guardiansJson;
    public JSONArray relatedToJson;
    public String schoolName = "";
    public String administration = "";
    public String activationCode = "";
    public String dependency = "";
    public String classCode = "";
    public String checkedKey = "";
    public String exportStatus = "";
    public String lastError3 = "";
    public String lastError4 = "";
    public String selectedGrade = "";
    public String selectedAddress = "";
    public String selectedFatherNationalId = "";
    public String selectedMobileNumber = "";
    public boolean transferConfirmed;

    // Weekly absences
    public final HashMap<String, MapListPair> absenceBySchool = new HashMap<>();
    public final HashMap<String, Map> absenceData = new HashMap<>();
    public final HashMap<String, String> absenceDays = new HashMap<>();
    public final HashSet<String> absenceFlagged = new HashSet<>();
    public final HashMap<String, String> absenceMessages = new HashMap<>();
    public final HashMap<String, Map> fieldsByKey = new HashMap<>();
    public final HashMap<String, Integer> maxAbsenceDays = new HashMap<>();
    public final LinkedHashMap<String, Object> displayedEntries = new LinkedHashMap<>();
    public final HashSet<String> runningThreads = new HashSet<>();
    public final HashSet<String> selectedCodes = new HashSet<>();
    public ValidationResult currentRoster;
    public ValidationResult pageData;
    public String currentKey = "";
    public String displayedKey = "";
    public int displayedWeek;
    public int displayedBatchSize;
    public boolean displayedEditable;
    public int countV0;
    public int retryCount;

    // Exports
    public byte[] exportBytes;
    public File exportFile;
    public File previousExportFile;
    public String contentType = "";
    public String lastError2 = "";
    public int exportPageIndex;
    public int exportRowCount;
    public int exportSheetCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this, Thread.getDefaultUncaughtExceptionHandler()));
        mainHandler = new Handler(Looper.getMainLooper());
        rootLayout = UiFactory.makeLinearLayout(this, 1);
        rootLayout.setBackgroundColor(-657670);
        titleView = UiFactory.makeTextView(this, getString(R.string.app_name), 20.0f, accentColor, true);
        titleView.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(4));
        rootLayout.addView(titleView);
        clockView = UiFactory.makeTextView(this, "", 11.5f, hintColor, false);
        clockView.setPadding(dpToPx(16), 0, dpToPx(16), dpToPx(6));
        rootLayout.addView(clockView);
        ScrollView scroll = new ScrollView(this);
        contentLayout = UiFactory.makeLinearLayout(this, 1);
        contentLayout.setPadding(dpToPx(14), dpToPx(6), dpToPx(14), dpToPx(14));
        scroll.addView(contentLayout);
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        setContentView(rootLayout);
        mainHandler.post(new PeriodicTask(this, 1));
        // ActivityActionTask 3 records the consent under "disclaimer"; until then the consent page comes first.
        if (getApplicationContext().getSharedPreferences("school-acceptance-v1", 0).contains("disclaimer")) {
            checkAndStart();
        } else {
            showConsentScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 43 is LoginActivity; LoginTask hands its result to handleLoginIntent.
        if (requestCode == 43) {
            if (resultCode == RESULT_OK && data != null) runSafely(new LoginTask(this, resultCode, selectedSchool, data));
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // 44 is the spreadsheet picker (openSpreadsheetPicker): the file is read on a thread.
        if (requestCode == 44) {
            new Thread(new MainActivityTask(this, data.getData(), batchSize, spreadsheetConsumer)).start();
            return;
        }
        // 41 is the licence file picker, 42, 46 and 48 the places an export is saved to.
        if (requestCode == 41 || requestCode == 42 || requestCode == 46 || requestCode == 48) {
            runSafely(new ExportTask4(this, data, requestCode));
        }
    }

    // ---- Start and home (A1, A2)

    public void showConsentScreen() {
        showPage("قبل ما تبدأ");
        addCard("تنبيه مهم",
            "التطبيق ده أداة مساعدة لشغل المدرسة، ومش تابع لوزارة التربية والتعليم. "
            + "اللي بتقراه أو بتبعته بيروح لموقع الوزارة بحسابك انت، وانت المسؤول عن صحة البيانات. "
            + "بالموافقة بتقر إنك قريت التنبيه ده.");
        addButton("موافق، ابدأ", new ActivityActionTask(this, 3));
        addButton2("خروج", new ActivityActionTask(this, 1));
    }

    public void checkAndStart() {
        selectedSchool = getStatePrefs().getString("activeSchool", "");
        loadLicense();
        showMainPage();
    }

    // Reads the stored licence and verifies it again; licenseJson stays null when none is stored
    // or it does not verify.
    public void loadLicense() {
        SharedPreferences sp = isDeveloperBuild()
                ? getSharedPreferences("developer-shared-identity", Context.MODE_PRIVATE)
                : getStatePrefs();
        String stored = sp.getString("license", "");
        licenseJson = null;
        if (stored.isEmpty()) return;
        try {
            if (publicKey == null || keyPair == null) throw new Exception("جهة إصدار هذه النسخة غير متحققة");
            licenseJson = JsonUtils.verifyLicense(stored, publicKey, keyPair.getPublic());
            licenseInvalid = false;
        } catch (Exception e) {
            licenseInvalid = true;
        }
    }

    public void showMainPage() {
        showPage(getString(R.string.app_name));
        String[] labels = {"تحقق وابدأ", "شؤون الطلبة", "الغياب الأسبوعي", "التقارير PDF"};
        for (int mode = 0; mode < labels.length; mode++) {
            // The tap goes to ToastClickListener, which replaces the button's own action.
            TextView button = UiFactory.makeButton(this, labels[mode], mode == 0, null);
            button.setOnClickListener(new ToastClickListener(this, mode));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dpToPx(10);
            contentLayout.addView(button, params);
        }
        // The school panel is a row SchoolPanelTask 0 adds under the title, clock and content;
        // an earlier one goes first.
        while (rootLayout.getChildCount() > 3) rootLayout.removeViewAt(3);
        if (licenseJson != null) runSafely(new SchoolPanelTask(this, 0));
    }

    // The more menu; an empty school (no licence) offers the licence steps only.
    public void showMoreMenu(String school) {
        showPage("المزيد");
        if (!school.isEmpty()) addButton("حسابات المدارس", new ActivityActionTask(this, 16));
        addButton("شاشة الترخيص", new ActivityActionTask(this, 17));
        addButton("طلب تفعيل", new ActivityActionTask(this, 10));
        addButton("استيراد ملف الترخيص", new ActivityActionTask(this, 13));
        addButton("عن التطبيق", new ActivityActionTask(this, 11));
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    // Picks the licence file; ExportTask4 41 reads it once activationImportMode is 2.
    public void openAnyFilePicker() {
        activationImportMode = 2;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        launchIntent(intent, 41);
    }

    // ---- Page building

    public int dpToPx(int dp) {
        return UiFactory.dpToPx(this, dp);
    }

    public int dp(int dp) {
        return dpToPx(dp);
    }

    // Clears the content column and titles the new page.
    public void showPage(String title) {
        contentLayout.removeAllViews();
        setScreenTitle(title);
    }

    public void setScreenTitle(String title) {
        titleView.setText(title);
    }

    public void addCard(String title, String text) {
        contentLayout.addView(UiFactory.makeTitledCard(this, title, text));
    }

    public void addFeatureCard(String title, String text) {
        addCard(title, text);
    }

    public void addInfoCard(String title, String text) {
        addCard(title, text);
    }

    public void addCardAction(String title, String text, Runnable action) {
        LinearLayout card = UiFactory.makeTitledCard(this, title, text);
        card.setClickable(true);
        card.setOnClickListener(v -> action.run());
        contentLayout.addView(card);
    }

    public void addInfoMessage(String text) {
        addTextView(text, 13, hintColor, false);
    }

    public void addTextView(String text, int size, int color, boolean bold) {
        TextView view = UiFactory.makeTextView(this, text, size, color, bold);
        view.setPadding(0, dpToPx(4), 0, dpToPx(4));
        contentLayout.addView(view);
    }

    public void addButton(String label, Runnable action) {
        addButtonView(label, true, action);
    }

    public void addButton2(String label, Runnable action) {
        addButtonView(label, false, action);
    }

    public void addActionButton(String label, Runnable action) {
        addButton2(label, action);
    }

    private void addButtonView(String label, boolean primary, Runnable action) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dpToPx(8);
        contentLayout.addView(UiFactory.makeButton(this, label, primary, action), params);
    }

    public Drawable createRoundedBox(int fillColor, int strokeColor, int radiusDp) {
        return UiFactory.roundedBox(fillColor, strokeColor, dpToPx(radiusDp));
    }

    // A light box bordered in the colour, or (filled) the colour itself; pressed, it darkens a shade.
    public Drawable createButtonStateDrawable(int color, boolean filled) {
        StateListDrawable states = new StateListDrawable();
        int stroke = filled ? 0 : shadeColor(color, 0.28f);
        int pressed = filled ? Color.rgb(Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5) : shadeColor(color, 0.16f);
        states.addState(new int[]{android.R.attr.state_pressed}, createRoundedBox(pressed, stroke, 12));
        states.addState(new int[0], createRoundedBox(filled ? color : Color.WHITE, stroke, 12));
        return states;
    }

    // Blends white towards the colour by the given amount (0 white, 1 the colour).
    public static int shadeColor(int color, float amount) {
        return Color.rgb((int) (255 + (Color.red(color) - 255) * amount),
                (int) (255 + (Color.green(color) - 255) * amount),
                (int) (255 + (Color.blue(color) - 255) * amount));
    }

    // Same as addTextView; a note under a table or a list.
    public void addNote(String text, int size, int color, boolean bold) {
        addTextView(text, size, color, bold);
    }

    // A row of bold column titles over a list.
    public void addHeaderRow(String[] titles) {
        LinearLayout row = UiFactory.makeLinearLayout(this, 0);
        for (String title : titles) {
            row.addView(UiFactory.makeTextView(this, title, 12.0f, textColor, true), new LinearLayout.LayoutParams(0, -2, 1.0f));
        }
        contentLayout.addView(row);
    }

    public Typeface loadTypeface(boolean bold) {
        return UiFactory.loadFont(this, bold);
    }

    // The developer build is the one installed under the developer package (as ExportTask4 and LoadRunnable test).
    public boolean isDeveloperBuild() {
        return getPackageName().equals("com.amintech.fresh.developer");
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("تمام", null).show();
    }

    public void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("تمام", null).show();
    }

    public void showErrorDialog(Exception e) {
        String text = e.getMessage() == null || e.getMessage().isEmpty() ? e.getClass().getSimpleName() : e.getMessage();
        new AlertDialog.Builder(this).setTitle("حصلت مشكلة").setMessage(text).setPositiveButton("تمام", null).show();
    }

    // Runs the step here and shows any failure to the user.
    public void runSafely(ResultCallback task) {
        try {
            task.run();
        } catch (Exception e) {
            showErrorDialog(e);
        }
    }

    public void launchIntent(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            showMessage("مفيش تطبيق على الجهاز يقدر يكمّل الخطوة دي");
        }
    }

    public static String formatDate(long millis) {
        return new SimpleDateFormat("d/M/yyyy", Locale.US).format(new Date(millis));
    }

    // ---- Preferences and saved form state

    public SharedPreferences getPrefs() {
        return getSharedPreferences("school-settings-v1", Context.MODE_PRIVATE);
    }

    public SharedPreferences getStatePrefs() {
        return getSharedPreferences("school-state-v1", Context.MODE_PRIVATE);
    }

    // A selector position kept in the editor's form values ("s1", "s2", ...); 0 when unset.
    public int getStateInt(String key) {
        String value = formValues.get(key);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    // ---- Clock and schools shown on the home page

    // The app's time: the server time last received ("trustedTime" in the state prefs, with the
    // elapsed time and boot count of that moment) plus the time elapsed since, so the device
    // clock does not count; 0 when no server time is known since the device started.
    public long currentTrustedTime() {
        SharedPreferences sp = getStatePrefs();
        long serverTime = sp.getLong("trustedTime", 0L);
        long elapsedAt = sp.getLong("trustedElapsed", 0L);
        long elapsed = SystemClock.elapsedRealtime();
        int boot = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        if (serverTime <= 0L || elapsed < elapsedAt || sp.getInt("trustedBoot", -1) != boot) return 0L;
        return serverTime + (elapsed - elapsedAt);
    }

    public void updateTrustedClockView() {
        long time = currentTrustedTime();
        clockView.setText(time > 0L ? "وقت التطبيق: " + new SimpleDateFormat("d/M/yyyy HH:mm:ss", Locale.US).format(new Date(time)) : "");
    }

    public String getSchoolDisplayName(String school) {
        String meta = getStatePrefs().getString("schoolMetadata/" + school, "");
        try {
            String name = meta.isEmpty() ? "" : new JSONObject(meta).optString("schoolName", "");
            return name.isEmpty() ? "مدرسة " + school : name;
        } catch (Exception e) {
            return "مدرسة " + school;
        }
    }

    public String getLastSyncLabel(String school) {
        long time = getStatePrefs().getLong("lastSuccessfulSync/" + school, 0L);
        return time > 0L ? "آخر مزامنة: " + formatDate(time) : "";
    }

    // The one licence-request router of this screen; its pending state lives as long as the activity.
    public RequestHub getRouter() {
        if (router == null) router = new RequestHub(this);
        return router;
    }

    // Key in the Android key store that signs the app's reports to the maker's server.
    public static KeyPair getOrCreateAttestationKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("attestation")) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder("attestation", KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            return generator.generateKeyPair();
        }
        return new KeyPair(store.getCertificate("attestation").getPublicKey(), (PrivateKey) store.getKey("attestation", null));
    }

    // ---- The school and its ministry session (D1, D2, D4)

    // The licence's school codes; empty without a licence.
    public ArrayList<String> licensedSchools() {
        try {
            return CryptoUtils.toStringList(licenseJson.getJSONArray("schools"));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // The licence's entry for a school in customer.schools ({code, name, email, stage}); empty if none.
    public JSONObject licensedSchool(String school) {
        JSONObject customer = licenseJson == null ? null : licenseJson.optJSONObject("customer");
        JSONArray list = customer == null ? null : customer.optJSONArray("schools");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null && school.equals(entry.optString("code"))) return entry;
        }
        return new JSONObject();
    }

    // A school is open to the services only while the licence lists it.
    public boolean checkSchoolAccess(String school) {
        if (licensedSchools().contains(school)) return true;
        showMessage("المدرسة دي مش ضمن الترخيص");
        return false;
    }

    // The school's page: its sign-in state and last sync, and its sign-in button; it becomes the
    // active school ("activeSchool").
    public void selectSchool(String school) {
        if (!checkSchoolAccess(school)) return;
        selectedSchool = school;
        getStatePrefs().edit().putString("activeSchool", school).apply();
        showPage(getSchoolDisplayName(school));
        String sync = getLastSyncLabel(school);
        addCard("كود المدرسة: " + school, (isLoggedIn(school) ? "متسجل دخول على موقع الوزارة" : "محتاج تسجيل دخول على موقع الوزارة")
                + (sync.isEmpty() ? "" : "\n" + sync));
        addButton("تسجيل دخول الوزارة", new ActionRunnable(this, school, 17));
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    // Back to the active school, else the first licensed one; home without a licence.
    public void loadSelectedSchool() {
        ArrayList<String> schools = licensedSchools();
        if (schools.isEmpty()) {
            showMainPage();
            return;
        }
        String school = getStatePrefs().getString("activeSchool", "");
        selectSchool(schools.contains(school) ? school : schools.get(0));
    }

    // Opens the ministry sign-in for a licensed school with its licensed e-mail (43 comes back to
    // onActivityResult).
    public void startLogin(String school, boolean silent) {
        if (!checkSchoolAccess(school)) return;
        String email = getSchoolEmail(school);
        if (email.isEmpty()) {
            showMessage("بريد المدرسة غير موجود في الترخيص. حدّث بيانات الترخيص أولًا");
            return;
        }
        String login = CryptoUtils.savedEmails.get(school);
        launchIntent(new Intent(this, LoginActivity.class).putExtra("school", school).putExtra("email", email)
                .putExtra("login", login == null ? email : login).putExtra("stage", licensedSchool(school).optString("stage")), 43);
    }

    // Keeps what LoginActivity hands back: a login response becomes the school's session once it
    // reads as this licensed school's; school data alone is kept as the school's header.
    public void handleLoginIntent(Intent intent) {
        String school = intent.getStringExtra("school");
        try {
            if (school == null || !licensedSchools().contains(school)) throw new Exception("المدرسة دي مش ضمن الترخيص");
            String data = intent.getStringExtra("data");
            JSONObject json = data == null ? null : new JSONObject(data);
            if (json != null && json.has("token")) {
                CachedBatch session = JsonUtils.parseCachedBatch(json, school, school, getSchoolEmail(school));
                if (!school.equals(session.schoolCode)) throw new Exception("بيانات المدرسة المختارة تختلف عن جلسة الوزارة. لم تُعتمد الجلسة");
                CryptoUtils.saveSession(this, session);
                sessions.put(school, session);
            } else if (json != null) {
                getStatePrefs().edit().putString("schoolMetadata/" + school, data).apply();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        selectSchool(school);
        String message = intent.getStringExtra("message");
        if (message != null) showMessage(message);
    }

    // The school's stored session, the same object until the next sign-in; null before one.
    public CachedBatch getCachedSchool(String school) {
        if (!sessions.containsKey(school)) sessions.put(school, CryptoUtils.loadSession(this, school));
        return sessions.get(school);
    }

    public boolean isLoggedIn(String school) {
        CachedBatch session = getCachedSchool(school);
        return session != null && session.checksum > System.currentTimeMillis();
    }

    public SchoolApiClient createReportLoader(String school) {
        return new SchoolApiClient(licensedSchools(), getCachedSchool(school), new SchoolPanelTask(this, 3));
    }

    public String getSchoolEmail(String school) {
        return licensedSchool(school).optString("email", "");
    }

    // One card per licensed school: its account e-mail, the password that SchoolActionTask 0 keeps
    // encrypted (filled back once saved), and forgetting the school (ActionRunnable 16).
    public void showSchoolAccounts() {
        showPage("حسابات المدارس");
        for (String school : licensedSchools()) {
            addCard(getSchoolDisplayName(school) + " • " + school, getSchoolEmail(school));
            EditText field = new EditText(this);
            field.setHint("كلمة مرور حساب المدرسة");
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            field.setTag("password/" + school);
            contentLayout.addView(field);
            AppUtils.refreshAutofill(this, school);
            addButton("حفظ كلمة المرور", () -> runSafely(new SchoolActionTask(this, school, field)));
            addButton2("انسى المدرسة", new ActionRunnable(this, school, 16));
        }
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    // ---- Sync and excluded categories (D3, D5)

    // The licence is loaded and has not expired by the app's clock (the device's while none is known).
    public void checkLicenseValidity() {
        long now = currentTrustedTime() > 0L ? currentTrustedTime() : System.currentTimeMillis();
        if (licenseJson == null || LicenseUtils.isExpired(licenseJson, now)) throw new IllegalStateException("الترخيص مش ساري. افتح شاشة الترخيص");
    }

    // A trial licence's schools go through the maker's checks.
    public boolean isPlanAllowed(String school) {
        return licenseJson != null && "trial".equals(licenseJson.optString("plan"));
    }

    // The student-affairs page of a licensed school.
    public void showReportMenu(String school) {
        showPage("شؤون الطلبة • " + getSchoolDisplayName(school));
        String label = getLastSyncLabel(school);
        addInfoMessage(label.isEmpty() ? "لسه مفيش مزامنة للمدرسة دي" : label);
        addButton("مزامنة بيانات الطلبة", new ActionTask2(this, school, 23));
        addButton2("الفئات المستثناة", () -> showCategories(getCachedSchool(school)));
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    // Back to the school's page after a sync that did not finish (ActionTask2 9).
    public void extractSchool(String school) {
        showReportMenu(school);
    }

    public void syncSchool(String school) {
        selectedSchool = school;
        startSync(school);
    }

    public void startSchoolSync(String school, String scope) {
        syncSchool(school);
    }

    // Downloads every student on a background thread: the grades, each grade's list, then each
    // student's record by two SyncWorkers, with the count on the page and a cancel button. A
    // finished sync replaces the local copy (SyncTask2 0); a failed or cancelled one keeps it (1).
    public void startSync(String school) {
        if (!activeSchools.add(school)) return;
        tasks.add(school);
        int requestId = ++batchSize;
        String name = getSchoolDisplayName(school);
        showPage("مزامنة " + name);
        TextView header = UiFactory.makeTextView(this, "بنجيب قايمة الطلبة…", 14.0f, textColor, true);
        contentLayout.addView(header);
        AtomicBoolean cancelled = new AtomicBoolean();
        boolean[] userCancelled = {false};
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        Thread main = new Thread(() -> {
            try {
                SchoolApiClient client = createReportLoader(school);
                client.selectSchool(school);
                JSONObject meta = client.fetchSchoolMetadata(school);
                getStatePrefs().edit().putString("schoolMetadata/" + school, meta.toString()).apply();
                LinkedHashMap<String, String> grades = client.grades(school);
                ArrayList<StudentRecord2> records = new ArrayList<>();
                for (String grade : grades.keySet()) {
                    JSONArray roster = client.fetchRoster(school, grade);
                    for (int i = 0; i < roster.length(); i++) records.add(new StudentRecord2(grade, roster.getJSONObject(i)));
                    if (cancelled.get()) throw new InterruptedException("sync-cancelled");
                }
                JSONObject[] results = new JSONObject[records.size()];
                AtomicInteger next = new AtomicInteger();
                AtomicReference<Exception> firstError = new AtomicReference<>();
                SessionRejecter progress = new SessionRejecter(new LoginTask(requestId, header, this, name));
                ExecutorService pool = Executors.newFixedThreadPool(2);
                List<Future<Object>> running = new ArrayList<>();
                for (int k = 0; k < 2; k++) running.add(pool.submit(new SyncWorker(threads, cancelled, next, records, client, client.session.schoolCode, results, new Object(), new int[1], progress, grades, firstError)));
                for (Future<Object> f : running) try { f.get(); } catch (ExecutionException ignored) {}
                pool.shutdown();
                if (firstError.get() != null) throw firstError.get();
                if (cancelled.get()) throw new InterruptedException("sync-cancelled");
                JSONArray students = new JSONArray();
                for (int i = 0; i < results.length; i++) students.put(results[i].put("roster", records.get(i).json));
                JSONObject copy = new JSONObject().put("school", school).put("displaySchoolName", meta.optString("schoolName", name)).put("syncedAt", System.currentTimeMillis())
                        .put("schoolMetadata", meta).put("grades", new JSONObject(grades)).put("students", students);
                runOnUiThread(new SyncTask2(this, school, copy, new CachedBatch(school, client.session.schoolCode, client.session.stageCode, copy.toString()), requestId));
            } catch (Exception e) {
                runOnUiThread(new SyncTask2(this, school, requestId, new LoadResult(userCancelled[0]), e, 1));
            }
        }, "sync-" + school);
        addButton2("إلغاء المزامنة", () -> {
            userCancelled[0] = true;
            cancelled.set(true);
            SchoolApiClient.stopThread(main);
            for (Thread t : threads) SchoolApiClient.stopThread(t);
        });
        main.start();
    }

    // The synced copy is a file per school; the copy in memory is the latest.
    public void storeBatch(CachedBatch batch, String school) {
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "sync-" + school + ".json"))) {
            out.write(batch.payload.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            showErrorDialog(e);
        }
    }

    // The school's synced copy, or null when it has none.
    public JSONObject loadJsonCached(String school) {
        if (cachedSyncs.containsKey(school)) return cachedSyncs.get(school);
        File file = new File(getFilesDir(), "sync-" + school + ".json");
        try {
            if (file.exists()) cachedSyncs.put(school, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
        }
        return cachedSyncs.get(school);
    }

    // The synced copy that a school's lists and exports read; there must be one.
    public JSONObject loadSchoolData(String school) {
        JSONObject copy = loadJsonCached(school);
        if (copy == null) throw new IllegalStateException("مفيش نسخة محلية للمدرسة دي. اعمل مزامنة بيانات الطلبة الأول");
        return copy;
    }

    // The excluded categories of the session's school (TaskRunnable 14 reads the cached list or
    // fetches it).
    public void showCategories(CachedBatch session) {
        activeSession = session;
        showPage("الفئات المستثناة");
        if (session == null) {
            addInfoMessage("سجّل دخول المدرسة الأول.");
            addButton2("رجوع", () -> showReportMenu(selectedSchool));
            return;
        }
        new TaskRunnable(this, 14).run();
    }

    // One button per category; a tap records it as a pending request (MainTask 1).
    public void showCategoryList(JSONArray categories) {
        showPage("الفئات المستثناة");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            addButton2(category.optString("name"), new MainTask(this, category.optInt("id"), category.optString("name"), 1));
        }
        addButton2("رجوع", () -> showReportMenu(selectedSchool));
    }

    // ---- Later jobs

    public void promptActivation(String title) { throw new UnsupportedOperationException("B1"); }
    public void showActivationForm() { throw new UnsupportedOperationException("B1"); }
    public JSONObject collectSchoolsJson() { throw new UnsupportedOperationException("B1"); }
    public static KeyPair getTransportKeyPair() { throw new UnsupportedOperationException("B1"); }
    public void showExportDialog(byte[] data, String fileName, String mimeType) { throw new UnsupportedOperationException("B1"); }
    public void showLicenseScreen() { throw new UnsupportedOperationException("B3"); }
    public void onLicenseExpired() { throw new UnsupportedOperationException("B3"); }
    public void showPendingRequests() { throw new UnsupportedOperationException("C2"); }
    public void showPendingRequests2() { throw new UnsupportedOperationException("C2"); }

    // Clears a school's upload marks once the check found the site as sent, or the user asks.
    public void clearPending(String id) {
        getStatePrefs().edit().remove("absencePending/" + id).apply();
        pendingRequests.remove(id);
    }

    public void refreshScreen() { throw new UnsupportedOperationException("C1"); }
    public void refreshLicense(boolean notifyUser) { throw new UnsupportedOperationException("C3"); }
    public boolean isCurrentSubscribed(String school) { throw new UnsupportedOperationException("C5"); }
    public boolean checkAccess(String school, Runnable next) { throw new UnsupportedOperationException("C5"); }
    public boolean confirmAccess(String school, Runnable next) { throw new UnsupportedOperationException("C5"); }
    public void startStudentSearch(String school) { throw new UnsupportedOperationException("E1"); }
    public void showNumberSearch(String school) { throw new UnsupportedOperationException("E1"); }
    public void showNationalIdSearch(String school) { throw new UnsupportedOperationException("E1"); }
    public void showSearchResult(String school, String text, String note) { throw new UnsupportedOperationException("E3"); }
    public void requestStudent(String school, String code, String nationalId, String by, Map result) { throw new UnsupportedOperationException("E1"); }
    public void runBatchSearch(String school, ArrayList<String> nationalIds) { throw new UnsupportedOperationException("E2"); }
    public void importNationalIds(String school, ArrayList<String> nationalIds) { throw new UnsupportedOperationException("E2"); }
    public void showGroupSearch(String school) { throw new UnsupportedOperationException("E2"); }
    public void showStudentEditor(String school) { throw new UnsupportedOperationException("E4"); }

    // The weekly-absence area of a school (home's "الغياب الأسبوعي"): it loads the school's weeks
    // and classes, and the week choice follows (LoadRunnable 0); without a session it asks for the
    // sign-in.
    public void loadStudentEditor(String school) {
        if (!checkSchoolAccess(school)) return;
        showPage("الغياب الأسبوعي • " + getSchoolDisplayName(school));
        if (!isLoggedIn(school)) {
            addInfoMessage("سجّل دخول المدرسة على موقع الوزارة الأول.");
            addButton("تسجيل دخول الوزارة", new ActionRunnable(this, school, 17));
            addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
            return;
        }
        addInfoMessage("بنحمّل الأسابيع والفصول من الموقع…");
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
        currentKey = school;
        countV0 = 0;
        displayedEditable = false;
        loadWeekDetails(getCachedSchool(school), school);
        displayedWeek = batchSize;
    }

    public void submitEdits(String school, Map edits) { throw new UnsupportedOperationException("E4"); }
    public void readFormIntoRecord() { throw new UnsupportedOperationException("E4"); }
    public void saveFormToState() { throw new UnsupportedOperationException("E4"); }
    public List loadClassNumbers(String school, String track, JSONObject license) { throw new UnsupportedOperationException("E4"); }
    public boolean checkTransferAllowed(String school, Runnable next) { throw new UnsupportedOperationException("E4"); }
    public JSONObject findStudent(String school, String key) { throw new UnsupportedOperationException("E4"); }
    public void showNameCorrections(String school) { throw new UnsupportedOperationException("E5"); }
    public void showImportedRows(String school, Map rows) { throw new UnsupportedOperationException("E6"); }
    public void showSaveConfirmation(String school, ArrayList items) { throw new UnsupportedOperationException("E6"); }
    public void startBackgroundTask(String title, CallableTask work, ResultConsumer done) { throw new UnsupportedOperationException("E6"); }
    public void savePageState(String school, ArrayList<StudentRecord> students) { throw new UnsupportedOperationException("E6"); }
    public void renderStudentList(String school, ListPair list) { throw new UnsupportedOperationException("E6"); }
    public void chooseLanguage(String school, String field) { throw new UnsupportedOperationException("E7"); }
    public void saveAndLoadAll(String school) { throw new UnsupportedOperationException("E7"); }
    public KeyPair getTransportKeyPair(String school) { throw new UnsupportedOperationException("E7"); }
    public void showOfflineReports(String school) { throw new UnsupportedOperationException("F2"); }
    public JSONObject loadExportRoster(String school) { throw new UnsupportedOperationException("F2"); }
    public JSONObject loadClassRoster(String school) { throw new UnsupportedOperationException("F1"); }
    public void buildTable(List<String> header, int[] widths, List rows, String note, List marks, int textSize) { throw new UnsupportedOperationException("F1"); }
    public void showReports(String school) { throw new UnsupportedOperationException("F3"); }
    public void showStudentCounts(String school) { throw new UnsupportedOperationException("F3"); }
    public void buildRowGroups(ArrayList<List<String>> rows) { throw new UnsupportedOperationException("F3"); }
    public JSONObject buildSchoolExport(String school) { throw new UnsupportedOperationException("F3"); }
    public void showGradeSummary(String school) { throw new UnsupportedOperationException("F5"); }
    public void saveBytes(String subject, String term, int kind, int year, byte[] data) { throw new UnsupportedOperationException("F5"); }
    public void loadExemptionReport(String school) { throw new UnsupportedOperationException("F6"); }
    public Map fetchGrades(CachedBatch session, String school) { throw new UnsupportedOperationException("F7"); }
    public Map fetchClasses(CachedBatch session, String school) { throw new UnsupportedOperationException("F7"); }
    public void showPdfReports(String school) { throw new UnsupportedOperationException("F8"); }
    public void downloadReport(String school, int index) { throw new UnsupportedOperationException("F8"); }
    public void saveDownload(String school, String kind, int index, int year, byte[] data) { throw new UnsupportedOperationException("F8"); }
    public void handleExportResult(byte[] data, String fileName, String mimeType) { throw new UnsupportedOperationException("F9"); }
    public void saveFile(String school, byte[] data, String fileName, String mimeType) { throw new UnsupportedOperationException("F9"); }
    public byte[] readDataFile() { throw new UnsupportedOperationException("F9"); }
    public int writeVerifiedToUri(Uri uri, byte[] data) { throw new UnsupportedOperationException("F9"); }
    public static String saveResultMessage(int result) { throw new UnsupportedOperationException("F9"); }
    public void clearStashedExport() { throw new UnsupportedOperationException("F9"); }
    public void clearShareFiles() { throw new UnsupportedOperationException("F9"); }
    public void shareReport(String school) { throw new UnsupportedOperationException("F9"); }
    public void showTransferRequest(String school) { throw new UnsupportedOperationException("G1"); }
    public void showSearchDialog(String hint, ArrayList names, IntConsumer onPick) { throw new UnsupportedOperationException("G1"); }
    public ArrayList collectRelations() { throw new UnsupportedOperationException("G1"); }
    public boolean checkRoster(String school, Runnable next) { throw new UnsupportedOperationException("G1"); }
    public void storePrintState(String school, Map state) { throw new UnsupportedOperationException("G2"); }

    // ---- Weekly absences (H1-H5)

    // A background result of the weekly absences is current while no later request was started,
    // the activity is open and the school's session is still the one it was read with.
    public boolean isRequestCurrent(String key, CachedBatch batch, long request) {
        return !isFinishing() && request == batchSize && batch == getCachedSchool(key);
    }

    // The attendance page of a week (mode) for the chosen classes (params): one page of count
    // students from index, each with its selection and its typed days (InputWatcher), select all
    // (FilterClickListener), the page size (DialogTask 0), paging and the upload, import and export
    // (PageNavigationTask, DialogTask 1), and the upload checks.
    public void renderAttendancePage(String school, Map params, int mode, ValidationResult selection, int index, int count, boolean refresh) {
        currentSchool = school;
        currentRoster = selection;
        pageData = selection;
        displayedKey = school;
        displayedEntries.clear();
        displayedEntries.putAll(params);
        retryCount = mode;
        displayedBatchSize = batchSize;
        displayedEditable = refresh;
        int total = selection.items.size();
        int pages = Math.max(1, (total + count - 1) / count);
        int page = Math.max(0, Math.min(index, pages - 1));
        showPage("غياب الأسبوع " + mode + " • " + getSchoolDisplayName(school));
        MapListPair loaded = absenceBySchool.get(school);
        boolean allClasses = loaded != null && params.keySet().equals(loaded.map.keySet());
        addInfoMessage((allClasses ? "جميع الصفوف" : String.join("، ", new ArrayList<String>(params.values()))) + " • أقصى أيام غياب: " + maxAbsenceDays.getOrDefault(school + "/" + mode, 7));
        int selected = 0;
        for (PendingRequest entry : selection.items) if (selectedCodes.contains(entry.session.code)) selected++;
        addInfoMessage("التلاميذ: " + total + " • محدد: " + selected + (selection.errors > 0 || selection.warnings > 0 ? " • قراءة النطاق غير مكتملة" : ""));
        String message = absenceMessages.get(school);
        if (message != null) addInfoMessage(message);
        TextView selectAll = UiFactory.makeButton(this, "تحديد الكل", false, null);
        selectAll.setOnClickListener(new FilterClickListener(this, school, params, mode, selection, page, count, refresh));
        contentLayout.addView(selectAll);
        addButton2("عدد التلاميذ في الصفحة: " + count, new DialogTask(this, school, params, mode, selection, refresh, 0));
        for (int i = page * count; i < Math.min(total, (page + 1) * count); i++) {
            PendingRequest entry = selection.items.get(i);
            String code = entry.session.code;
            LinearLayout row = UiFactory.makeLinearLayout(this, 0);
            CheckBox box = new CheckBox(this);
            box.setText((i + 1) + ". " + entry.session.name + "\n" + entry.token + " • فصل " + entry.retryIndex);
            box.setChecked(selectedCodes.contains(code));
            box.setEnabled(entry.done);
            box.setTag("select/" + code);
            box.setOnCheckedChangeListener((view, checked) -> {
                if (checked) selectedCodes.add(code);
                else selectedCodes.remove(code);
            });
            row.addView(box, new LinearLayout.LayoutParams(0, -2, 1.0f));
            EditText days = new EditText(this);
            days.setInputType(InputType.TYPE_CLASS_NUMBER);
            days.setHint("—");
            days.setText(absenceDays.containsKey(code) ? absenceDays.get(code) : entry.attempts == null ? "" : String.valueOf(entry.attempts));
            days.setEnabled(entry.done);
            days.setTag("days/" + code);
            days.addTextChangedListener(new InputWatcher(this, entry));
            row.addView(days, new LinearLayout.LayoutParams(dpToPx(64), -2));
            contentLayout.addView(row);
        }
        addInfoMessage("الصفحة " + (page + 1) + " من " + pages);
        if (page > 0) addButton2("الصفحة السابقة", new PageNavigationTask(this, school, params, mode, selection, page, count, refresh, 2));
        if (page < pages - 1) addButton2("الصفحة التالية", new PageNavigationTask(this, school, params, mode, selection, page, count, refresh, 3));
        addButton("رفع الغياب على الموقع", new PageNavigationTask(this, school, params, mode, selection, page, count, refresh, 1));
        addButton2("تصدير المحددين Excel", new DialogTask(mode, selection, this, school, params, refresh));
        addButton2("استيراد من Excel", new PageNavigationTask(this, school, params, mode, refresh, selection, page, count));
        addUploadChecks(school);
        addButton2("أسبوع أو فصل تاني", () -> showAbsenceWeek(school, mode, refresh));
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    // Reads the chosen classes' week: from the week already read for the school when there is one,
    // else from the site on a thread (SpreadsheetExport get, then accept on this thread). A new
    // week starts with no selection and no typed days.
    public void readSelectedWeek(String title, LinkedHashMap weeks, int index, CachedBatch snapshot, boolean editable) {
        selectedCodes.clear();
        absenceDays.clear();
        Map read = fieldsByKey.get(title);
        Object roster = read == null ? null : read.get(index);
        if (roster instanceof ValidationResult) {
            renderAttendancePage(title, weeks, index, LicenseUtils.orderRoster((ValidationResult) roster, weeks), 0, 20, editable);
            return;
        }
        showPage("غياب الأسبوع " + index + " • " + getSchoolDisplayName(title));
        addInfoMessage("بنقرا الأسبوع من الموقع…");
        SpreadsheetExport week = new SpreadsheetExport(this, weeks, index, title, snapshot, editable);
        new Thread(() -> {
            try {
                Object result = week.get();
                runOnUiThread(() -> week.accept(result));
            } catch (Exception e) {
                runOnUiThread(() -> showErrorDialog(e));
            }
        }, "week-" + title).start();
    }

    // The session an upload goes with: the school's stored one, while it is valid.
    public CachedBatch classGroupFor(String school) {
        if (!isLoggedIn(school)) throw new IllegalStateException("الدخول للمدرسة مطلوب. التعديلات لم تُرسل");
        return getCachedSchool(school);
    }

    // The school's weekly absences may go on: it is licensed and the screen is open.
    public boolean isSchoolOpen(String school) {
        return !isFinishing() && licensedSchools().contains(school);
    }

    // Picks a spreadsheet (code 44); onActivityResult reads it on a thread (MainActivityTask 4),
    // which hands the bytes to onLoaded while no later request was started.
    public void openSpreadsheetPicker(BytesConsumer onLoaded) {
        spreadsheetConsumer = onLoaded;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/octet-stream"});
        launchIntent(intent, 44);
    }

    private BytesConsumer spreadsheetConsumer;

    // The week sheet of the selected students (DialogTask 1), its failures shown.
    public void focusedIndex(SpreadsheetExport export) {
        runSafely(export);
    }

    // The absence list needs the school's session; without one it offers the sign-in and the
    // list does not open.
    public boolean absentClasses(String school, Runnable next) {
        if (!checkSchoolAccess(school)) return false;
        if (isLoggedIn(school)) return true;
        new AlertDialog.Builder(this).setMessage("قائمة الغياب محتاجة دخول المدرسة على موقع الوزارة")
                .setPositiveButton("تسجيل دخول الوزارة", new DialogClickListener(this, school, 1)).setNegativeButton("إلغاء", null).show();
        return false;
    }

    // Loads a school's weeks and classes (LoadRunnable 0), its header (LoadRunnable 2), then each
    // week's students (PrefetchTask) and the end (LoadRunnable 1), on a thread; each result is
    // dropped once a later request was started or the school signed in again.
    public void loadWeekDetails(CachedBatch session, String school) {
        if (session == null) {
            showMessage("سجّل دخول المدرسة الأول.");
            return;
        }
        long request = ++batchSize;
        absenceFlagged.add(school);
        runningThreads.add(school);
        absenceMessages.put(school, "بنحمّل الأسابيع والفصول…");
        ArrayList<String> schools = licensedSchools();
        new Thread(() -> {
            try {
                SchoolApiClient client = new SchoolApiClient(schools, session, new SchoolPanelTask(this, 3));
                JSONObject setup = client.absenceSetup(school);
                LinkedHashMap<String, String> classes = new LinkedHashMap<>();
                JSONArray classList = setup.getJSONArray("classes");
                for (int i = 0; i < classList.length(); i++) {
                    JSONObject c = classList.getJSONObject(i);
                    classes.put(c.getString("gradeId") + "/" + c.getInt("classNumber"), c.getString("gradeName") + " • فصل " + c.getInt("classNumber"));
                }
                ArrayList<UpdateInfo2> weeks = new ArrayList<>();
                HashMap<String, Integer> limits = new HashMap<>();
                JSONArray weekList = setup.getJSONArray("weeks");
                for (int i = 0; i < weekList.length(); i++) {
                    JSONObject w = weekList.getJSONObject(i);
                    weeks.add(new UpdateInfo2(w.getInt("weekNo"), w.optString("fromDate"), w.optString("toDate"), w.optString("weekName")));
                    limits.put(school + "/" + w.getInt("weekNo"), w.getInt("daysCount"));
                }
                MapListPair pair = new MapListPair(classes, weeks);
                LoadRunnable loaded = new LoadRunnable(this, school, session, request, pair, 0);
                runOnUiThread(() -> {
                    if (isRequestCurrent(school, session, request)) maxAbsenceDays.putAll(limits);
                    loaded.run();
                });
                runOnUiThread(new LoadRunnable(this, school, session, request, client.fetchSchoolMetadata(school), 2));
                for (int i = 0; i < weeks.size(); i++) {
                    UpdateInfo2 week = weeks.get(i);
                    HashMap<Integer, Object> read = new HashMap<>();
                    read.put(week.versionCode, client.weekAbsence(school, week.versionCode, null, 0));
                    ValidationResult roster = JsonUtils.mergeAbsences(classes, week.versionCode, new ProfileSnapshot(session.payload, classes, weeks, read));
                    runOnUiThread(new PrefetchTask(this, school, session, request, week, roster, i + 1, weeks.size()));
                }
                runOnUiThread(new LoadRunnable(this, school, session, request, pair, 1));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isRequestCurrent(school, session, request)) return;
                    absenceFlagged.remove(school);
                    runningThreads.remove(school);
                    absenceMessages.put(school, "تحميل الأسابيع وقف: " + AppException.describeError(e));
                    if (displayedWeek == request) showErrorDialog(e);
                });
            }
        }, "weeks-" + school).start();
    }

    // The absence list: for each week read so far, the students with days of absence by class, and
    // those the site has no days for; it can be refreshed (ActionRunnable 27) or loaded again
    // (ActionRunnable 14).
    public void openAbsenceList(String school) {
        displayedWeek = -1;
        showPage("قائمة الغياب • " + getSchoolDisplayName(school));
        String message = absenceMessages.get(school);
        if (message != null) addInfoMessage(message);
        MapListPair loaded = absenceBySchool.get(school);
        Map read = fieldsByKey.get(school);
        for (Object item : loaded == null ? new ArrayList<>() : loaded.list) {
            UpdateInfo2 week = (UpdateInfo2) item;
            Object roster = read == null ? null : read.get(week.versionCode);
            if (!(roster instanceof ValidationResult)) {
                addCard(week.version, "لسه ما اتقراش");
                continue;
            }
            StringBuilder names = new StringBuilder();
            int absent = 0;
            int unknown = 0;
            for (PendingRequest entry : ((ValidationResult) roster).items) {
                if (entry.attempts == null) unknown++;
                else if (entry.attempts > 0) {
                    absent++;
                    names.append("\n").append(entry.session.name).append(" • ").append(entry.token).append(" فصل ").append(entry.retryIndex).append(": ").append(entry.attempts).append(" يوم");
                }
            }
            addCard(week.version, "غايبين: " + absent + (unknown > 0 ? " • من غير غياب مسجل: " + unknown : "") + names);
        }
        addButton("تحديث القائمة", new ActionRunnable(this, school, 27));
        addButton2("تحميل الأسابيع من جديد", new ActionRunnable(this, school, 14));
        addButton2("الغياب الأسبوعي", new ActionRunnable(this, school, 28));
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    // Days given for a school's students (code -> days) become its typed days; the school's page
    // on screen is drawn again with them.
    public void absenceDays(String school, Map<String, String> state) {
        absenceDays.putAll(state);
        if (school.equals(displayedKey) && currentRoster != null) renderAttendancePage(school, new LinkedHashMap<>(displayedEntries), retryCount, currentRoster, 0, 20, displayedEditable);
    }
    public void absenceFlagged(String school, ArrayList items, ArrayList records) { throw new UnsupportedOperationException("H5"); }
    // A school's weeks and classes once loaded: the week choice opens when the school's area waits
    // for them.
    public void recordAbsences(String school, Map data, List list) {
        if (school.equals(currentKey) && school.equals(selectedSchool)) showAbsenceWeek(school, list.isEmpty() ? 0 : ((UpdateInfo2) list.get(0)).versionCode, displayedEditable);
    }

    // Days of absence by student code for a school, as typed days (see absenceDays).
    public void renderAbsences(String school, Map absences) {
        absenceDays(school, absences);
    }

    // The school's screen as the site has it (SpreadsheetExport.get, on a thread): its classes
    // and weeks as loaded, and each week's students with their days.
    public ProfileSnapshot createSchoolScreen(String school, CachedBatch source, boolean refresh) {
        MapListPair loaded = absenceBySchool.get(school);
        if (source == null || loaded == null) throw new IllegalStateException("سجّل دخول المدرسة وحمّل الأسابيع الأول");
        SchoolApiClient client = new SchoolApiClient(licensedSchools(), source, new SchoolPanelTask(this, 3));
        HashMap<Integer, Object> weeks = new HashMap<>();
        try {
            for (Object item : loaded.list) weeks.put(((UpdateInfo2) item).versionCode, client.weekAbsence(school, ((UpdateInfo2) item).versionCode, null, 0));
        } catch (Exception e) {
            throw new IllegalStateException(AppException.describeError(e), e);
        }
        return new ProfileSnapshot(source.payload, loaded.map, loaded.list, weeks);
    }

    public void adjustRowSpacing(ScrollView scroll, LinearLayout rows) { throw new UnsupportedOperationException("F1"); }
    public void showGraduationReportMenu(String school) { throw new UnsupportedOperationException("F3"); }
    public void finishLoading() { throw new UnsupportedOperationException("F3"); }
    public void showRoomSchoolMenu(String text, ListPair rooms) { throw new UnsupportedOperationException("F5"); }
    public void openSchoolDetails(String school) { throw new UnsupportedOperationException("F5"); }
    public void copyResult(String school) { throw new UnsupportedOperationException("E1"); }
    public void showSuccessScreen(String school) { throw new UnsupportedOperationException("E3"); }
    public void loadSpinnerFromJson(JSONArray items, String codeKey, String labelKey, String title, Runnable onPick) { throw new UnsupportedOperationException("G1"); }

    // The week and class choice of a school's loaded weeks: a week, and one class or all of them
    // (the classes become the page's params); "عرض الأسبوع" reads it (DialogTask -> readSelectedWeek).
    public void showAbsenceWeek(String key, int week, boolean editable) {
        showPage("الغياب الأسبوعي • " + getSchoolDisplayName(key));
        MapListPair loaded = absenceBySchool.get(key);
        String message = absenceMessages.get(key);
        if (message != null) addInfoMessage(message);
        if (loaded == null || loaded.list.isEmpty()) {
            addInfoMessage("مفيش أسابيع غياب على موقع الوزارة للمدرسة دي.");
            addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
            return;
        }
        ArrayList<String> weekLabels = new ArrayList<>();
        int chosen = 0;
        for (int i = 0; i < loaded.list.size(); i++) {
            UpdateInfo2 item = (UpdateInfo2) loaded.list.get(i);
            weekLabels.add(item.version);
            if (item.versionCode == week) chosen = i;
        }
        Spinner weeks = new Spinner(this);
        weeks.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, weekLabels));
        weeks.setSelection(chosen);
        weeks.setTag("weeks");
        contentLayout.addView(weeks);
        ArrayList<String> classKeys = new ArrayList<String>(loaded.map.keySet());
        ArrayList<String> classLabels = new ArrayList<>();
        classLabels.add("جميع الصفوف");
        classLabels.addAll(loaded.map.values());
        Spinner classes = new Spinner(this);
        classes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, classLabels));
        classes.setTag("classes");
        contentLayout.addView(classes);
        addButton("عرض الأسبوع", () -> {
            int picked = ((UpdateInfo2) loaded.list.get(weeks.getSelectedItemPosition())).versionCode;
            LinkedHashMap<String, Object> scope = new LinkedHashMap<>();
            int position = classes.getSelectedItemPosition();
            if (position <= 0) scope.putAll(loaded.map);
            else scope.put(classKeys.get(position - 1), loaded.map.get(classKeys.get(position - 1)));
            countV0 = picked;
            new DialogTask(this, key, scope, picked, getCachedSchool(key), editable, 2).run();
        });
        addButton2("قائمة الغياب", new TaskRunnable2(this, false, key));
        addUploadChecks(key);
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    // One button per class uploaded and not yet checked: it reads the class from the site and
    // compares it with what was sent (DialogClickListener2 1 -> ActionTask 7).
    public void addUploadChecks(String school) {
        JSONArray marks = uploadMarks(school);
        for (int i = 0; i < marks.length(); i++) {
            JSONObject mark = marks.optJSONObject(i);
            addButton2("مراجعة الرفع • الأسبوع " + mark.optInt("week") + " • صف " + mark.optString("grade") + " فصل " + mark.optString("cls"), () ->
                    new AlertDialog.Builder(this).setTitle("مراجعة الرفع").setMessage("هنقرا الفصل من الموقع ونقارنه باللي اترفع (" + mark.optJSONObject("values").length() + " تلميذ).")
                            .setPositiveButton("اقرأ الفصل", new DialogClickListener2(this, school, mark, 1)).setNegativeButton("إلغاء", null).show());
        }
    }

    // The school's upload marks ("absencePending/" in the state prefs): one {grade, cls, week,
    // values} per class sent; the upload check clears them (clearPending).
    public JSONArray uploadMarks(String school) {
        try {
            return new JSONArray(getStatePrefs().getString("absencePending/" + school, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public void addUploadMark(String school, JSONObject mark) {
        JSONArray marks = uploadMarks(school);
        JSONArray kept = new JSONArray();
        // A later upload of the same class and week replaces its mark.
        for (int i = 0; i < marks.length(); i++) {
            JSONObject old = marks.optJSONObject(i);
            if (!(old.optString("grade").equals(mark.optString("grade")) && old.optString("cls").equals(mark.optString("cls")) && old.optInt("week") == mark.optInt("week"))) kept.put(old);
        }
        getStatePrefs().edit().putString("absencePending/" + school, kept.put(mark).toString()).apply();
        pendingRequests.add(school);
    }

    public void saveMapToPrefs(String prefsName, Map map) { throw new UnsupportedOperationException("H1"); }
    public void handleAction(String text) { throw new UnsupportedOperationException("K3"); }
    public void showSchoolOptions(String school) { throw new UnsupportedOperationException("K3"); }
    public void showOptions(String school, String options) { throw new UnsupportedOperationException("K3"); }
    public void refreshFolders() { throw new UnsupportedOperationException("K2"); }
    public boolean isValidFolderKey(String key) { throw new UnsupportedOperationException("K2"); }
    public void showAboutScreen() { throw new UnsupportedOperationException("K3"); }
    public void showFormsMenu(String school) { throw new UnsupportedOperationException("K3"); }
}
