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
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.school.ActionRunnable;
import app.school.ActionTask2;
import app.school.ActionTask;
import app.school.ActivityActionTask;
import app.school.ActivityTask;
import app.school.AppException;
import app.school.AppUtils;
import app.school.BackgroundWorker;
import app.school.BytesConsumer;
import app.school.CachedBatch;
import app.school.CallableTask;
import app.school.CrashLogger;
import app.school.Credentials;
import app.school.CryptoUtils;
import app.school.DialogClickListener2;
import app.school.DialogClickListener3;
import app.school.DialogClickListener;
import app.school.DialogTask;
import app.school.ErrorFormatter;
import app.school.ExportTask2;
import app.school.ExportTask4;
import app.school.ExportTask6;
import app.school.FieldReader;
import app.school.FilterClickListener;
import app.school.InputWatcher;
import app.school.JsonUtils;
import app.school.KeyedStudent;
import app.school.LabeledValue;
import app.school.LicenseUtils;
import app.school.ListPair;
import app.school.LoadResult;
import app.school.LoadRunnable;
import app.school.LoginTask;
import app.school.MainActivityTask;
import app.school.MainTask;
import app.school.MapListPair;
import app.school.NetworkWatcher;
import app.school.PageNavigationTask;
import app.school.PendingRequest;
import app.school.PeriodicTask;
import app.school.PrefetchTask;
import app.school.ProfileSnapshot;
import app.school.ReportPagesTask;
import app.school.RequestHub;
import app.school.ResultCallback;
import app.school.ResultConsumer;
import app.school.RetryTask;
import app.school.SaveConfirmListener;
import app.school.SaveOrShareTask;
import app.school.SchoolActionTask3;
import app.school.SchoolActionTask;
import app.school.SchoolApiClient;
import app.school.SchoolCallback;
import app.school.SchoolListSupplier;
import app.school.SchoolPanelTask;
import app.school.SchoolTaskCallback;
import app.school.SchoolWeek;
import app.school.ScoreBuffer;
import app.school.SelectionConsumer;
import app.school.SessionRejecter;
import app.school.SpreadsheetExport;
import app.school.StudentEditUtils;
import app.school.StudentExport;
import app.school.StudentImportTask;
import app.school.StudentJson;
import app.school.StudentRecord;
import app.school.SyncStepTask;
import app.school.SyncWorker;
import app.school.TaskRunnable2;
import app.school.TaskRunnable;
import app.school.ToastClickListener;
import app.school.TransferGroupTask;
import app.school.TransferRequest;
import app.school.TransferTask;
import app.school.UiFactory;
import app.school.ValidationResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.util.Arrays;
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
    // Hidden tables of the first commit: their values go unused or are not decoded here.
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
    boolean startPage;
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
    public int editField;
    public List<StudentRecord> categoryList;
    public List<String> schoolList = new ArrayList<>();
    public Map resultMap;
    public String folderKey = "";
    public String folderScope = "";

    // Transfer request form
    public TransferRequest transferForm;
    public JSONObject applicantJson;
    public JSONArray districtsJson;
    public JSONArray orgsJson;
    public JSONArray classesArray;
    public JSONArray administrationsJson;
    public JSONArray guardiansJson;
    public JSONArray relatedToJson;
    public String schoolName = "";
    public String administration = "";
    public String administrationId = "";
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
    public int pickedWeek;
    public int retryCount;

    // Exports
    public byte[] exportBytes;
    public File exportFile;
    public File previousExportFile;
    public String contentType = "";
    public String exportFileName = "";
    public int exportPageIndex;
    public int exportRowCount;
    public int exportSheetCount;
    // The register workbook that exportRowCount and exportSheetCount count.
    public byte[] countedExport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this, Thread.getDefaultUncaughtExceptionHandler()));
        app.school.AppConfig.serverUrl = getPrefs().getString("makerApiUrl", app.school.UpdateChecker.baseUrl);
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
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(rootLayout);
        mainHandler.post(new PeriodicTask(this, 1));
        // ActivityActionTask 3 records the consent under "disclaimer"; until then the consent page comes first.
        if (getApplicationContext().getSharedPreferences("school-acceptance-v1", Context.MODE_PRIVATE).contains("disclaimer")) {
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
        // 47 is the spreadsheet picker (openSpreadsheetPicker): the file is read on a thread.
        if (requestCode == 47) {
            new Thread(new MainActivityTask(this, data.getData(), batchSize, spreadsheetConsumer)).start();
            return;
        }
        // 41 is the licence file picker, 42, 46 and 48 the places an export is saved to.
        if (requestCode == 41 || requestCode == 42 || requestCode == 46 || requestCode == 48) {
            runSafely(new ExportTask4(this, data, requestCode));
        }
        // 49 is the subscription receipt to upload.
        if (requestCode == 49) new Thread(new app.school.BackgroundTask(this, data.getData(), receiptSchool, 99), "receipt").start();
        // 44 is the encrypted backup to restore, 45 an export folder to grant.
        if (requestCode == 44 || requestCode == 45) runSafely(new app.school.ImportTask(this, data, requestCode == 44 ? 0 : 1));
    }

    // ---- Start and home

    public void showConsentScreen() {
        showPage("قبل ما تبدأ");
        addCard("تنبيه مهم",
            "التطبيق ده أداة مساعدة لشغل المدرسة، ومش تابع لوزارة التربية والتعليم. "
            + "اللي بتقراه أو بتبعته بيروح لموقع الوزارة بحسابك انت، وانت المسؤول عن صحة البيانات. "
            + "بالموافقة بتقر إنك قريت التنبيه ده.");
        addButton("موافق، ابدأ", new ActivityActionTask(this, 3));
        addButton2("خروج", new ActivityActionTask(this, 1));
        startPage = true;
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
        // The device key (the key store's "attestation" pair) that licences name and requests carry.
        if (keyPair == null) {
            try {
                keyPair = getOrCreateAttestationKey();
            } catch (Exception e) {
                keyPair = null;
            }
        }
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
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dpToPx(10);
            contentLayout.addView(button, params);
        }
        // The school panel is a row SchoolPanelTask 0 adds under the title, clock and content;
        // an earlier one goes first.
        while (rootLayout.getChildCount() > 3) rootLayout.removeViewAt(3);
        if (licenseJson != null) runSafely(new SchoolPanelTask(this, 0));
        if (licenseJson != null && !selectedSchool.isEmpty()) showReceiptPanel(selectedSchool);
        startPage = true;
    }

    // The back key runs the way back that the page on screen set (pendingAction), else goes home;
    // the home and consent pages leave the app.
    @Override
    public void onBackPressed() {
        if (pendingAction != null) pendingAction.run();
        else if (startPage) super.onBackPressed();
        else showMainPage();
    }

    // The subscription receipt's panel on the home page: its state from the maker's service
    // (UiTask 2 -> ReceiptViewUpdater) and the upload of a receipt (picker 49 -> BackgroundTask).
    private void showReceiptPanel(String school) {
        LinearLayout panel = UiFactory.makeLinearLayout(this, 1);
        TextView status = UiFactory.makeTextView(this, "بنتحقق من حالة إيصال الاشتراك…", 13.0f, textColor, false);
        TextView details = UiFactory.makeTextView(this, "", 12.0f, hintColor, false);
        android.widget.Button upload = new android.widget.Button(this);
        upload.setText("رفع الإيصال");
        upload.setOnClickListener(view -> {
            receiptSchool = school;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
            launchIntent(intent, 49);
        });
        upload.setVisibility(android.view.View.GONE);
        panel.addView(status);
        panel.addView(details);
        panel.addView(upload);
        contentLayout.addView(panel);
        new Thread(new app.school.UiTask(this, school, status, details, upload, panel), "receipt-status").start();
    }

    String receiptSchool = "";

    // The more menu; an empty school (no licence) offers the licence steps only.
    public void showMoreMenu(String school) {
        showPage("المزيد");
        if (!school.isEmpty()) addButton("حسابات المدارس", new ActivityActionTask(this, 16));
        if (!school.isEmpty()) addButton("تقارير وإحصاءات", new ActionTask2(this, school, 14));
        if (!school.isEmpty()) addButton("خيارات المدرسة", new ActionTask2(this, school, 2));
        if (!school.isEmpty()) addButton("النماذج", new ActionTask2(this, school, 7));
        if (!school.isEmpty()) addButton("مجلدات التصدير", () -> {
            folderScope = school;
            refreshFolders();
        });
        addButton("شاشة الترخيص", new ActivityActionTask(this, 17));
        addButton("طلب تفعيل", new ActivityActionTask(this, 10));
        addButton("استيراد ملف الترخيص", new ActivityActionTask(this, 13));
        addButton("استعادة نسخة احتياطية مشفرة", () -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            launchIntent(intent, 44);
        });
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
        pendingAction = null;
        startPage = false;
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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

    // ---- The school and its ministry session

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
        addButton2("كشف الفصل", new ActionRunnable(this, school, 4));
        addButton2("إحداثيات المدارس", new ActionRunnable(this, school, 7));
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

    public SchoolApiClient createApiClient(String school) {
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

    // ---- Sync and excluded categories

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
        addButton2("تعديل بيانات التلميذ", new ActionRunnable(this, school, 11));
        addButton2("تصحيح الأسماء", new ActionRunnable(this, school, 9));
        addButton2("الاستعلام الفردي", new ActionTask2(this, school, 19));
        addButton2("البحث المجمع بالأرقام القومية", new ActionRunnable(this, school, 25));
        addButton2("البريد الموحد بكود الطالب", new ActionTask2(this, school, 21));
        addButton2("الفئات المستثناة", () -> showCategories(getCachedSchool(school)));
        addButton2("تقارير وإحصاءات", new ActionRunnable(this, school, 5));
        // Only while reading is stopped (SchoolApiClient.offlineMode) does the form wait for ActionRunnable 15's dialog.
        addButton2("تسجيل طلب نقل", () -> {
            if (SchoolApiClient.offlineMode) new ActionRunnable(this, school, 15).run();
            else showTransferRequest(school);
        });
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

    // Scope "schools" reads the transfer form's school list (schools of the picked
    // administration for the stage and the student's gender); any other scope syncs the school.
    public void startSchoolSync(String school, String scope) {
        if (scope.equals("schools")) {
            CachedBatch session = getCachedSchool(school);
            startBackgroundTask("مدارس النقل", new SchoolListSupplier(this, school, "schools", "", transferForm.administration,
                    FieldReader.first(applicantJson, "genderType"), session == null ? "" : session.stageCode), new TransferTask(this, school, "schools", 5));
            return;
        }
        syncSchool(school);
    }

    // Downloads every student on a background thread: the grades, each grade's list, then each
    // student's record by two SyncWorkers, with the count on the page and a cancel button. A
    // finished sync replaces the local copy (SyncStepTask 0); a failed or cancelled one keeps it (1).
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
                SchoolApiClient client = createApiClient(school);
                client.selectSchool(school);
                JSONObject meta = client.fetchSchoolMetadata(school);
                getStatePrefs().edit().putString("schoolMetadata/" + school, meta.toString()).apply();
                LinkedHashMap<String, String> grades = client.grades(school);
                ArrayList<KeyedStudent> records = new ArrayList<>();
                for (String grade : grades.keySet()) {
                    JSONArray roster = client.fetchRoster(school, grade);
                    for (int i = 0; i < roster.length(); i++) records.add(new KeyedStudent(grade, roster.getJSONObject(i)));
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
                runOnUiThread(new SyncStepTask(this, school, copy, new CachedBatch(school, client.session.schoolCode, client.session.stageCode, copy.toString()), requestId));
            } catch (Exception e) {
                runOnUiThread(new SyncStepTask(this, school, requestId, new LoadResult(userCancelled[0]), e, 1));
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

    // ---- Activation, licence, students, reports and exports

    // The preview's "request activation": what the service needs, and the way to the activation form.
    public void promptActivation(String title) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage("الخدمة دي محتاجة ترخيص لمدرستك. املأ بيانات مدارسك واعمل ملف طلب تفعيل وابعته للمطور، ولما يوصلك ملف الترخيص استورده من «استيراد ملف الترخيص».")
                .setPositiveButton("طلب تفعيل", (dialog, which) -> new ActivityActionTask(this, 10).run())
                .setNegativeButton("إلغاء", null).show();
    }

    // The activation form: the statistics officer's name and mobile, then one row per school
    // (name, code, account e-mail) from the draft; ActivityActionTask 22 adds a row, 26 makes the
    // request file.
    public void showActivationForm() {
        JSONObject draft = activationDraft != null ? activationDraft : storedActivationDraft();
        showPage("طلب تفعيل");
        addInfoMessage("البيانات دي بتروح للمطور مشفرة جوه ملف الطلب. اكتب كل مدارسك المطلوب ترخيصها.");
        addFormField("activation/name", "اسم مسؤول الإحصاء", draft.optString("name"), InputType.TYPE_CLASS_TEXT);
        addFormField("activation/phone", "رقم الموبايل", draft.optString("phone"), InputType.TYPE_CLASS_PHONE);
        JSONArray schools = draft.optJSONArray("schools");
        for (int i = 0; schools != null && i < schools.length(); i++) {
            JSONObject school = schools.optJSONObject(i) == null ? new JSONObject() : schools.optJSONObject(i);
            addTextView("مدرسة " + (i + 1), 14, textColor, true);
            addFormField("activation/" + i + "/name", "اسم المدرسة", school.optString("name"), InputType.TYPE_CLASS_TEXT);
            addFormField("activation/" + i + "/code", "كود المدرسة", school.optString("code"), InputType.TYPE_CLASS_NUMBER);
            addFormField("activation/" + i + "/email", "بريد حساب المدرسة على موقع الوزارة", school.optString("email"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        addButton("إنشاء ملف طلب التفعيل", new ActivityActionTask(this, 26));
        addButton2("إضافة مدرسة", new ActivityActionTask(this, 22));
        addButton2("إرسال الطلب أونلاين", new ActivityActionTask(this, 24));
        addButton2("إرسال طلب مشفر للمُصدر", new ActivityActionTask(this, 25));
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    // A labelled text field of a form, found again by its tag.
    private void addFormField(String tag, String label, String value, int inputType) {
        addTextView(label, 12, hintColor, false);
        EditText field = new EditText(this);
        field.setTag(tag);
        field.setInputType(inputType);
        field.setText(value);
        contentLayout.addView(field);
    }

    // The kept draft ("activationDraft"), else the licence's customer, else an empty form of one school.
    private JSONObject storedActivationDraft() {
        try {
            String stored = getStatePrefs().getString("activationDraft", "");
            JSONObject draft = !stored.isEmpty() ? new JSONObject(stored)
                    : licenseJson != null && licenseJson.optJSONObject("customer") != null ? new JSONObject(licenseJson.getJSONObject("customer").toString())
                    : new JSONObject().put("name", "").put("phone", "");
            if (draft.optJSONArray("schools") == null || draft.getJSONArray("schools").length() == 0) {
                draft.put("schools", new JSONArray().put(new JSONObject().put("name", "").put("code", "").put("email", "")));
            }
            return draft;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The form as the request carries it, {name, phone, schools: [{name, code, email}]}: what is
    // typed when the form is on screen (rows left empty are dropped), else the draft.
    public JSONObject collectSchoolsJson() {
        try {
            EditText name = contentLayout.findViewWithTag("activation/name");
            if (name == null) return new JSONObject((activationDraft != null ? activationDraft : storedActivationDraft()).toString());
            EditText phone = contentLayout.findViewWithTag("activation/phone");
            JSONArray schools = new JSONArray();
            for (int i = 0; contentLayout.findViewWithTag("activation/" + i + "/code") != null; i++) {
                String schoolName = ((EditText) contentLayout.findViewWithTag("activation/" + i + "/name")).getText().toString().trim();
                String code = CryptoUtils.normalizeDigits(((EditText) contentLayout.findViewWithTag("activation/" + i + "/code")).getText().toString());
                String email = ((EditText) contentLayout.findViewWithTag("activation/" + i + "/email")).getText().toString().trim();
                if (schoolName.isEmpty() && code.isEmpty() && email.isEmpty()) continue;
                schools.put(new JSONObject().put("name", schoolName).put("code", code).put("email", email));
            }
            return new JSONObject().put("name", name.getText().toString().trim())
                    .put("phone", CryptoUtils.normalizeDigits(phone.getText().toString())).put("schools", schools);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The key pair a licence is sealed for: an EC agreement key kept in the device key store
    // under "transport", made on first use.
    public static KeyPair getTransportKeyPair() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias("transport")) {
                return new KeyPair(store.getCertificate("transport").getPublicKey(), (PrivateKey) store.getKey("transport", null));
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder("transport", KeyProperties.PURPOSE_AGREE_KEY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).build());
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("مفتاح استقبال الترخيص مش متاح على الجهاز", e);
        }
    }
    // The export is kept (in memory and in the data file, for a save after the app reopens), then
    // the user picks: save it where they choose (SaveOrShareTask 0) or share it (SaveOrShareTask 1).
    public void showExportDialog(byte[] data, String fileName, String mimeType) {
        previousExportFile = exportFile;
        exportBytes = data;
        exportFileName = fileName;
        contentType = mimeType;
        clearStashedExport();
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "pending-export.bin"))) {
            out.write(data);
        } catch (Exception e) {
            clearStashedExport();
        }
        new AlertDialog.Builder(this).setTitle("الملف جاهز").setMessage(fileName)
                .setPositiveButton("حفظ في مكان تختاره", (dialog, which) -> runSafely(new SaveOrShareTask(this, 0)))
                .setNeutralButton("مشاركة الملف", (dialog, which) -> runSafely(new SaveOrShareTask(this, 1)))
                .setNegativeButton("إلغاء", null).show();
    }
    // The licence on the device: its state and expiry, customer reference and schools; the import
    // page (TaskRunnable 4, buttons 8-12), a new request, the pending requests.
    public void showLicenseScreen() {
        showPage("شاشة الترخيص");
        if (licenseJson == null) {
            addCard("مفيش ترخيص ساري على الجهاز", licenseInvalid
                    ? "ملف الترخيص المحفوظ لم يتحقق، فمش هيتستخدم. استورد ملف ترخيص جديد أو اطلب تفعيل."
                    : "اطلب تفعيل من المطور، ولما يوصلك ملف الترخيص استورده.");
        } else {
            long expiresAt = licenseJson.optLong("expiresAt", 0);
            long now = currentTrustedTime() > 0L ? currentTrustedTime() : System.currentTimeMillis();
            String state = !app.school.LicenseApi.isAnnual(licenseJson) ? "ترخيص بدون تاريخ انتهاء"
                    : LicenseUtils.isExpired(licenseJson, now) ? "الترخيص انتهى يوم " + formatDate(expiresAt) : "ساري لحد " + formatDate(expiresAt);
            StringBuilder schools = new StringBuilder();
            for (String school : licensedSchools()) schools.append("\n• ").append(getSchoolDisplayName(school)).append(" (").append(school).append(")");
            addCard(state, "كود العميل: " + licenseJson.optString("reference", "-")
                    + "\nالنوع: " + ("trial".equals(licenseJson.optString("plan")) ? "تجريبي" : app.school.LicenseApi.isAnnual(licenseJson) ? "سنوي" : "دائم")
                    + "\nالمدارس:" + schools);
        }
        String reference = licenseJson == null ? "" : licenseJson.optString("reference");
        if (!reference.isEmpty()) {
            addButton2("نسخ كود الإحالة", new ActionTask2(this, reference, 12));
            addButton2("مشاركة كود الإحالة", new ActionTask2(this, reference, 13));
        }
        addButton2("عروض المطور", () -> new Thread(new app.school.ActionRunnable(this, offerText, 3), "offer").start());
        addButton("استيراد الترخيص", new app.school.TaskRunnable(this, 4));
        addButton2("طلب تفعيل", new ActivityActionTask(this, 10));
        addButton2("طلبات التفعيل المعلقة", new app.school.TaskRunnable(this, 0));
        if (networkWatcher != null) addButton2("تحديث وقت التطبيق", new ActivityActionTask(this, 12));
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    // PeriodicTask's tick found the licence no longer in force: the licence screen, and why.
    public void onLicenseExpired() {
        long expiresAt = licenseJson == null ? 0L : licenseJson.optLong("expiresAt", 0L);
        showLicenseScreen();
        new AlertDialog.Builder(this).setTitle("الترخيص انتهى")
                .setMessage("مدة الترخيص انتهت" + (expiresAt > 0L ? " يوم " + formatDate(expiresAt) : "")
                        + ". الخدمات متوقفة لحد ما تجدّد الترخيص من شاشة الترخيص.")
                .setPositiveButton("تمام", null).show();
    }
    // The pending direct request: its state, follow-up, sending again and cancel.
    public void showPendingRequests() {
        showPage("طلبات التفعيل المعلقة");
        RequestHub hub = getRouter();
        JSONObject request = null;
        try {
            request = hub.pendingRequest();
        } catch (Exception e) {
            addInfoMessage("الطلب المحفوظ مش مفهوم");
        }
        if (request == null) {
            addCard("مفيش طلبات معلقة", "ابعت طلب مشفر للمُصدر من شاشة طلب التفعيل.");
        } else {
            addCard(request.optString("customerName"), "المدارس: " + request.optString("codes") + "\nالحالة: " + request.optString("status"));
            addButton2("تحقق من الطلب", new app.school.TaskRunnable(this, 11));
            addButton2("إعادة إرسال نفس الطلب", new app.school.RequestAction(hub, request, 1));
            addButton2("إلغاء الطلب", new app.school.RequestAction(hub, request, 2));
        }
        addButton2("رجوع لشاشة الترخيص", new app.school.TaskRunnable(this, 12));
    }

    // Under the licence import page: an online request that waits for the owner, and the pending
    // direct request, when there are.
    public void showPendingRequests2() {
        SharedPreferences prefs = getStatePrefs();
        if (!prefs.getString("selfPendingCustomer", "").isEmpty()) {
            addCard("طلب أونلاين مستني موافقة المالك", "اتبعت " + formatDate(prefs.getLong("selfPendingAt", System.currentTimeMillis()))
                    + ". «استلام الترخيص من السيرفر» بيجيبه أول ما يتوافق عليه.");
        }
        if (getRouter().pendingToken() != null) addButton2("طلبات التفعيل المعلقة", new app.school.TaskRunnable(this, 13));
    }

    // Clears a school's upload marks once the check found the site as sent, or the user asks.
    public void clearPending(String id) {
        getStatePrefs().edit().remove("absencePending/" + id).apply();
        pendingRequests.remove(id);
    }

    // After a licence is installed: the home page with its school panel.
    public void refreshScreen() {
        showMainPage();
    }

    // Asks the maker's service for this device's licence in the background (LicenceRefreshTask);
    // LicenseCheckTask reports the outcome. One check at a time.
    public void refreshLicense(boolean notifyUser) {
        if (licenseCheckRunning) return;
        licenseCheckRunning = true;
        new Thread(new app.school.LicenceRefreshTask(this, getStatePrefs().getString("license", ""), notifyUser,
                licenseJson == null ? 0L : licenseJson.optLong("expiresAt", 0L), batchSize), "licence-refresh").start();
    }
    // Whether the school's exports run under the trial subscription, which masks marked students.
    public boolean isCurrentSubscribed(String school) {
        return isPlanAllowed(school);
    }

    // The seat gate of the school jobs: a licensed school passes unless the maker's last seat answer
    // ("licenseState/<school>") blocked it. A seat not checked today is checked in the background
    // (BackgroundTask 14); when next is given, it runs after that check instead of at once.
    public boolean checkAccess(String school, Runnable next) {
        if (!checkSchoolAccess(school) || seatBlocked(school)) return false;
        if (System.currentTimeMillis() / 1000L - seatState(school).optLong("at") < 86400L || keyPair == null) return true;
        new Thread(() -> {
            new app.school.BackgroundTask(this, school, keyPair).run();
            if (next != null) runOnUiThread(() -> {
                if (!seatBlocked(school)) next.run();
            });
        }, "seat").start();
        return next == null;
    }

    private JSONObject seatState(String school) {
        try {
            return new JSONObject(getStatePrefs().getString("licenseState/" + school, "{}"));
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    private boolean seatBlocked(String school) {
        JSONObject state = seatState(school);
        if ("blocked".equals(state.optString("state"))) showMessage(state.optString("reason"));
        return "blocked".equals(state.optString("state"));
    }

    public boolean confirmAccess(String school, Runnable next) {
        return checkAccess(school, next);
    }
    // The single lookup: one student by code or national ID (SchoolActionTask 1: online with the
    // school's session, else from the synced copy), and the ways on to the unified e-mail and the
    // batch lookup.
    public void startStudentSearch(String school) {
        if (!checkSchoolAccess(school)) return;
        showPage("الاستعلام الفردي • " + getSchoolDisplayName(school));
        addTextView("كود التلميذ أو الرقم القومي", 13, textColor, true);
        EditText field = new EditText(this);
        field.setTextColor(textColor);
        field.setHint("كود التلميذ أو الرقم القومي ١٤ رقم");
        field.setTag("studentSearch");
        contentLayout.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addButton("ابحث", () -> runSafely(new SchoolActionTask(this, field, school, 1)));
        addButton2("البريد الموحد بكود الطالب", new ActionTask2(this, school, 21));
        addButton2("البحث المجمع بالأرقام القومية", new ActionRunnable(this, school, 25));
        addButton2("رجوع لشؤون الطلاب", new ActionRunnable(this, school, 22));
    }
    public void showNumberSearch(String school) {
        startStudentSearch(school);
    }
    public void showNationalIdSearch(String school) {
        startStudentSearch(school);
    }
    // A read-only result (a student, a unified e-mail) with its source note; it can be copied or
    // shared (SchoolActionTask3 26, 27), or a new lookup started (28).
    public void showSearchResult(String school, String text, String note) {
        runOnUiThread(() -> {
            showPage("نتيجة البحث");
            addCard(text, note);
            addButton2("نسخ النتيجة", new SchoolActionTask3(this, text, 26));
            addButton2("مشاركة على واتساب", new SchoolActionTask3(this, text, 27));
            addButton2("بحث جديد", new SchoolActionTask3(this, school, 28));
            addButton2("رجوع لشؤون الطلاب", new ActionRunnable(this, school, 22));
        });
    }
    // A SchoolActionTask button (the unified e-mail read, ActionTask2 21) reads the ministry off
    // the UI thread; its result comes back through showSearchResult, a failure as the app's message.
    public void addButton2(String label, SchoolActionTask task) {
        addButton2(label, (Runnable) () -> new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                runOnUiThread(() -> showErrorDialog(e));
            }
        }, "school-read").start());
    }
    // A lookup asked from another page (ActionTask 4 by code): the same search as the page's.
    public void requestStudent(String school, String code, String nationalId, String by, Map result) {
        EditText field = new EditText(this);
        field.setText("code".equals(by) ? code : nationalId);
        runSafely(new SchoolActionTask(this, field, school, 1));
    }
    // Looks the national IDs up one by one (BatchLookupTask): online while the school's session
    // holds, else in the synced copy; the results page follows.
    public void runBatchSearch(String school, ArrayList<String> nationalIds) {
        if (!checkSchoolAccess(school)) return;
        app.school.BatchLookupTask batch = new app.school.BatchLookupTask(this, school, nationalIds, isLoggedIn(school) ? getCachedSchool(school) : null, new JSONObject[1]);
        startBackgroundTask("البحث المجمع", batch, batch);
    }
    // The national IDs read from a spreadsheet (SchoolTaskCallback 11) go straight to the batch.
    public void importNationalIds(String school, ArrayList<String> nationalIds) {
        android.widget.Toast.makeText(this, "اتقرأ " + nationalIds.size() + " رقم قومي من الملف", android.widget.Toast.LENGTH_SHORT).show();
        runBatchSearch(school, nationalIds);
    }
    // The batch lookup: national IDs typed one a line (or separated by commas), checked and
    // deduplicated by SchoolActionTask 2, or read from a spreadsheet (ActionTask2 18).
    public void showGroupSearch(String school) {
        if (!checkSchoolAccess(school)) return;
        showPage("البحث المجمع • " + getSchoolDisplayName(school));
        addTextView("الأرقام القومية، رقم في كل سطر", 13, textColor, true);
        EditText field = new EditText(this);
        field.setTextColor(textColor);
        field.setMinLines(5);
        field.setHint("رقم قومي ١٤ رقم في كل سطر");
        field.setTag("batchSearch");
        contentLayout.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addButton("ابحث", () -> runSafely(new SchoolActionTask(this, field, school, 2)));
        addButton2("استيراد الأرقام من Excel", new ActionTask2(this, school, 18));
        addButton2("رجوع لشؤون الطلاب", new ActionRunnable(this, school, 22));
    }
    // The student editor on the school's synced copy: the grade (pendingSchool) and the students
    // picked in it (orderedKeys, in the order picked, found by name or code through activeUser),
    // the field to change (editField: 0-4 text, 5 religion, 6 status, class, languages and
    // merge, 7 a move to another grade) and its value (formValues "text" and the choices "s1" to
    // "s5"); then the preview (ActionTask 0), the Excel for editing (ActionTask2 27 and 28) and the
    // name corrections (ActionRunnable 9).
    public void showStudentEditor(String school) {
        JSONObject copy = loadJsonCached(school);
        showPage("تعديل بيانات التلميذ");
        LinkedHashMap<String, String> grades = copy == null ? new LinkedHashMap<>() : JsonUtils.gradeNames(copy);
        if (grades.isEmpty()) {
            addInfoCard("محتاج مزامنة الأول", "قائمة التلاميذ من النسخة المحفوظة");
            addButton2("رجوع", () -> showReportMenu(school));
            return;
        }
        ArrayList<String> gradeKeys = new ArrayList<>(grades.keySet());
        if (!gradeKeys.contains(pendingSchool)) pendingSchool = gradeKeys.get(0);
        // A new field starts with no choices made.
        if (!String.valueOf(editField).equals(formValues.get("field"))) {
            for (int i = 1; i <= 5; i++) formValues.remove("s" + i);
            formValues.put("field", String.valueOf(editField));
        }
        addButton2("الصف: " + grades.get(pendingSchool), () -> pickOption("الصف", new ArrayList<>(grades.values()), which -> {
            saveFormToState();
            pendingSchool = gradeKeys.get(which);
            orderedKeys.clear();
            showStudentEditor(school);
        }));
        EditText filter = new EditText(this);
        filter.setTag("filter");
        filter.setHint("بحث بالاسم أو الكود");
        filter.setText(activeUser);
        contentLayout.addView(filter);
        addButton2("بحث", () -> {
            saveFormToState();
            showStudentEditor(school);
        });
        ArrayList<String> shown = new ArrayList<>();
        try {
            JSONArray students = JsonUtils.studentsOfGrade(pendingSchool, copy);
            String query = StudentEditUtils.normalize(activeUser);
            for (int i = 0; i < students.length(); i++) {
                JSONObject student = StudentJson.details(students.getJSONObject(i));
                String code = FieldReader.first(student, "code", "studentCode");
                String name = StudentJson.fullName(student);
                if (!query.isEmpty() && !StudentEditUtils.normalize(name).contains(query) && !code.contains(query)) continue;
                shown.add(code);
                android.widget.CheckBox box = new android.widget.CheckBox(this);
                box.setText(name + " • " + code + " • فصل " + FieldReader.first(student, "classNumber", "classId"));
                box.setChecked(orderedKeys.contains(code));
                box.setOnCheckedChangeListener((view, checked) -> {
                    orderedKeys.remove(code);
                    if (checked) orderedKeys.add(code);
                    ((TextView) contentLayout.findViewWithTag("chosen")).setText("المختارين: " + orderedKeys.size());
                });
                contentLayout.addView(box);
            }
        } catch (Exception e) {
            showErrorDialog(e);
        }
        addButton2("تحديد الكل", () -> {
            saveFormToState();
            for (String code : shown) if (!orderedKeys.contains(code)) orderedKeys.add(code);
            showStudentEditor(school);
        });
        String[] fieldLabels = {"الاسم", "اسم الأم", "العنوان", "التليفون", "الموبايل", "الديانة", "حالة القيد والفصل واللغات والدمج", "نقل لصف تاني"};
        addButton2("التعديل: " + fieldLabels[Math.min(editField, 7)], () -> pickOption("التعديل", java.util.Arrays.asList(fieldLabels), new SelectionConsumer(this, school, 1)));
        ArrayList<String> unchanged = new ArrayList<>();
        unchanged.add("بدون تغيير");
        if (editField <= 4) {
            EditText text = new EditText(this);
            text.setTag("text");
            text.setHint("القيمة الجديدة");
            text.setText(formValues.getOrDefault("text", ""));
            contentLayout.addView(text);
        } else if (editField == 5) {
            addChoice(school, "الديانة", "s1", StudentEditUtils.buildOptions(StudentEditUtils.religions), false);
        } else if (editField == 6) {
            ArrayList<String> statuses = new ArrayList<>(unchanged);
            for (Object row : StudentEditUtils.statusOptions(Integer.parseInt(pendingSchool))) statuses.add(((String[]) row)[1]);
            addChoice(school, "حالة القيد", "s1", statuses, false);
            ArrayList<String> classes = new ArrayList<>(unchanged);
            for (Object number : loadClassNumbers(school, pendingSchool, copy)) classes.add(String.valueOf(number));
            addChoice(school, "الفصل", "s2", classes, false);
            ArrayList<String> languages = new ArrayList<>(unchanged);
            languages.addAll(StudentEditUtils.buildOptions(StudentEditUtils.languages));
            addChoice(school, "اللغة الأولى", "s3", languages, false);
            addChoice(school, "اللغة الثانية", "s4", languages, false);
            ArrayList<String> merge = new ArrayList<>(unchanged);
            merge.addAll(StudentEditUtils.buildOptions(StudentEditUtils.mergeOptions));
            addChoice(school, "الدمج", "s5", merge, false);
        } else {
            addChoice(school, "الصف الجديد", "s1", new ArrayList<>(grades.values()), true);
            String track = gradeKeys.get(Math.min(getStateInt("s1"), gradeKeys.size() - 1));
            ArrayList<String> classes = new ArrayList<>();
            for (Object number : loadClassNumbers(school, track, copy)) classes.add(String.valueOf(number));
            if (!classes.isEmpty()) addChoice(school, "الفصل", "s2", classes, false);
            ArrayList<String> statuses = new ArrayList<>(unchanged);
            for (Object row : StudentEditUtils.statusOptions(Integer.parseInt(track))) statuses.add(((String[]) row)[1]);
            addChoice(school, "حالة القيد", "s3", statuses, false);
        }
        addInfoMessage("المختارين: " + orderedKeys.size());
        contentLayout.getChildAt(contentLayout.getChildCount() - 1).setTag("chosen");
        addButton("معاينة التعديل", new ActionTask(this, school, gradeKeys, copy, 0));
        int parts = (orderedKeys.size() + 49) / 50;
        addButton2("تصدير Excel للتعديل" + (parts > 1 ? " (جزء " + (exportPageIndex % parts + 1) + " من " + parts + ")" : ""), new ActionTask2(this, school, 27));
        addButton2("استيراد Excel", new ActionTask2(this, school, 28));
        addButton2("تصحيح الأسماء", new ActionRunnable(this, school, 9));
        addButton2("رجوع", () -> showReportMenu(school));
    }
    // A button naming a choice and its current option; a pick keeps its position under key (a
    // new grade also clears its class, SelectionConsumer 0) and redraws the editor.
    private void addChoice(String school, String label, String key, List<String> options, boolean newGrade) {
        int chosen = Math.min(getStateInt(key), options.size() - 1);
        addButton2(label + ": " + options.get(chosen), () -> pickOption(label, options, which -> {
            saveFormToState();
            formValues.put(key, String.valueOf(which));
            if (newGrade) new SelectionConsumer(this, school, 0).accept(which);
            else showStudentEditor(school);
        }));
    }
    // A list dialog whose pick goes to onPick.
    private void pickOption(String title, List<String> options, IntConsumer onPick) {
        new AlertDialog.Builder(this).setTitle(title).setItems(options.toArray(new String[0]), (dialog, which) -> onPick.accept(which)).show();
    }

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
        pickedWeek = 0;
        displayedEditable = false;
        loadWeekDetails(getCachedSchool(school), school);
        displayedWeek = batchSize;
    }

    // Sends the edits (student code -> changes) to the preview: ExportTask6 0 reads each student
    // from the site and checks the change and any class move; each student gets an empty map of
    // the choices still open (absenceData, keyed as StudentChoiceListener reads it), then
    // SchoolTaskCallback 9 shows the preview.
    public void submitEdits(String school, Map edits) {
        if (!checkSchoolAccess(school)) return;
        startBackgroundTask("معاينة التعديل", new ExportTask6(this, school, edits, 0), result -> {
            for (Object record : (List) result) absenceData.put(((StudentRecord) record).code, new HashMap<>());
            new SchoolTaskCallback(this, school, 9).accept(result);
        });
    }
    // Copies the transfer form on screen into transferForm (the birth date as its digits) and the
    // dependency picked on the activity; fields not on screen keep their values.
    public void readFormIntoRecord() {
        TransferRequest request = transferForm;
        if (request == null) return;
        request.dependency = dependency;
        String[] keys = {"birthDate", "guardianName", "guardianId", "guardianAddress", "guardianMobile", "phone", "email", "transferReason"};
        for (String key : keys) {
            android.view.View view = contentLayout.findViewWithTag("transfer/" + key);
            if (!(view instanceof EditText)) continue;
            String text = ((EditText) view).getText().toString().trim();
            switch (key) {
                case "birthDate": request.birthDate = text.replaceAll("[^0-9]", ""); break;
                case "guardianName": request.guardianName = text; break;
                case "guardianId": request.guardianId = CryptoUtils.normalizeDigits(text); break;
                case "guardianAddress": request.guardianAddress = text; break;
                case "guardianMobile": request.guardianMobile = CryptoUtils.normalizeDigits(text); break;
                case "phone": request.phone = CryptoUtils.normalizeDigits(text); break;
                case "email": request.email = text; break;
                default: request.transferReason = text; break;
            }
        }
    }
    // The editor's typed values into formValues: the new value ("text") and the search (activeUser).
    public void saveFormToState() {
        Object text = contentLayout.findViewWithTag("text");
        if (text instanceof EditText) formValues.put("text", ((EditText) text).getText().toString());
        Object filter = contentLayout.findViewWithTag("filter");
        if (filter instanceof EditText) activeUser = ((EditText) filter).getText().toString().trim();
    }
    // The class numbers of one grade in the synced copy (copy, else the stored one), in order.
    public List loadClassNumbers(String school, String track, JSONObject copy) {
        JSONArray students = JsonUtils.studentsOfGrade(track, copy == null ? loadSchoolData(school) : copy);
        java.util.TreeSet<Integer> classes = new java.util.TreeSet<>();
        for (int i = 0; i < students.length(); i++) {
            try {
                String number = FieldReader.first(StudentJson.details(students.getJSONObject(i)), "classNumber", "classId");
                if (number.matches("[0-9]{1,3}")) classes.add(Integer.valueOf(number));
            } catch (Exception ignored) {
            }
        }
        return new ArrayList<>(classes);
    }
    // A transfer PDF is read through the school's ministry session.
    public boolean checkTransferAllowed(String school, Runnable next) {
        return checkRoster(school, next);
    }
    // The synced copy's student of that code (or national ID); null without a copy or a match.
    public JSONObject findStudent(String school, String key) {
        JSONObject copy = loadJsonCached(school);
        try {
            return copy == null ? null : JsonUtils.findStudent(key, copy);
        } catch (Exception e) {
            return null;
        }
    }
    // The name-quality review of the synced copy: SchoolTaskCallback 0 flags the names, 1 shows them.
    public void showNameCorrections(String school) {
        if (!checkSchoolAccess(school)) return;
        checkedIds.clear();
        pageIndex = 0;
        startBackgroundTask("مراجعة جودة الأسماء", new SchoolTaskCallback(this, school, 0), new SchoolTaskCallback(this, school, 1));
    }
    // The edited sheet's valid rows (code -> changes) go to the same preview as the editor's edits.
    public void showImportedRows(String school, Map rows) {
        submitEdits(school, rows);
    }
    // Asks before saving the first 50 of the checked students (the rest are the next batch);
    // SaveConfirmListener asks once more for a grade, class or status change.
    public void showSaveConfirmation(String school, ArrayList items) {
        int size = Math.min(50, items.size());
        ArrayList batch = new ArrayList(items.subList(0, size));
        ArrayList rest = new ArrayList(items.subList(size, items.size()));
        int moves = 0;
        int heavy = 0;
        for (Object item : batch) {
            JSONObject source = ((StudentRecord) item).details.source;
            if (source.has("levelId") || source.has("classId") || source.has("statusId")) moves++;
            if (StudentExport.heavyStatuses.contains(source.optString("statusId"))) heavy++;
        }
        new AlertDialog.Builder(this).setTitle("حفظ على الموقع")
                .setMessage("هيتحفظ " + batch.size() + " تلميذ على موقع الوزارة" + (rest.isEmpty() ? "" : "، والباقي " + rest.size() + " في الدفعة التالية") + ".")
                .setPositiveButton("حفظ", new SaveConfirmListener(this, moves, heavy, school, batch, rest))
                .setNegativeButton("إلغاء", null).show();
    }
    // Runs work off the UI thread under a page titled for it, with a stop button; SyncStepTask 2 hands
    // the result to done on the UI thread (or the failure to MainActivityTask 2) while this is
    // still the latest request.
    public void startBackgroundTask(String title, CallableTask work, ResultConsumer done) {
        int requestId = ++batchSize;
        showPage(title);
        addInfoMessage("جاري التنفيذ…");
        BackgroundWorker worker = new BackgroundWorker();
        worker.thread = new Thread(new SyncStepTask(this, work, worker, requestId, done), "task-" + requestId);
        loaderTask = worker;
        addButton2("إيقاف", () -> {
            worker.running = true;
            worker.thread.interrupt();
            SchoolApiClient.stopThread(worker.thread);
        });
        taskLines = new android.view.View[]{contentLayout.getChildAt(0), contentLayout.getChildAt(1)};
        worker.thread.start();
    }

    android.view.View[] taskLines;

    // Takes the running line and the stop button off the task's page once its task has ended.
    public void endBackgroundTask() {
        for (android.view.View line : taskLines) contentLayout.removeView(line);
    }
    // The preview's ready students go to the save, with the choices kept.
    public void savePageState(String school, ArrayList<StudentRecord> students) {
        saveMapToPrefs(school, absenceData);
        showSaveConfirmation(school, students);
    }
    // The name-correction page: the flagged names first, then every other student, 50 a page
    // (pageIndex, RetryTask 0/1), each with a box for the corrected name (the suggestion, or what
    // was typed, kept in formValues "name/" + code). Checked students (checkedIds, select all by
    // DialogClickListener3) with a new name go to the preview through ActionTask 3.
    public void renderStudentList(String school, ListPair list) {
        LinkedHashMap<String, String[]> rows = new LinkedHashMap<>();
        for (Object item : list.first) {
            Credentials flag = (Credentials) item;
            String[] row = rows.get(flag.session.label);
            if (row == null) rows.put(flag.session.label, new String[]{flag.session.label, flag.session.value, flag.deviceId, flag.token, flag.session.description});
            else row[3] = row[3] + "، " + flag.token;
        }
        int flagged = rows.size();
        for (Object item : list.second) {
            LabeledValue student = (LabeledValue) item;
            if (!rows.containsKey(student.label)) rows.put(student.label, new String[]{student.label, student.value, "", "", student.description});
        }
        ArrayList<String[]> all = new ArrayList<>(rows.values());
        for (String[] row : all) {
            String typed = formValues.get("name/" + row[0]);
            if (typed != null) row[2] = typed;
        }
        int pages = Math.max(1, (all.size() + 49) / 50);
        pageIndex = Math.max(0, Math.min(pageIndex, pages - 1));
        List<String[]> page = all.subList(pageIndex * 50, Math.min(all.size(), pageIndex * 50 + 50));
        ArrayList<String> pageCodes = new ArrayList<>();
        for (String[] row : page) pageCodes.add(row[0]);
        showPage("تصحيح الأسماء");
        addTextView("أسماء محتاجة مراجعة: " + flagged + " من " + list.second.size(), 14, textColor, true);
        android.widget.CheckBox selectAll = new android.widget.CheckBox(this);
        selectAll.setText("تحديد الكل");
        selectAll.setChecked(!pageCodes.isEmpty() && checkedIds.containsAll(pageCodes));
        selectAll.setOnClickListener(new DialogClickListener3(this, selectAll, pageCodes, school, list, 1));
        contentLayout.addView(selectAll);
        for (String[] row : page) {
            android.widget.CheckBox box = new android.widget.CheckBox(this);
            box.setText(row[1] + " • " + row[0] + (row[4].isEmpty() ? "" : " • " + row[4]) + (row[3].isEmpty() ? "" : "\n⚠ " + row[3]));
            box.setChecked(checkedIds.contains(row[0]));
            box.setOnCheckedChangeListener((view, checked) -> {
                if (checked) checkedIds.add(row[0]);
                else checkedIds.remove(row[0]);
            });
            contentLayout.addView(box);
            EditText name = new EditText(this);
            name.setHint("الاسم الصحيح");
            name.setText(row[2]);
            name.setTag("name/" + row[0]);
            name.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(android.text.Editable s) {
                    row[2] = JsonUtils.collapseSpaces(s.toString());
                    formValues.put("name/" + row[0], row[2]);
                }
            });
            contentLayout.addView(name);
        }
        if (pages > 1) {
            addInfoMessage("صفحة " + (pageIndex + 1) + " من " + pages);
            if (pageIndex > 0) addButton2("السابق", new RetryTask(this, school, list, 0));
            if (pageIndex < pages - 1) addButton2("التالي", new RetryTask(this, school, list, 1));
        }
        addButton("معاينة الأسماء المختارة", new ActionTask(this, school, all, list, 3));
        addButton2("رجوع", () -> showReportMenu(school));
    }
    // Picks a language for every previewed student whose language is still open (field "lang1" or
    // "lang2"), keeps it as that student's choice and shows it in the preview (ExportTask2 2).
    public void chooseLanguage(String school, String field) {
        String[][] languages = StudentEditUtils.languages;
        new AlertDialog.Builder(this).setTitle(field.equals("lang1") ? "اللغة الأجنبية الأولى" : "اللغة الأجنبية الثانية")
                .setItems((String[]) StudentEditUtils.buildOptions(languages).toArray(new String[0]), (dialog, which) -> {
                    for (StudentRecord record : categoryList) {
                        Map choices = record.details == null ? null : absenceData.get(record.code);
                        if (choices == null || !record.details.flags.remove(field)) continue;
                        choices.put(field, languages[which][0]);
                        record.details.rows.add(new String[]{field.equals("lang1") ? "اللغة الأولى" : "اللغة الثانية", "", languages[which][1]});
                    }
                    saveMapToPrefs(school, absenceData);
                    new ExportTask2(2, this, school, new ArrayList(categoryList)).run();
                }).show();
    }
    // Back from a preview that no page started: the editor again.
    public void saveAndLoadAll(String school) {
        showStudentEditor(school);
    }
    // The device's transport key pair (the school's requests use the device's one).
    public KeyPair getTransportKeyPair(String school) {
        return getTransportKeyPair();
    }
    // The lists and forms made from the synced copy of the school.
    public void showOfflineReports(String school) {
        if (!checkSchoolAccess(school)) return;
        showPage("تقارير من النسخة المحلية • " + getSchoolDisplayName(school));
        String sync = getLastSyncLabel(school);
        addInfoMessage(sync.isEmpty() ? "لسه مفيش مزامنة للمدرسة دي" : sync);
        addButton2("سجلات Excel", new ActionRunnable(this, school, 29));
        addButton2("قوائم القبول والتقديم", new SchoolActionTask3(this, school, 16));
        addButton2("ميزانية أعداد التلاميذ", new ActionRunnable(this, school, 6));
        addButton2("استمارة الإحصاء الرسمية", new ActionTask2(this, school, 24));
        addButton2("رجوع للتقارير", new SchoolActionTask3(this, school, 12));
    }

    // The registers change the students they read (the trial masking), so they get a copy.
    public JSONObject loadExportRoster(String school) {
        try {
            return new JSONObject(loadSchoolData(school).toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject loadClassRoster(String school) {
        return loadSchoolData(school);
    }

    // A table that scrolls sideways: a header row, then the rows, each cell the given width (dp).
    // With a note, each row ends in a button so labelled that runs the row's entry of marks.
    public void buildTable(List<String> header, int[] widths, List rows, String note, List marks, int textSize) {
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(this);
        LinearLayout table = UiFactory.makeLinearLayout(this, 1);
        ArrayList<List<String>> all = new ArrayList<>();
        all.add(header);
        for (Object row : rows) all.add((List<String>) row);
        for (int r = 0; r < all.size(); r++) {
            LinearLayout line = UiFactory.makeLinearLayout(this, 0);
            List<String> cells = all.get(r);
            for (int c = 0; c < cells.size(); c++) {
                TextView cell = UiFactory.makeTextView(this, cells.get(c), textSize, textColor, r == 0);
                cell.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
                line.addView(cell, new LinearLayout.LayoutParams(dpToPx(c < widths.length ? widths[c] : 80), -2));
            }
            if (note != null && marks != null && r > 0) {
                TextView action = UiFactory.makeButton(this, note, false, null);
                action.setOnClickListener(new app.school.IndexedButtonListener(this, marks, r - 1, 1));
                line.addView(action, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            table.addView(line);
        }
        scroll.addView(table);
        contentLayout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainHandler.post(new app.school.BackgroundTask(this, contentLayout.getParent(), table, 0));
    }

    // The reports of the school: the ministry's PDF reports, the lists and forms of the synced
    // copy, the class lists, transfers, exemptions and the review and class sheets ZIPs.
    public void showReports(String school) {
        if (!checkSchoolAccess(school)) return;
        showPage("تقارير وإحصاءات • " + getSchoolDisplayName(school));
        addButton("تقارير الوزارة PDF", new ActionTask2(this, school, 0));
        addButton2("تقارير من النسخة المحلية", new SchoolActionTask3(this, school, 17));
        addButton2("كشوف طلبة الفصول", new SchoolActionTask3(this, school, 6));
        addButton2("المنقولون Excel", new SchoolActionTask3(this, school, 8));
        addButton2("متابعة وتقرير الإعفاءات", new SchoolActionTask3(this, school, 7));
        addButton2("صفوف تقارير مراجعة الطلبة", new SchoolActionTask3(this, school, 11));
        addButton2("صفوف كشوف الفصول", new SchoolActionTask3(this, school, 13));
        addButton2("رجوع", () -> showMoreMenu(school));
    }

    // The pupil budget page (SchoolTaskCallback 6).
    public void showStudentCounts(String school) {
        if (checkSchoolAccess(school)) runSafely(new app.school.SchoolTaskCallback(this, school, 6));
    }

    // Small tables: a row of one cell is a note, the first row of several cells the bold header.
    public void buildRowGroups(ArrayList<List<String>> rows) {
        boolean first = true;
        for (List<String> row : rows) {
            if (row.size() == 1) {
                addNote(row.get(0), 12, hintColor, false);
                continue;
            }
            LinearLayout line = UiFactory.makeLinearLayout(this, 0);
            for (String text : row) line.addView(UiFactory.makeTextView(this, text, 12.0f, textColor, first), new LinearLayout.LayoutParams(0, -2, 1.0f));
            line.setPadding(0, dpToPx(3), 0, dpToPx(3));
            contentLayout.addView(line);
            first = false;
        }
    }

    // The synced copy the forms count, as a copy.
    public JSONObject buildSchoolExport(String school) {
        return loadExportRoster(school);
    }

    // The grades of the school from the ministry; each opens its classes (ClassListTask 1).
    public void showGradeSummary(String school) {
        if (!checkSchoolAccess(school)) return;
        CachedBatch session = getCachedSchool(school);
        if (session == null) {
            showMessage("سجّل دخول المدرسة الأول");
            return;
        }
        showPage("كشوف طلبة الفصول • " + getSchoolDisplayName(school));
        addInfoMessage("بنجيب صفوف المدرسة من الوزارة…");
        operationRunning = true;
        new Thread(() -> {
            try {
                LinkedHashMap<String, String> grades = createApiClient(school).grades(school);
                runOnUiThread(() -> {
                    operationRunning = false;
                    showPage("كشوف طلبة الفصول • " + getSchoolDisplayName(school));
                    if (grades.isEmpty()) addInfoMessage("الوزارة مرجعتش صفوف للمدرسة دي");
                    for (Map.Entry<String, String> grade : grades.entrySet()) {
                        addButton2(grade.getValue(), new app.school.ClassListTask(1, session, this, grade.getKey(), grade.getValue(), school));
                    }
                    addButton2("رجوع للتقارير", new SchoolActionTask3(this, school, 12));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    operationRunning = false;
                    showPage("كشوف طلبة الفصول • " + getSchoolDisplayName(school));
                    addButton2("رجوع للتقارير", new SchoolActionTask3(this, school, 12));
                    showErrorDialog(e);
                });
            }
        }, "grades-" + school).start();
    }

    // A downloaded file is kept in downloads/ under its school, kind and numbers.
    public void saveBytes(String subject, String term, int kind, int year, byte[] data) {
        File folder = new File(getFilesDir(), "downloads");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, (subject + "-" + term + "-" + kind + "-" + year).replaceAll("[\\\\/:*?\"<>|]", "_") + ".bin"))) {
            out.write(data);
        } catch (Exception ignored) {
            // The copy is a convenience: the file still goes to the export dialog.
        }
    }
    // Reads the school's exemptions report in the background (ReportPagesTask 5, with its checks) and
    // shows it as a table with its export button (SchoolTaskCallback 16).
    public void loadExemptionReport(String school) {
        if (!checkSchoolAccess(school)) return;
        CachedBatch session = getCachedSchool(school);
        if (session == null) {
            showMessage("سجّل دخول المدرسة الأول");
            return;
        }
        startBackgroundTask("تقرير الإعفاءات", new ReportPagesTask(this, school, session, 5), new SchoolTaskCallback(this, school, 16));
    }
    // The school's grades (key to name, in the ministry's order) through the session, for the
    // class-sheets and review pages (ReportPagesTask 0, 2, 4).
    public Map fetchGrades(CachedBatch session, String school) {
        try {
            return new SchoolApiClient(licensedSchools(), session, new SchoolPanelTask(this, 3)).grades(school);
        } catch (Exception e) {
            throw new IllegalStateException(ErrorFormatter.format(e), e);
        }
    }

    public Map fetchClasses(CachedBatch session, String school) {
        return fetchGrades(session, school);
    }
    // The ministry's PDF reports of the school: one button a report kind (IndexedButtonListener 0).
    public void showPdfReports(String school) {
        if (!checkSchoolAccess(school)) return;
        showPage("تقارير الوزارة PDF • " + getSchoolDisplayName(school));
        addInfoMessage(isLoggedIn(school) ? "التقرير بيتنزل من موقع الوزارة بجلسة المدرسة" : "سجّل دخول المدرسة الأول عشان تنزل التقارير");
        for (int i = 0; i < SchoolApiClient.reportTypes.length; i++) {
            TextView button = UiFactory.makeButton(this, SchoolApiClient.reportTypes[i][1], false, null);
            button.setOnClickListener(new app.school.IndexedButtonListener(this, school, i, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dpToPx(8);
            contentLayout.addView(button, params);
        }
        addButton2("تقارير من النسخة المحلية", new SchoolActionTask3(this, school, 17));
        addButton2("رجوع للتقارير", new SchoolActionTask3(this, school, 12));
    }

    // Downloads one report in the background (LoginTask.get) and hands it to ExportTask4.accept.
    public void downloadReport(String school, int index) {
        if (!checkSchoolAccess(school)) return;
        CachedBatch session = getCachedSchool(school);
        if (session == null) {
            showMessage("سجّل دخول المدرسة الأول");
            return;
        }
        if (operationRunning) return;
        operationRunning = true;
        showPage("تنزيل " + SchoolApiClient.reportTypes[index][1]);
        addInfoMessage("بننزل التقرير من الوزارة…");
        new Thread(() -> {
            try {
                byte[] pdf = (byte[]) new LoginTask(this, session, school, index).get();
                runOnUiThread(() -> {
                    operationRunning = false;
                    new ExportTask4(this, school, index).accept(pdf);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    operationRunning = false;
                    showPdfReports(school);
                    showErrorDialog(e);
                });
            }
        }, "report-" + school).start();
    }

    public void saveDownload(String school, String kind, int index, int year, byte[] data) {
        saveBytes(school, kind, index, year, data);
    }
    // Every export ends here, from any thread: the file name gets the extension of its type when
    // it has none, and the export dialog opens on the main thread.
    public void handleExportResult(byte[] data, String fileName, String mimeType) {
        String extension = mimeType.equals("application/pdf") ? ".pdf" : mimeType.equals("application/zip") ? ".zip"
                : mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ? ".xlsx" : "";
        String name = fileName.toLowerCase(Locale.ROOT).endsWith(extension) ? fileName : fileName + extension;
        runOnUiThread(() -> showExportDialog(data, name, mimeType));
    }

    public void saveFile(String school, byte[] data, String fileName, String mimeType) {
        handleExportResult(data, fileName, mimeType);
    }

    // The export kept by showExportDialog; null when there is none.
    public byte[] readDataFile() {
        File file = new File(getFilesDir(), "pending-export.bin");
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Writes the export to the place the user picked, then reads it back: 0 saved and the same
    // bytes read back, 1 written but it could not be read back, 2 the place did not open, 3 the
    // bytes read back differ, 4 the write failed.
    public int writeVerifiedToUri(Uri uri, byte[] data) {
        try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) return 2;
            out.write(data);
        } catch (FileNotFoundException | SecurityException e) {
            return 2;
        } catch (Exception e) {
            return 4;
        }
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return 1;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) back.write(buffer, 0, n);
        } catch (Exception e) {
            return 1;
        }
        return Arrays.equals(back.toByteArray(), data) ? 0 : 3;
    }

    public static String saveResultMessage(int result) {
        switch (result) {
            case 0: return "الملف اتحفظ";
            case 1: return "الملف اتكتب، بس مقدرناش نقراه تاني نتأكد منه. افتحه واتأكد إنه سليم قبل ما تعتمد عليه.";
            case 2: return "تعذر فتح مكان الحفظ. ابدأ التصدير من جديد واختار مكان تاني.";
            case 3: return "الملف اللي اتحفظ مش مطابق للبيانات. ابدأ التصدير من جديد واحفظه في مكان تاني.";
            default: return "تعذر كتابة الملف. ابدأ التصدير من جديد.";
        }
    }

    public void clearStashedExport() {
        new File(getFilesDir(), "pending-export.bin").delete();
    }

    // Drops the files shared earlier from the exports folder that the exports provider serves.
    public void clearShareFiles() {
        File[] files = new File(getCacheDir(), "exports").listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    // Shares the school's last export again.
    public void shareReport(String school) {
        if (checkSchoolAccess(school)) runSafely(new SaveOrShareTask(this, 1));
    }
    // The transfer form. Before a student is picked it offers the pick by name from the
    // synced copy (ActivityTask 0); then it shows the student, each list once the choice before it
    // is made (directorate ActionTask2 10, administration 15, dependency ExportTask2 0, school 20),
    // the guardian's fields, the relative record (SchoolCallback 22) and the register button
    // (ActionRunnable 20).
    public void showTransferRequest(String school) {
        if (!checkSchoolAccess(school)) return;
        if (transferForm == null) transferForm = new TransferRequest();
        TransferRequest request = transferForm;
        showPage("تسجيل طلب نقل");
        JSONObject copy = loadJsonCached(school);
        if (copy == null) {
            addInfoMessage("مفيش نسخة محلية للمدرسة دي. اعمل مزامنة بيانات الطلبة الأول");
            addButton2("رجوع لشؤون الطلبة", new ActionRunnable(this, school, 22));
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String[]> rows = new ArrayList<>();
        JSONArray students = copy.optJSONArray("students");
        for (int i = 0; students != null && i < students.length(); i++) {
            try {
                JSONObject student = StudentJson.details(students.getJSONObject(i));
                String code = students.getJSONObject(i).optString("code");
                names.add(StudentJson.fullName(student));
                rows.add(new String[]{code, StudentJson.fullName(student)});
            } catch (Exception ignored) {
            }
        }
        boolean picked = applicantJson != null && !request.studentCode.isEmpty();
        addButton(picked ? "اختار تلميذ تاني" : "اختار التلميذ بالاسم", new ActivityTask(this, names, school, rows, copy, 0));
        addButton2("طباعة طلبات النقل المسجلة ZIP", () -> {
            if (checkTransferAllowed(school, null)) startBackgroundTask("طلبات النقل المسجلة", new TransferGroupTask(this, school), new TransferTask(this, school, "transfers", 0));
        });
        if (!picked) {
            addButton2("رجوع لشؤون الطلبة", new ActionRunnable(this, school, 22));
            return;
        }
        if (request.studentId.isEmpty()) request.studentId = FieldReader.first(applicantJson, "studentId");
        JSONArray relatives = applicantJson.optJSONArray("relatives");
        addCard(request.studentName + " • " + request.studentCode, "الرقم القومي: " + request.nationalId + "\nالفصل: " + request.classCode
                + "\nسجلات أولياء الأمور: " + (relatives == null ? 0 : relatives.length()));
        addTransferField("birthDate", "تاريخ الميلاد", request.birthDate.isEmpty() ? FieldReader.first(applicantJson, "birthDate") : request.birthDate, InputType.TYPE_CLASS_TEXT);
        addButton2("المديرية: " + (request.directorate.isEmpty() ? "اختار" : jsonLabel(districtsJson, "brchCode", request.directorate, "brchDesc")), new ActionTask2(this, school, 10));
        if (!request.directorate.isEmpty() && administrationsJson != null) {
            orgsJson = administrationsJson;
            addButton2("الإدارة: " + (request.administration.isEmpty() ? "اختار" : administration), new ActionTask2(this, school, 15));
        }
        if (!request.administration.isEmpty() && guardiansJson != null) {
            addButton2("التبعية: " + (dependency.isEmpty() ? "اختار" : request.districtName + " • " + dependency), new ExportTask2(0, this, school, collectRelations()));
        }
        if (!dependency.isEmpty() && classesArray != null) {
            addButton2("المدرسة: " + (request.school.isEmpty() ? "اختار" : schoolName), new ActionTask2(this, school, 20));
        }
        addTransferField("guardianName", "اسم ولي الأمر", request.guardianName, InputType.TYPE_CLASS_TEXT);
        addTransferField("guardianId", "الرقم القومي لولي الأمر", request.guardianId.isEmpty() ? selectedFatherNationalId : request.guardianId, InputType.TYPE_CLASS_NUMBER);
        addTransferField("guardianAddress", "العنوان", request.guardianAddress.isEmpty() ? selectedAddress : request.guardianAddress, InputType.TYPE_CLASS_TEXT);
        addTransferField("guardianMobile", "المحمول", request.guardianMobile.isEmpty() ? selectedMobileNumber : request.guardianMobile, InputType.TYPE_CLASS_PHONE);
        addTransferField("phone", "التليفون", request.phone, InputType.TYPE_CLASS_PHONE);
        addTransferField("email", "الإيميل", request.email, InputType.TYPE_CLASS_TEXT);
        addTransferField("transferReason", "سبب النقل", request.transferReason, InputType.TYPE_CLASS_TEXT);
        if (relatedToJson != null) {
            addButton2("إنشاء سجل ولي الأمر", () -> {
                readFormIntoRecord();
                loadSpinnerFromJson(relatedToJson, "relatedToId", "relatedToName", "صلة القرابة", new SchoolCallback(this, school, 22));
            });
        }
        addButton("تسجيل الطلب", new ActionRunnable(this, school, 20));
        LinkedHashMap<String, String> printed = new LinkedHashMap<>();
        printed.put("studentCode", request.studentCode);
        printed.put("studentName", request.studentName);
        addButton2("طباعة طلب النقل PDF", new ActionTask(this, school, new String[]{request.studentName, request.studentCode}, printed, 5));
        addButton2("رجوع لشؤون الطلبة", new ActionRunnable(this, school, 22));
    }

    // One labelled field of the transfer form, found again by its tag ("transfer/<key>").
    private void addTransferField(String key, String label, String value, int inputType) {
        addTextView(label, 13, textColor, true);
        EditText field = new EditText(this);
        field.setInputType(inputType);
        field.setText(value);
        field.setTag("transfer/" + key);
        field.setBackground(createRoundedBox(Color.WHITE, Color.rgb(209, 221, 235), 10));
        field.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        contentLayout.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    // A list to pick from: the names ranked against the typed text (ActivityTask 5), the picked
    // row's index in names handed to onPick. A row is picked by a tap on it (a row is its own
    // button, so a tap on its text counts too).
    public void showSearchDialog(String hint, ArrayList names, IntConsumer onPick) {
        LinearLayout box = UiFactory.makeLinearLayout(this, 1);
        EditText query = new EditText(this);
        query.setHint(hint);
        box.addView(query);
        ArrayList<Integer> shown = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        AlertDialog[] dialog = new AlertDialog[1];
        IntConsumer pick = position -> {
            dialog[0].dismiss();
            onPick.accept(shown.get(position));
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.view.View row = super.getView(position, convertView, parent);
                row.setOnClickListener(v -> pick.accept(position));
                return row;
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        box.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(320)));
        ActivityTask rank = new ActivityTask(shown, labels, query, names, adapter);
        rank.run();
        dialog[0] = new AlertDialog.Builder(this).setTitle(hint).setView(box).setNegativeButton("إلغاء", null).show();
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { rank.run(); }
        });
    }

    // The distinct {district, dependency} pairs of the administration's schools (guardiansJson).
    public ArrayList collectRelations() {
        ArrayList<String[]> relations = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; guardiansJson != null && i < guardiansJson.length(); i++) {
            JSONObject school = guardiansJson.optJSONObject(i);
            String district = school == null ? "" : school.optString("districtName");
            String kind = school == null ? "" : school.optString("dependency");
            if (district.isEmpty() || kind.isEmpty() || !seen.add(district + "\n" + kind)) continue;
            relations.add(new String[]{district, kind});
        }
        return relations;
    }

    // The transfer's reads need the school's ministry session.
    public boolean checkRoster(String school, Runnable next) {
        if (isLoggedIn(school)) return true;
        showMessage("سجّل دخول المدرسة الأول");
        return false;
    }
    // What was printed last for the school (the student of a transfer PDF) and when.
    public void storePrintState(String school, Map state) {
        JSONObject printed = new JSONObject(state);
        try {
            printed.put("printedAt", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        getStatePrefs().edit().putString("lastPrint/" + school, printed.toString()).apply();
    }

    // ---- Weekly absences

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
        addInfoMessage("");
        TextView counts = (TextView) contentLayout.getChildAt(contentLayout.getChildCount() - 1);
        Runnable recount = () -> {
            int selected = 0;
            for (PendingRequest entry : selection.items) if (selectedCodes.contains(entry.session.code)) selected++;
            counts.setText("التلاميذ: " + total + " • محدد: " + selected + (selection.errors > 0 || selection.warnings > 0 ? " • قراءة النطاق غير مكتملة" : ""));
        };
        recount.run();
        addAbsenceMessage(school);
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
                recount.run();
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

    // Picks a spreadsheet (code 47); onActivityResult reads it on a thread (MainActivityTask 4),
    // which hands the bytes to onLoaded while no later request was started.
    public void openSpreadsheetPicker(BytesConsumer onLoaded) {
        spreadsheetConsumer = onLoaded;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/octet-stream"});
        launchIntent(intent, 47);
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
                ArrayList<SchoolWeek> weeks = new ArrayList<>();
                HashMap<String, Integer> limits = new HashMap<>();
                JSONArray weekList = setup.getJSONArray("weeks");
                for (int i = 0; i < weekList.length(); i++) {
                    JSONObject w = weekList.getJSONObject(i);
                    weeks.add(new SchoolWeek(w.getInt("weekNo"), w.optString("fromDate"), w.optString("toDate"), w.optString("weekName")));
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
                    SchoolWeek week = weeks.get(i);
                    HashMap<Integer, Object> read = new HashMap<>();
                    read.put(week.weekNo, client.weekAbsence(school, week.weekNo, null, 0));
                    ValidationResult roster = JsonUtils.mergeAbsences(classes, week.weekNo, new ProfileSnapshot(session.payload, classes, weeks, read));
                    runOnUiThread(new PrefetchTask(this, school, session, request, week, roster, i + 1, weeks.size()));
                }
                runOnUiThread(new LoadRunnable(this, school, session, request, pair, 1));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isRequestCurrent(school, session, request)) return;
                    absenceFlagged.remove(school);
                    runningThreads.remove(school);
                    putAbsenceMessage(school, "تحميل الأسابيع وقف: " + AppException.describeError(e));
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
            SchoolWeek week = (SchoolWeek) item;
            Object roster = read == null ? null : read.get(week.weekNo);
            if (!(roster instanceof ValidationResult)) {
                addCard(week.name, "لسه ما اتقراش");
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
            addCard(week.name, "غايبين: " + absent + (unknown > 0 ? " • من غير غياب مسجل: " + unknown : "") + names);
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
    // Saves one batch of previewed students (items) on the site; records are the students of the
    // next batch. StudentImportTask shows the result.
    public void absenceFlagged(String school, ArrayList items, ArrayList records) {
        ArrayList<String> codes = new ArrayList<>();
        for (Object item : items) codes.add(((StudentRecord) item).name);
        startBackgroundTask("حفظ التعديلات", () -> saveRecords(school, items), new StudentImportTask(this, school, codes, records, 0));
    }
    // Each student's body with the choices made in the preview (languages, merge, a name split by
    // hand) goes to the site; the first refusal stops the batch (the rest are skipped). A saved
    // student is read again: a field the site does not show is reported, and a language among
    // them is offered for a new save. The synced copy keeps what was saved.
    private ScoreBuffer saveRecords(String school, ArrayList items) throws Exception {
        SchoolApiClient client = createApiClient(school);
        ScoreBuffer score = new ScoreBuffer();
        String[] nameKeys = {"firstName", "fatherName", "gFatherName", "familyName"};
        for (Object item : items) {
            StudentRecord record = (StudentRecord) item;
            if (score.index) {
                score.count++;
                continue;
            }
            SchoolApiClient.throttle();
            JSONObject request = new JSONObject(record.details.request.toString());
            Map choices = absenceData.get(record.code);
            if (choices != null) {
                String[][] open = {{"lang1", "languageId1"}, {"lang2", "languageId2"}, {"merge", "mergeId"}};
                for (String[] choice : open) if (choices.get(choice[0]) != null) request.put(choice[1], choices.get(choice[0]));
                Object parts = record.details.selected.isEmpty() ? null : choices.get(record.details.selected + ".parts");
                if (parts != null) {
                    String[] split = ((String) parts).split("\\|", -1);
                    for (int i = 0; i < 4; i++) request.put(nameKeys[i], JsonUtils.collapseSpaces(i < split.length ? split[i] : ""));
                }
            }
            JSONObject sent = new JSONObject(request.toString());
            sent.remove("studentCode");
            try {
                String error = StudentEditUtils.validateResponse(client.fetchSaveResponse(school, request));
                if (!error.isEmpty()) {
                    score.items.add("✗ " + record.name + " " + error);
                    score.index = true;
                    continue;
                }
                score.done++;
                updateSyncedStudent(school, record.name, sent);
                String mismatch = StudentEditUtils.findMismatch(sent, client.fetchRecord(school, record.name));
                if (mismatch.isEmpty()) {
                    score.items.add("✓ " + record.name + " اتحفظ");
                } else {
                    score.items.add("⚠ " + record.name + " لسه مختلفة في: " + mismatch);
                    if (mismatch.contains("languageId")) score.results.add(record.name);
                }
            } catch (Exception e) {
                score.items.add("✗ " + record.name + " " + e.getMessage());
                score.index = true;
            }
        }
        return score;
    }
    // The synced copy of one student takes the saved values (and the name, grade and class they
    // make), in memory and in its file.
    private void updateSyncedStudent(String school, String code, JSONObject values) throws Exception {
        JSONObject copy = loadJsonCached(school);
        JSONArray students = copy == null ? null : copy.optJSONArray("students");
        for (int i = 0; students != null && i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i);
            if (!code.equals(student.optString("code"))) continue;
            JSONObject detail = student.optJSONObject("detail");
            JSONObject roster = student.optJSONObject("roster");
            if (detail == null) student.put("detail", detail = new JSONObject());
            for (java.util.Iterator<String> it = values.keys(); it.hasNext();) {
                String key = it.next();
                detail.put(key, values.get(key));
            }
            if (values.has("firstName")) {
                String name = StudentEditUtils.joinName(StudentEditUtils.pickFields(detail, "firstName", "fatherName", "gFatherName", "familyName"));
                detail.put("studentName", name);
                if (roster != null) roster.put("studentName", name);
            }
            if (values.has("classId")) {
                detail.put("classNumber", Integer.parseInt(values.getString("classId")));
                if (roster != null) roster.put("classNumber", Integer.parseInt(values.getString("classId")));
            }
            if (values.has("levelId")) {
                detail.put("gradeId", values.getString("levelId"));
                student.put("grade", values.getString("levelId"));
            }
        }
        if (copy == null) return;
        synchronized (this) {
            Files.write(new File(getFilesDir(), "sync-" + school + ".json").toPath(), copy.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
    // A school's weeks and classes once loaded: the week choice opens when the school's area waits
    // for them.
    public void recordAbsences(String school, Map data, List list) {
        if (school.equals(currentKey) && school.equals(selectedSchool)) showAbsenceWeek(school, list.isEmpty() ? 0 : ((SchoolWeek) list.get(0)).weekNo, displayedEditable);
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
            for (Object item : loaded.list) weeks.put(((SchoolWeek) item).weekNo, client.weekAbsence(school, ((SchoolWeek) item).weekNo, null, 0));
        } catch (Exception e) {
            throw new IllegalStateException(AppException.describeError(e), e);
        }
        return new ProfileSnapshot(source.payload, loaded.map, loaded.list, weeks);
    }

    // Once laid out, every row of a table takes the height of its tallest cell and the rows
    // alternate their shade.
    public void adjustRowSpacing(ScrollView scroll, LinearLayout rows) {
        for (int r = 0; r < rows.getChildCount(); r++) {
            if (!(rows.getChildAt(r) instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) rows.getChildAt(r);
            int height = 0;
            for (int c = 0; c < row.getChildCount(); c++) height = Math.max(height, row.getChildAt(c).getHeight());
            for (int c = 0; c < row.getChildCount(); c++) row.getChildAt(c).setMinimumHeight(height);
            row.setBackgroundColor(r == 0 ? shadeColor(accentColor, 0.16f) : r % 2 == 0 ? Color.rgb(244, 248, 252) : Color.WHITE);
        }
    }

    // Back to the students' page, where the registers and the school's reports start.
    public void showGraduationReportMenu(String school) {
        showReportMenu(school);
    }

    public void finishLoading() {
        operationRunning = false;
    }

    // The name review redrawn at pageIndex (RetryTask moves it a page back or forward).
    public void showRoomSchoolMenu(String text, ListPair rooms) {
        renderStudentList(text, rooms);
    }

    // The school's data from the ministry (governorate, administration, numbers, stage, type),
    // kept for the forms under "schoolMetadata/<school>".
    public void openSchoolDetails(String school) {
        if (!checkSchoolAccess(school)) return;
        showPage("بيانات المدرسة • " + getSchoolDisplayName(school));
        addInfoMessage("بنجيب بيانات المدرسة من الوزارة…");
        new Thread(() -> {
            try {
                JSONObject meta = createApiClient(school).fetchSchoolMetadata(school);
                getStatePrefs().edit().putString("schoolMetadata/" + school, meta.toString()).apply();
                runOnUiThread(() -> {
                    showPage("بيانات المدرسة • " + getSchoolDisplayName(school));
                    String[][] fields = {{"المديرية", "governorate"}, {"الإدارة", "administration"}, {"مسلسل المدرسة", "serial"}, {"الرقم التعريفى - الابنية", "building"}, {"الرقم الاحصائى", "statistical"}, {"المرحلة", "stage"}, {"التبعية", "type"}};
                    for (String[] field : fields) addCard(field[0], meta.optString(field[1], "ناقص"));
                    addButton2("رجوع للتقارير", new SchoolActionTask3(this, school, 12));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    addButton2("رجوع للتقارير", new SchoolActionTask3(this, school, 12));
                    showErrorDialog(e);
                });
            }
        }, "school-data-" + school).start();
    }
    // Puts a search result (SchoolActionTask3 26, a results row) on the clipboard.
    public void copyResult(String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("نتيجة البحث", text));
        android.widget.Toast.makeText(this, "اتنسخت النتيجة", android.widget.Toast.LENGTH_SHORT).show();
    }
    // Back to the single lookup (SchoolActionTask3 10 and 28).
    public void showSuccessScreen(String school) {
        startStudentSearch(school);
    }
    // A list of the items' labels; the picked item is kept in spinnerChoice before onPick runs.
    public void loadSpinnerFromJson(JSONArray items, String codeKey, String labelKey, String title, Runnable onPick) {
        if (items == null || items.length() == 0) {
            showMessage("القائمة فاضية");
            return;
        }
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) labels.add(items.optJSONObject(i).optString(labelKey) + " • " + items.optJSONObject(i).optString(codeKey));
        AlertDialog[] dialog = new AlertDialog[1];
        IntConsumer pick = which -> {
            dialog[0].dismiss();
            spinnerChoice = items.optJSONObject(which);
            onPick.run();
        };
        // A row is its own button, so a tap on its text picks it too.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.view.View row = super.getView(position, convertView, parent);
                row.setOnClickListener(v -> pick.accept(position));
                return row;
            }
        };
        dialog[0] = new AlertDialog.Builder(this).setTitle(title).setAdapter(adapter, null).setNegativeButton("إلغاء", null).show();
    }

    public JSONObject spinnerChoice;

    // The label of the item whose codeKey is code; the code itself when none matches.
    private static String jsonLabel(JSONArray items, String codeKey, String code, String labelKey) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && code.equals(item.optString(codeKey))) return item.optString(labelKey);
        }
        return code;
    }

    // The week and class choice of a school's loaded weeks: a week, and one class or all of them
    // (the classes become the page's params); "عرض الأسبوع" reads it (DialogTask -> readSelectedWeek).
    public void showAbsenceWeek(String key, int week, boolean editable) {
        showPage("الغياب الأسبوعي • " + getSchoolDisplayName(key));
        MapListPair loaded = absenceBySchool.get(key);
        addAbsenceMessage(key);
        if (loaded == null || loaded.list.isEmpty()) {
            addInfoMessage("مفيش أسابيع غياب على موقع الوزارة للمدرسة دي.");
            addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
            return;
        }
        ArrayList<String> weekLabels = new ArrayList<>();
        int chosen = 0;
        for (int i = 0; i < loaded.list.size(); i++) {
            SchoolWeek item = (SchoolWeek) loaded.list.get(i);
            weekLabels.add(item.name);
            if (item.weekNo == week) chosen = i;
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
            int picked = ((SchoolWeek) loaded.list.get(weeks.getSelectedItemPosition())).weekNo;
            LinkedHashMap<String, Object> scope = new LinkedHashMap<>();
            int position = classes.getSelectedItemPosition();
            if (position <= 0) scope.putAll(loaded.map);
            else scope.put(classKeys.get(position - 1), loaded.map.get(classKeys.get(position - 1)));
            pickedWeek = picked;
            new DialogTask(this, key, scope, picked, getCachedSchool(key), editable, 2).run();
        });
        addButton2("قائمة الغياب", new TaskRunnable2(this, false, key));
        addUploadChecks(key);
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    // The school's loading message (absenceMessages), tagged so that putAbsenceMessage updates it.
    private void addAbsenceMessage(String school) {
        String message = absenceMessages.get(school);
        if (message == null) return;
        addInfoMessage(message);
        contentLayout.getChildAt(contentLayout.getChildCount() - 1).setTag("absenceMessage/" + school);
    }

    // Keeps a school's loading message, and shows it on the page that shows that school's.
    public void putAbsenceMessage(String school, String message) {
        absenceMessages.put(school, message);
        TextView shown = contentLayout.findViewWithTag("absenceMessage/" + school);
        if (shown != null) shown.setText(message);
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

    // Keeps a map of maps (each entry as JSON) as the whole content of the preferences prefsName.
    public void saveMapToPrefs(String prefsName, Map map) {
        SharedPreferences.Editor editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            editor.putString(String.valueOf(key), value instanceof Map ? new JSONObject((Map) value).toString() : String.valueOf(value));
        }
        editor.apply();
    }
    // An option of the school's options page run by its label, as its button would run it.
    public void handleAction(String text) {
        showSchoolOptions(selectedSchool);
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            if (contentLayout.getChildAt(i) instanceof TextView && text.equals(((TextView) contentLayout.getChildAt(i)).getText().toString())) {
                contentLayout.getChildAt(i).performClick();
                return;
            }
        }
        showMessage("الاختيار ده مش موجود في خيارات المدرسة: " + text);
    }

    // The school's options (ActionTask2 2): sign-in, sync, forms and the display options.
    public void showSchoolOptions(String school) {
        if (!checkSchoolAccess(school)) return;
        showPage("خيارات المدرسة • " + getSchoolDisplayName(school));
        addButton2("تسجيل دخول الوزارة", new ActionTask2(this, school, 5));
        addButton2("مزامنة بيانات الطلبة", new ActionTask2(this, school, 23));
        addButton2("النماذج", new ActionTask2(this, school, 7));
        addButton2("خيارات العرض", new SchoolActionTask3(this, school, 15));
        addButton2("رجوع", () -> showMoreMenu(school));
    }

    // The options of the given list, one a line (SchoolActionTask3 15 gives the build's hidden
    // list); each asks before it runs (DialogClickListener 3 -> handleAction).
    public void showOptions(String school, String options) {
        showPage("خيارات العرض • " + getSchoolDisplayName(school));
        int shown = 0;
        for (String line : options.split("\n")) {
            String option = line.trim();
            if (option.isEmpty()) continue;
            shown++;
            addButton2(option, () -> new AlertDialog.Builder(this).setTitle(option).setMessage("تنفيذ الاختيار ده للمدرسة؟")
                    .setNegativeButton("إلغاء", null).setPositiveButton("تنفيذ", new app.school.DialogClickListener(this, option, 3)).show());
        }
        if (shown == 0) addInfoMessage("مفيش خيارات عرض إضافية في النسخة دي.");
        addButton2("رجوع", new ActionTask2(this, school, 2));
    }
    // The export folders of the school in folderScope, one per kind of export: the folder granted
    // (ImportTask's folder mode keeps it under "folder/<kind>/<school>") and a button to pick one
    // (the document tree picker, 45).
    public void refreshFolders() {
        showPage("مجلدات التصدير • " + getSchoolDisplayName(folderScope));
        String[][] kinds = {{"excel", "مجلد ملفات Excel"}, {"pdf", "مجلد ملفات PDF"}};
        for (String[] kind : kinds) {
            String folder = getPrefs().getString("folder/" + kind[0] + "/" + folderScope, "");
            addCard(kind[1], folder.isEmpty() ? "لسه مااخترتش مجلد" : Uri.parse(folder).getLastPathSegment());
            addButton2("اختيار " + kind[1], () -> {
                folderKey = kind[0];
                launchIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 45);
            });
        }
        addButton2("رجوع", () -> showMoreMenu(folderScope));
    }

    // The kinds of export that get a folder of their own.
    public boolean isValidFolderKey(String key) {
        return "excel".equals(key) || "pdf".equals(key);
    }
    // The app's name and version, what it is for, and the notice the first run accepted.
    public void showAboutScreen() {
        showPage("عن التطبيق");
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "";
        }
        addCard(getString(R.string.app_name), "الإصدار " + (version == null ? "" : version)
                + "\nأداة مساعدة لشغل المدرسة: شؤون الطلبة والغياب الأسبوعي والتقارير، من حساب المدرسة على موقع الوزارة.");
        addCard("تنبيه مهم", "التطبيق ده أداة مساعدة لشغل المدرسة، ومش تابع لوزارة التربية والتعليم. "
                + "اللي بتقراه أو بتبعته بيروح لموقع الوزارة بحسابك انت، وانت المسؤول عن صحة البيانات.");
        if (updateManager == null) updateManager = new app.school.UpdateManager(this);
        updateManager.button = UiFactory.makeButton(this, "", false, null);
        updateManager.button.setOnClickListener(new app.school.ActionClickListener2(updateManager, 0));
        contentLayout.addView(updateManager.button);
        updateManager.updateButton();
        addButton2("رجوع للرئيسية", new ActivityActionTask(this, 14));
    }

    public app.school.UpdateManager updateManager;

    // The forms made from the school's synced copy (ActionTask2 7).
    public void showFormsMenu(String school) {
        if (!checkSchoolAccess(school)) return;
        showPage("النماذج • " + getSchoolDisplayName(school));
        addButton2("استمارة الإحصاء الرسمية", new ActionTask2(this, school, 24));
        addButton2("ميزانية أعداد التلاميذ", new ActionRunnable(this, school, 6));
        addButton2("قوائم القبول والتقديم", new SchoolActionTask3(this, school, 16));
        addButton2("رجوع", () -> showMoreMenu(school));
    }
}
