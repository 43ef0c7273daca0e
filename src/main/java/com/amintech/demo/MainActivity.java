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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.school.ActivityActionTask;
import app.school.BackgroundWorker;
import app.school.BytesConsumer;
import app.school.CachedBatch;
import app.school.CallableTask;
import app.school.CrashLogger;
import app.school.ExportTask4;
import app.school.JsonUtils;
import app.school.ListPair;
import app.school.MapListPair;
import app.school.NetworkWatcher;
import app.school.PeriodicTask;
import app.school.ProfileSnapshot;
import app.school.RequestHub;
import app.school.ResultCallback;
import app.school.ResultConsumer;
import app.school.SchoolApiClient;
import app.school.SchoolPanelTask;
import app.school.SpreadsheetExport;
import app.school.StudentRecord;
import app.school.ToastClickListener;
import app.school.TransferRequest;
import app.school.UiFactory;
import app.school.ValidationResult;

import java.io.File;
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
    public final HashMap<String, Object> editedAbsences = new HashMap<>();
    public final LinkedHashMap<String, Object> displayedEntries = new LinkedHashMap<>();
    public final HashSet<String> runningThreads = new HashSet<>();
    public final HashSet<String> seenKeys = new HashSet<>();
    public final HashSet<String> selectedCodes = new HashSet<>();
    public final HashSet<String> selectedNames = new HashSet<>();
    public final HashSet<String> selectedStudents = new HashSet<>();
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
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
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

    // ---- Later jobs

    public void promptActivation(String title) { throw new UnsupportedOperationException("B1"); }
    public void showActivationForm() { throw new UnsupportedOperationException("B1"); }
    public JSONObject collectSchoolsJson() { throw new UnsupportedOperationException("B1"); }
    public static KeyPair getTransportKeyPair() { throw new UnsupportedOperationException("B1"); }
    public void showExportDialog(byte[] data, String fileName, String mimeType) { throw new UnsupportedOperationException("B1"); }
    public void showLicenseScreen() { throw new UnsupportedOperationException("B3"); }
    public void checkLicenseValidity() { throw new UnsupportedOperationException("B3"); }
    public void onLicenseExpired() { throw new UnsupportedOperationException("B3"); }
    public void showPendingRequests() { throw new UnsupportedOperationException("C2"); }
    public void showPendingRequests2() { throw new UnsupportedOperationException("C2"); }
    public void clearPending(String id) { throw new UnsupportedOperationException("C2"); }
    public void refreshScreen() { throw new UnsupportedOperationException("C1"); }
    public void refreshLicense(boolean notifyUser) { throw new UnsupportedOperationException("C3"); }
    public boolean isPlanAllowed(String school) { throw new UnsupportedOperationException("C5"); }
    public boolean isCurrentSubscribed(String school) { throw new UnsupportedOperationException("C5"); }
    public boolean checkSchoolAccess(String school) { throw new UnsupportedOperationException("C5"); }
    public boolean checkAccess(String school, Runnable next) { throw new UnsupportedOperationException("C5"); }
    public boolean confirmAccess(String school, Runnable next) { throw new UnsupportedOperationException("C5"); }
    public void selectSchool(String school) { throw new UnsupportedOperationException("D1"); }
    public void loadSelectedSchool() { throw new UnsupportedOperationException("D1"); }
    public void startLogin(String school, boolean silent) { throw new UnsupportedOperationException("D2"); }
    public void handleLoginIntent(Intent intent) { throw new UnsupportedOperationException("D2"); }
    public CachedBatch getCachedSchool(String school) { throw new UnsupportedOperationException("D2"); }
    public boolean isLoggedIn(String school) { throw new UnsupportedOperationException("D2"); }
    public SchoolApiClient createReportLoader(String school) { throw new UnsupportedOperationException("D2"); }
    public void syncSchool(String school) { throw new UnsupportedOperationException("D3"); }
    public void startSync(String school) { throw new UnsupportedOperationException("D3"); }
    public void startSchoolSync(String school, String scope) { throw new UnsupportedOperationException("D3"); }
    public void storeBatch(CachedBatch batch, String school) { throw new UnsupportedOperationException("D3"); }
    public JSONObject loadJsonCached(String school) { throw new UnsupportedOperationException("D3"); }
    public JSONObject loadSchoolData(String school) { throw new UnsupportedOperationException("D3"); }
    public String getSchoolEmail(String school) { throw new UnsupportedOperationException("D4"); }
    public void showSchoolAccounts() { throw new UnsupportedOperationException("D4"); }
    public void showCategoryList(JSONArray categories) { throw new UnsupportedOperationException("D5"); }
    public void startStudentSearch(String school) { throw new UnsupportedOperationException("E1"); }
    public void showNumberSearch(String school) { throw new UnsupportedOperationException("E1"); }
    public void showNationalIdSearch(String school) { throw new UnsupportedOperationException("E1"); }
    public void showSearchResult(String school, String text, String note) { throw new UnsupportedOperationException("E3"); }
    public void requestStudent(String school, String code, String nationalId, String by, Map result) { throw new UnsupportedOperationException("E1"); }
    public void runBatchSearch(String school, ArrayList<String> nationalIds) { throw new UnsupportedOperationException("E2"); }
    public void importNationalIds(String school, ArrayList<String> nationalIds) { throw new UnsupportedOperationException("E2"); }
    public void showGroupSearch(String school) { throw new UnsupportedOperationException("E2"); }
    public void showStudentEditor(String school) { throw new UnsupportedOperationException("E4"); }
    public void loadStudentEditor(String school) { throw new UnsupportedOperationException("E4"); }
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
    public void showReportMenu(String school) { throw new UnsupportedOperationException("F2"); }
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
    public boolean isRequestCurrent(String key, CachedBatch batch, long request) { throw new UnsupportedOperationException("H1"); }
    public void renderAttendancePage(String school, Map params, int mode, ValidationResult selection, int index, int count, boolean refresh) { throw new UnsupportedOperationException("H1"); }
    public void readSelectedWeek(String title, LinkedHashMap weeks, int index, CachedBatch snapshot, boolean editable) { throw new UnsupportedOperationException("H1"); }
    public CachedBatch classGroupFor(String school) { throw new UnsupportedOperationException("H2"); }
    public boolean isSchoolOpen(String school) { throw new UnsupportedOperationException("H2"); }
    public void openSpreadsheetPicker(BytesConsumer onLoaded) { throw new UnsupportedOperationException("H3"); }
    public void focusedIndex(SpreadsheetExport export) { throw new UnsupportedOperationException("H3"); }
    public boolean absentClasses(String school, Runnable next) { throw new UnsupportedOperationException("H5"); }
    public void loadWeekDetails(CachedBatch session, String school) { throw new UnsupportedOperationException("H5"); }
    public void openAbsenceList(String school) { throw new UnsupportedOperationException("H5"); }
    public void absenceDays(String school, Map<String, String> state) { throw new UnsupportedOperationException("H5"); }
    public void absenceFlagged(String school, ArrayList items, ArrayList records) { throw new UnsupportedOperationException("H5"); }
    public void recordAbsences(String school, Map data, List list) { throw new UnsupportedOperationException("H5"); }
    public void renderAbsences(String school, Map absences) { throw new UnsupportedOperationException("H5"); }
    public ProfileSnapshot createSchoolScreen(String school, CachedBatch source, boolean refresh) { throw new UnsupportedOperationException("H3"); }
    public void adjustRowSpacing(ScrollView scroll, LinearLayout rows) { throw new UnsupportedOperationException("F1"); }
    public void extractSchool(String school) { throw new UnsupportedOperationException("F2"); }
    public void showGraduationReportMenu(String school) { throw new UnsupportedOperationException("F3"); }
    public void finishLoading() { throw new UnsupportedOperationException("F3"); }
    public void showRoomSchoolMenu(String text, ListPair rooms) { throw new UnsupportedOperationException("F5"); }
    public void openSchoolDetails(String school) { throw new UnsupportedOperationException("F5"); }
    public void copyResult(String school) { throw new UnsupportedOperationException("E1"); }
    public void showSuccessScreen(String school) { throw new UnsupportedOperationException("E3"); }
    public void showCategories(CachedBatch session) { throw new UnsupportedOperationException("D5"); }
    public void loadSpinnerFromJson(JSONArray items, String codeKey, String labelKey, String title, Runnable onPick) { throw new UnsupportedOperationException("G1"); }
    public void showAbsenceWeek(String key, int week, boolean editable) { throw new UnsupportedOperationException("H1"); }
    public void saveMapToPrefs(String prefsName, Map map) { throw new UnsupportedOperationException("H1"); }
    public void handleAction(String text) { throw new UnsupportedOperationException("K3"); }
    public void showSchoolOptions(String school) { throw new UnsupportedOperationException("K3"); }
    public void showOptions(String school, String options) { throw new UnsupportedOperationException("K3"); }
    public void refreshFolders() { throw new UnsupportedOperationException("K2"); }
    public boolean isValidFolderKey(String key) { throw new UnsupportedOperationException("K2"); }
    public void showAboutScreen() { throw new UnsupportedOperationException("K3"); }
    public void showFormsMenu(String school) { throw new UnsupportedOperationException("K3"); }
}
