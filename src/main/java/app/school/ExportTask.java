/*
 * Builds three kinds of school-screen output from one task object, and what payload, extra and
 * mode mean depends on which constructor was used. run() either lays out a class roster screen
 * with computed ages and missing-data notes (mode 0) or, for any other mode, gathers students from
 * the saved school roster, sorts and groups them, and hands an Excel workbook to the activity.
 * get() looks up one student, either online through SchoolApiClient when a class is given or in
 * the locally synced copy. accept() renders one button per class number it receives.
 */
package app.school;

import android.util.Log;
import android.widget.EditText;

import com.amintech.demo.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** مهام شاشة الصفوف: قائمة طلبة الصف، والاستعلام عن تلميذ، وتصدير سجلات الإكسل. */
public final class ExportTask implements ResultCallback, CallableTask, ResultConsumer {
  public final MainActivity activity;
  public final String schoolCode;
  public final String recordType;
  /**
   * Untyped so each mode can carry its own input: a class name for mode 0, a sort choice for
   * export, a CachedBatch for get(), and a grade key for accept().
   */
  public final Object payload;
  /**
   * Also untyped: the date EditText in mode 0, a one-element int array in export whose value 1
   * means split by class, a one-slot String array that get() writes its status message into, or
   * the CachedBatch in accept().
   */
  public final Object extra;
  /**
   * Only the value 0 is tested, and every other value takes the export branch of run().
   */
  public final int mode;

  /**
   * General constructor where the caller chooses the mode, so mode 0 with a class name and a date
   * field yields the class roster screen.
   */
  public ExportTask(MainActivity activity, String schoolCode, String recordType, String payload, Object extra, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.schoolCode = schoolCode;
    this.recordType = recordType;
    this.payload = payload;
    this.extra = extra;
  }

  /**
   * Export constructor with mode fixed at 3, so run() always takes its export branch; extra is the
   * split flag array and payload is the sort choice.
   */
  public ExportTask(MainActivity activity, String schoolCode, String recordType, int[] extra, String payload) {
    this.mode = 3;
    this.activity = activity;
    this.schoolCode = schoolCode;
    this.recordType = recordType;
    this.extra = extra;
    this.payload = payload;
  }

  /**
   * Lookup constructor for get(): payload is the CachedBatch, where null selects the local search,
   * and extra is the message holder.
   */
  public ExportTask(MainActivity activity, CachedBatch payload, String schoolCode, String recordType, String[] extra) {
    this.mode = 1;
    this.activity = activity;
    this.payload = payload;
    this.schoolCode = schoolCode;
    this.recordType = recordType;
    this.extra = extra;
  }

  @Override
  public void run() {
    try {
    // Mode 0 checks the reference date and reads the grade's students. It then builds one display
    // row per student plus a second list holding only rows with problems, and finally adds a
    // summary, a table and action buttons.
    switch (mode) { case 0: {
    String className = (String) payload; EditText dateInput = (EditText) extra;
    String[] explicitNames = MainActivity.demographicHeaders;
    String referenceDate = UiHelper.textOf(dateInput);
    MainActivity activity = this.activity; String schoolCode = this.schoolCode;
    JSONObject roster = activity.loadClassRoster(schoolCode);
    // The roster is loaded before the date is checked, and the exception text reaches the caller
    // unchanged.
    if (ImportHelper.parseDate(referenceDate) == null) throw new Exception("تاريخ المرجع غير صالح، اكتبه بالشكل 2026-10-01");
    String gradeKey = this.recordType;
    JSONArray students = JsonUtils.studentsOfGrade(gradeKey, roster);
    if (students.length() == 0) throw new Exception("مفيش طلبة للصف ده في النسخة المحلية");
    Pager report = new Pager();
    report.cursor = referenceDate;
    // Both lists start with the header row, which is why the student count shown later is
    // items.size() minus 1.
    report.items.add(new ArrayList<>(ImportHelper.headers));
    report.history.add(new ArrayList<>(ImportHelper.headers));
    List<String[]> entries = new ArrayList<>();
    for (int a = 0; a < students.length(); a++) {
      String[] entry = new String[5];
      JSONObject s = students.getJSONObject(a); JSONObject d = StudentJson.details(s);
      entry[0] = s.optString("code", "");
      entry[1] = StudentJson.fullName(d);
      String birth = StudentJson.birthDate(d);
      String guardian = StudentJson.guardianName(d);
      // A missing classNumber becomes "0" rather than an empty cell.
      entry[2] = "" + d.optInt("classNumber", 0);
      entry[3] = birth;
      entry[4] = guardian;
      entries.add(entry);
    }
    // Sorting happens before serial numbers are assigned, so serials follow the sorted order.
    Collections.sort(entries, new ValueComparator(0));
    int serial = 0;
    for (String[] entry : entries) {
      serial++;
      // السن في تاريخ المرجع بالسنين والشهور.
      String age = null;
      if (!entry[3].isEmpty()) {
        int[] born = ImportHelper.parseDate(entry[3]); int[] ref = ImportHelper.parseDate(referenceDate);
        if (born != null && ref != null) {
          // Counts whole months and takes one off when the reference day falls before the birth
          // day. Born 2019-11-15 with reference 2026-10-01 gives 7*12 + 10 - 11 = 83, then 82,
          // shown as 6 years and 10 months. A negative count leaves no age (born after the date).
          int months = (ref[0] - born[0]) * 12 + ref[1] - born[1];
          if (ref[2] < born[2]) months--;
          age = months < 0 ? null : months / 12 + " سنة و" + months % 12 + " شهر";
        }
      }
      List<String> problems = new ArrayList<>();
      // An empty or unreadable birth date counts toward pageIndex, while a readable one with no
      // computed age only gets a note and is not counted.
      if (entry[3].isEmpty() || ImportHelper.parseDate(entry[3]) == null) { report.pageIndex++; problems.add("تاريخ الميلاد ناقص أو غير صالح"); }
      else if (age == null) problems.add("تاريخ الميلاد بعد تاريخ المرجع");
      if (entry[4].isEmpty()) { report.pageCount++; problems.add("اسم ولي الأمر ناقص"); }
      String serialNo = UiHelper.concat("", serial);
      StringBuilder notes = new StringBuilder();
      // Problems are joined with a bullet separator, with none after the last one.
      for (Iterator<String> it = problems.iterator(); it.hasNext();) { notes.append(it.next()); if (it.hasNext()) notes.append(" • "); }
      // Empty name, birth, age and guardian cells show the missing-marker text instead of a blank.
      // The same row object goes into both items and history.
      List<String> row = new ArrayList<>(Arrays.asList(serialNo, entry[0], entry[1].isEmpty() ? "ناقص" : entry[1], entry[2],
          entry[3].isEmpty() ? "ناقص" : entry[3], age == null ? "ناقص" : age, entry[4].isEmpty() ? "ناقص" : entry[4], notes.toString()));
      report.items.add(row);
      if (!problems.isEmpty()) report.history.add(row);
    }
    activity.getSchoolDisplayName(schoolCode);
    activity.setScreenTitle("قائمة " + className);
    activity.addInfoCard("الملخص", "قائمة " + className + ": " + (report.items.size() - 1) + " تلميذ"
        + "\n• تاريخ ميلاد ناقص أو غير صالح: " + report.pageIndex
        + "\n• اسم ولي أمر ناقص: " + report.pageCount
        + "\n• السن محسوب في تاريخ المرجع " + report.cursor
        + ".\nالقائمة من بيانات النسخة المحلية بس. السن للعرض ومش متراجع على شروط الوزارة، والناقص مكتوب «ناقص» مش بيتخمّن.");
    // الجدول يعرض أول 200 صف فقط، والتصدير يشمل الكل.
    List<List<String>> shownRows = new ArrayList<>();
    // Starts at 1 to skip the header and stops at 200, so at most 200 students appear on screen
    // while the export button gets the full report.
    for (int i = 1; i < report.items.size() && i <= 200; i++) shownRows.add((List<String>) report.items.get(i));
    // Eight column widths, one per header column.
    activity.buildTable((List<String>) report.items.get(0), new int[]{36, 80, 180, 60, 100, 130, 160, 200}, shownRows, null, null, 12);
    if (report.items.size() - 1 > 200) activity.addNote("الجدول بيعرض أول 200 صف من " + (report.items.size() - 1) + ". التصدير فيه الكل.", 12, activity.hintColor, false);
    activity.addActionButton("تصدير القائمة Excel", new ActionTask(activity, report, schoolCode, gradeKey, 2));
    activity.addActionButton("رجوع للقوائم", new SchoolActionTask3(activity, schoolCode, 16));
    return; }
    default: {
    // In the export branch, extra is read as an int array, which shadows the mode field inside
    // this block.
    int[] mode = (int[]) extra; String exportGrade = (String) payload;
    String[] explicitNames = MainActivity.demographicHeaders;
    MainActivity activity = this.activity;
    String schoolCode = this.schoolCode;
    JSONObject r = activity.loadExportRoster(schoolCode);
    // The same flag later picks "classes" or "combined" for the file name.
    boolean splitByClass = (mode[0] == 1);

    // تشخيص كثافة الحقول داخل نسخة المدرسة المحفوظة (إلى logcat فقط).
    activity.exportRowCount = 0; activity.exportSheetCount = 0;
    try {
      String[] fields = MainActivity.individualsKeys;
      // Counts, over all grades, how many students have a non-empty value for each of the first 22
      // keys of individualsKeys, plus birth and entry dates. Any exception here is swallowed by
      // the catch below, including one from having fewer than 22 keys.
      java.util.Map<String,Integer> nf = new java.util.LinkedHashMap<>(); for (int fi = 0; fi < 22; fi++) nf.put(fields[fi], 0);
      int tot=0, birth=0, entry=0; String detailKeys = "";
      for (java.util.Map.Entry<String,String> g : JsonUtils.gradeNames(r).entrySet()) {
        JSONArray arr = JsonUtils.studentsOfGrade(g.getKey(), r);
        for (int a=0;a<arr.length();a++){ JSONObject s = arr.getJSONObject(a); JSONObject d = StudentJson.details(s); tot++;
          for (int fi = 0; fi < 22; fi++) { String f = fields[fi]; if (!FieldReader.first(d,f).isEmpty()) nf.put(f, nf.get(f)+1); }
          if (!StudentJson.birthDate(d).isEmpty()) birth++;
          if (!StudentJson.entryDate(d).isEmpty()) entry++;
          // Only the first student that has a detail object supplies the sorted key list; later
          // students never change detailKeys.
          if (detailKeys.isEmpty()) { JSONObject dd = s.optJSONObject("detail"); if (dd != null) { java.util.ArrayList<String> ks = new java.util.ArrayList<>(); for (java.util.Iterator<String> it = dd.keys(); it.hasNext();) ks.add(it.next()); Collections.sort(ks); StringBuilder sb=new StringBuilder(); boolean f1=true; for (String kk : ks){ if(!f1)sb.append(','); f1=false; sb.append(kk);} detailKeys=sb.toString(); } }
        }
      }
      StringBuilder lf = new StringBuilder(); for (int fi = 0; fi < 22; fi++) { String f = fields[fi]; lf.append(f).append('=').append(nf.get(f)).append('/').append(tot).append(' '); }
      Log.i("ATExport", "fields " + lf + "birth=" + birth + "/" + tot + " entry=" + entry + "/" + tot);
      Log.i("ATExport", "detail-keys " + detailKeys);
    } catch (Throwable ignored) { }

    // النسخة التجريبية: إخفاء بيانات الطلبة المعلَّمين (باستثناء الكود والفصل).
    if (activity.isCurrentSubscribed(schoolCode)) {
      try { JSONArray tsArr = r.optJSONArray("students"); if (tsArr != null) {
        JSONObject mtm = null;
        // Picks as a template the first student without trialMask "1", or without any detail. It
        // stays null when every student is masked.
        for (int mti = 0; mti < tsArr.length(); mti++) { JSONObject mtd = tsArr.getJSONObject(mti).optJSONObject("detail"); if (mtd == null || !"1".equals(mtd.optString("trialMask"))) { mtm = tsArr.getJSONObject(mti); break; } }
        for (int mt = 0; mt < tsArr.length(); mt++) { JSONObject mts = tsArr.getJSONObject(mt); JSONObject mtdet = mts.optJSONObject("detail"); if (mtdet == null || !"1".equals(mtdet.optString("trialMask"))) continue;
          String mtcode = mts.optString("code", "");
          // Roster keys other than studentCode, className and classNumber are overwritten with
          // placeholder text. The keys are copied first so the object is not changed while its key
          // iterator is in use.
          JSONObject mtr = mts.optJSONObject("roster"); if (mtr != null) { java.util.ArrayList<String> mak = new java.util.ArrayList<>(); for (java.util.Iterator<String> mi = mtr.keys(); mi.hasNext();) mak.add(mi.next()); for (String kk : mak) if (!kk.equals("studentCode") && (!kk.equals("className")) && (!kk.equals("classNumber"))) mtr.put(kk, "نسخة تجريبية"); }
          // The new detail keeps only the student code, school code and mask flag, and every other
          // key of the template's detail is added with the placeholder. Masked students therefore
          // have the same fields as real ones; with no template only these three keys exist.
          JSONObject mnew = new JSONObject().put("stdStudentId", mtcode).put("schoolCodeNumber", schoolCode).put("trialMask", "1");
          JSONObject msrc = (mtm != null) ? mtm.optJSONObject("detail") : null;
          if (msrc != null) { for (java.util.Iterator<String> mk = msrc.keys(); mk.hasNext();) { String mf = mk.next(); if (mf.equals("stdStudentId") || mf.equals("schoolCodeNumber")) continue; if (mf.equals("trialMask")) continue; mnew.put(mf, "نسخة تجريبية"); } }
          mts.put("detail", mnew);
        }
      } } catch (Exception ignored) { }
    }

    // التحقق من خيار الترتيب ونوع السجل.
    if (!Arrays.asList("loc", "boys", "girls", "age").contains(exportGrade)) throw new Exception("ترتيب غير صالح");
    if (!Arrays.asList("31", "41", "register", "detailed").contains(recordType)) throw new Exception("نوع سجل غير صالح");

    Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
    // This year is both the year of the October 1 age date and the year shown in register sheet
    // titles.
    int grigoryYear = JsonUtils.currentYear();
    boolean isDetailed = recordType.equals("detailed");
    String baseSheetName = isDetailed ? "بيانات الطلبة التفصيلية" : (recordType.equals("31") ? "سجل 31" : (recordType.equals("41") ? "سجل 41" : "سجل القيد"));

    // جمع طلبة الصفوف المطلوبة ثم ترتيبهم حسب الخيار المختار.
    java.util.List<JSONObject> allStudents = new java.util.ArrayList<>();
    Map<String, Integer> baseGradeIndex = new java.util.LinkedHashMap<>();
    int gradeIndex = 0;
    for (java.util.Map.Entry<String, String> g : JsonUtils.gradeNames(r).entrySet()) {
      // Folds alef variants to a bare alef and strips Arabic diacritics and tatweel, so spelling
      // variants of a first-grade name still match the pattern below.
      String normalizedGrade = g.getValue().replaceAll("[أإآٱ]", "ا").replaceAll("[\\u064B-\\u065F\\u0670\\u0640]", "");
      // A grade counts as first grade when its normalized name matches the pattern or its key is
      // "1", "7" or "10".
      boolean firstGrade = normalizedGrade.matches(".*(?:الصف|صف)\\s*(?:ال)?(?:اول|اولى|1)(?:\\s.*|$)") || java.util.Arrays.asList("1","7","10").contains(g.getKey());
      // Record "31" skips first grades and "41" keeps only them, while "register" and "detailed"
      // take every grade.
      if (recordType.equals("31") && firstGrade) continue;
      if (recordType.equals("41") && !firstGrade) continue;
      // gradeIndex counts only grades that passed the filter, so it gives the order of the
      // included grades for sorting.
      gradeIndex++;
      JSONArray arr = JsonUtils.studentsOfGrade(g.getKey(), r);
      for (int a = 0; a < arr.length(); a++) {
        // Each student is tagged with its grade name, grade key and index, so later sorting,
        // grouping and row building need not look the grade up again.
        JSONObject s = StudentJson.details(arr.getJSONObject(a));
        s.put("_exportGrade", g.getValue());
        s.put("_gradeKey", g.getKey());
        s.put("_gi", gradeIndex);
        // With splitting on, a single student lacking both classNo and classNumber stops the whole
        // export.
        if (splitByClass && FieldReader.first(s, "classNo", "classNumber").isEmpty()) {
          throw new Exception("رقم الفصل غير متاح؛ لا يمكن تجميع فصول مجهولة");
        }
        allStudents.add(s);
      }
      // When two grade keys share a display name, the smallest index is kept so both sort as one
      // grade.
      Integer seenIndex = baseGradeIndex.get(g.getValue());
      if (seenIndex == null || gradeIndex < seenIndex) baseGradeIndex.put(g.getValue(), gradeIndex);
    }
    java.text.Collator collator = java.text.Collator.getInstance(new java.util.Locale("ar"));
    GradeComparator gradeComparator = new GradeComparator((LinkedHashMap) baseGradeIndex, collator);
    Comparator<JSONObject> orderComparator;
    // "boys" and "girls" use StudentComparator with the flag true for "boys", "age" uses
    // NameOrderComparator, and "loc" uses the grade order alone. Each of these builds on
    // gradeComparator.
    if ("boys".equals(exportGrade) || "girls".equals(exportGrade)) orderComparator = new StudentComparator("boys".equals(exportGrade), gradeComparator);
    else orderComparator = "age".equals(exportGrade) ? new NameOrderComparator(gradeComparator) : gradeComparator;
    Collections.sort(allStudents, orderComparator);

    // لوح لكل فصل عند اختيار التقسيم على الفصول، وإلا لوح واحد لكل الطلبة.
    Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
    Map<String, String> groupNames = new LinkedHashMap<>();
    // Students are already sorted, so each group keeps that order, and groups appear in the order
    // their first student was met.
    if (splitByClass) {
      for (JSONObject s : allStudents) {
        String cls = FieldReader.first(s, "classNo", "classNumber");
        // Keyed by grade key and class, so equal class numbers in different grades form separate
        // sheets.
        String key = s.getString("_gradeKey") + "-" + cls;
        if (!groups.containsKey(key)) {
          groups.put(key, new java.util.ArrayList<JSONObject>());
          groupNames.put(key, s.getString("_exportGrade") + "، فصل " + cls);
        }
        groups.get(key).add(s);
      }
    } else {
      // An unsplit export always has exactly one group, even when there are no students.
      groups.put("سجل الطلبة", allStudents);
    }

    for (java.util.Map.Entry<String, List<JSONObject>> b : groups.entrySet()) {
      // Register titles add the age date; for example, year 2026 appends "السن حتى 2026-10-01".
      String sheetTitle = baseSheetName + (splitByClass ? " • " + groupNames.get(b.getKey()) : "") + (isDetailed ? "" : " • السن حتى " + grigoryYear + "-10-01");
      List<List<String>> rows = StudentJson.sheetHeader(sheetTitle, r);
      // السجلات غير التفصيلية تضيف صف يوم/شهر/سنة تحت أعمدة تاريخ الميلاد والسن.
      if (isDetailed) rows.add(StudentJson.detailedColumns);
      else { rows.add(StudentJson.registerColumns(!splitByClass)); List<String> dateHeader = new java.util.ArrayList<>(java.util.Collections.nCopies(StudentJson.registerColumns(!splitByClass).size(), "")); for (int sourceCol : new int[]{4,7}) { dateHeader.set(sourceCol, "يوم"); dateHeader.set(sourceCol+1, "شهر"); dateHeader.set(sourceCol+2, "سنة"); } rows.add(dateHeader); }
      int rowSerial = 0;
      for (JSONObject s : b.getValue()) {
        List<String> baseRow;
        if (isDetailed) {
          baseRow = Arrays.asList(
            FieldReader.first(s, "studentCode", "stdStudentId", "student_Code"),
            StudentJson.fullName(s),
            FieldReader.first(s, "nationalId", "nationaL_ID"),
            StudentJson.birthDate(s),
            FieldReader.gender(s),
            FieldReader.lookup(s, StudentEditUtils.religions, false, new String[]{"_religionDesc","religionDesc","religionName"}, "religionId","religion","_religionDesc","religionDesc","religionName"),
            FieldReader.lookup(s, FieldReader.birthPlaces, false, new String[]{"placeOfBirthDesc","birthBranchName"}, "placeOfBirth"),
            FieldReader.lookup(s, FieldReader.nationalities, true, new String[]{"_nationalityDesc","nationalityDesc","nationalityName","nationalityText"}, "nationality","nationalityId","natId"),
            s.getString("_exportGrade"),
            FieldReader.first(s, "classNo", "classNumber"),
            FieldReader.lookup(s, FieldReader.studyTypes, false, new String[]{"studyTypeName","studyTypeDesc"}, "studyTypeId"),
            FieldReader.addressLine(s),
            FieldReader.residence(s),
            FieldReader.guardian(s, 1),
            FieldReader.guardian(s, 2),
            StudentJson.guardianName(s),
            FieldReader.first(s, "fatherNationalId"),
            FieldReader.first(s, "motherFullName").isEmpty() ? StudentEditUtils.joinName(StudentEditUtils.pickFields(s, "motherFirstName", "motherSecondName", "motherThirdName", "motherForthName")) : FieldReader.first(s, "motherFullName"),
            FieldReader.first(s, "motherNationalId"),
            FieldReader.first(s, "address"),
            FieldReader.first(s, "mobileNumber"),
            FieldReader.first(s, "phoneNumber")
          );
        } else {
          String displayGrade = s.getString("_exportGrade");
          // The serial restarts at 1 for each sheet because rowSerial is declared per group.
          String serialNo = UiHelper.concat("", ++rowSerial);
          String fullName = StudentJson.fullName(s);
          String nationalId = FieldReader.first(s, "nationalId", "nationaL_ID");
          String entry = StudentJson.entryDate(s);
          // Expects a yyyy-MM-dd value at least ten characters long and reorders it; for example,
          // "2023-09-15" becomes "15/09/2023".
          String entryFormatted = entry.isEmpty() ? "" : entry.substring(8, 10) + "/" + entry.substring(5, 7) + "/" + entry.substring(0, 4);
          baseRow = new java.util.ArrayList<>(Arrays.asList(
            serialNo, fullName, nationalId, entryFormatted
          ));
          String birth = StudentJson.birthDate(s);
          // السن في أول أكتوبر من السنة الدراسية: أيام وشهور وسنين.
          java.util.List<String> ageCells; if (birth.isEmpty()) ageCells = Arrays.asList("", "", ""); else { try { int byy = Integer.parseInt(birth.substring(0,4)); int bmm = Integer.parseInt(birth.substring(5,7)); int bdd = Integer.parseInt(birth.substring(8,10)); int days = 1 - bdd; int months = 10 - bmm; int years = grigoryYear - byy; if (days < 0) { java.util.GregorianCalendar lastDay = new java.util.GregorianCalendar(grigoryYear,9,1); lastDay.add(java.util.Calendar.DAY_OF_MONTH, -1); days += lastDay.get(java.util.Calendar.DAY_OF_MONTH); months--; } if (months < 0) { months += 12; years--; } ageCells = years < 0 ? Arrays.asList("0","0","0") : Arrays.asList(String.valueOf(days), String.valueOf(months), String.valueOf(years)); } catch (Exception e) { ageCells = Arrays.asList("", "", ""); } }
          // Birth cells are cut by fixed positions from the same yyyy-MM-dd form.
          baseRow.add(birth.isEmpty() ? "" : birth.substring(8,10));
          baseRow.add(birth.isEmpty() ? "" : birth.substring(5,7));
          baseRow.add(birth.isEmpty() ? "" : birth.substring(0,4));
          baseRow.addAll(ageCells);
          baseRow.addAll(Arrays.asList(FieldReader.gender(s), FieldReader.lookup(s, FieldReader.nationalities, true, new String[]{"_nationalityDesc","nationalityDesc","nationalityName","nationalityText"}, "nationality","nationalityId","natId")));
          // Mirrors the header, so the grade column exists only in the combined sheet.
          if (!splitByClass) baseRow.add(displayGrade);
          baseRow.addAll(Arrays.asList(
            FieldReader.first(s, "classNo", "classNumber"),
            StudentJson.guardianName(s),
            FieldReader.first(s, "fatherJob", "fatherOccupation"),
            FieldReader.first(s, "mobileNumber", "phoneNumber"),
            FieldReader.first(s, "address"),
            ""
          ));
        }
        rows.add(baseRow);
      }
      // Split sheets are named with a prefix plus grade key and class, while the combined sheet
      // uses its group name.
      sheets.put(splitByClass ? "صف-" + b.getKey() : b.getKey(), rows);
    }
    // Reached only when splitting and no student passed the grade filter. An unsplit export with
    // no students still has one header-only sheet and fails the row check below instead.
    if (sheets.isEmpty()) throw new Exception("لا توجد بيانات لهذا السجل في نسخة المدرسة المحفوظة");

    // النسخة التجريبية: إخفاء كل صف يبدأ بكود طالب غير كود أول طالب غير معلَّم.
    boolean vt = activity.isCurrentSubscribed(schoolCode);
    if (vt) {
      // localCode is the code of the first student without trialMask "1". If there is none it
      // stays empty and no row is exempt.
      String localCode = ""; try { JSONArray sa = r.getJSONArray("students"); for (int i = 0; i < sa.length(); i++) { JSONObject so = sa.getJSONObject(i); JSONObject d = so.optJSONObject("detail"); if (d != null && "1".equals(d.optString("trialMask"))) continue; localCode = sa.getJSONObject(i).getString("code"); break; } } catch (Exception ignored) {}
      for (List<List<String>> rows : sheets.values()) {
        for (int i = 0; i < rows.size(); i++) {
          List<String> row = rows.get(i);
          // Any row whose first cell is 1 to 18 digits and differs from localCode has every other
          // cell replaced. In the detailed layout that first cell is the student code; in the
          // register layout it is the serial number.
          if (row.size() >= 2 && row.get(0).trim().matches("[0-9]{1,18}") && !row.get(0).trim().equals(localCode)) {
            for (int c = 1; c < row.size(); c++) row.set(c, "نسخة تجريبية");
          }
        }
      }
    }

    // عدّ صفوف الطلبة اللي فيها خلية غير فارغة بعد صفوف العناوين، وعدد الألواح.
    int rowCount = 0; int sheetCount = 0;
    // Register sheets have one extra header row, the day/month/year row, so their data starts one
    // row later.
    int skipHdr = "detailed".equals(recordType) ? 5 : 6;
    for (List<List<String>> rws : sheets.values()) {
      sheetCount++; Math.max(0, rws.size() - skipHdr);
      // A row counts once if any cell is non-blank, so rows masked with placeholder text still
      // count.
      for (int i = skipHdr; i < rws.size(); i++) for (String cell : rws.get(i)) if (cell != null && !cell.trim().isEmpty()) { rowCount++; break; }
    }
    // الحماية من الحفظ الفارغ: لو مفيش ولا صف فيه بيانات، الملف هيخرج فاضي.
    if (rowCount == 0) throw new Exception("البيانات فاضية: النسخة المحلية للمدرسة مفيهاش صفوف للسجل ده. اعمل مزامنة المدرسة الأول أو راجع السجل.");
    // خزّن عدد الصفوف والألواح.
    activity.exportRowCount = rowCount; activity.exportSheetCount = sheetCount;
    // A logging failure never stops the export.
    try { LoginDiagnostics.enqueueEvent("export", "", "", schoolCode); } catch (Throwable ignored) { }

    // The workbook is built from the ordered sheet map and then finished with a layout tag:
    // "register" for every record type except "detailed".
    byte[] workbook = SpreadsheetWriter.buildWorkbook(sheets);
    boolean registerSheet = !"detailed".equals(recordType);
    workbook = SpreadsheetWriter.finishWorkbook(workbook, registerSheet ? "register" : "detail", sheets);
    // For example, record 31 split by class gives "SchoolRecords-31-<school code>-classes.xlsx".
    String name = "SchoolRecords-" + recordType + "-" + schoolCode + "-" + (mode[0] == 1 ? "classes" : "combined") + ".xlsx";
    activity.countedExport = workbook;
    activity.handleExportResult(workbook, name, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    return; }
    }
    } catch (Throwable t) {
      // Every failure, checked or not, leaves run() as the original throwable, so callers see the
      // Arabic messages thrown above.
      throw sneakyThrow(t);
    }
  }

  @Override
  public Object get() {
    try {
    // With a CachedBatch the lookup goes through SchoolApiClient; with null it searches the local
    // synced copy and needs the message holder.
    CachedBatch selectedClass = (CachedBatch) payload; String[] panelHolder = (String[]) extra;
    String[] explicitNames = MainActivity.demographicHeaders;
    MainActivity activity = this.activity; String schoolCode = this.schoolCode; String recordType = this.recordType;
    JSONObject meta = null;
    JSONObject result; String message;
    if (selectedClass != null) {
      SchoolApiClient client = new SchoolApiClient(CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools")), selectedClass, new SchoolPanelTask(activity, 3));
      // recordType holds the student query here, not a record type.
      result = client.fetchStudent(schoolCode, recordType);
      // بيانات المحافظة والإدارة: من الكاش لو كاملة، وإلا من الخدمة مع حفظها في الكاش.
      JSONObject cachedMeta;
      // Metadata is cached per school in state preferences under "schoolMetadata/" plus the code.
      // Blank or unreadable cached text counts as no cache.
      try { String rawMeta = activity.getStatePrefs().getString("schoolMetadata/".concat(schoolCode), ""); cachedMeta = (rawMeta != null && !rawMeta.isEmpty()) ? new JSONObject(rawMeta) : null; } catch (Exception ignored) { cachedMeta = null; }
      // The cache is used only when both governorate and administration are non-empty; otherwise a
      // fresh fetch replaces it.
      if (cachedMeta != null && !cachedMeta.optString("governorate").isEmpty() && !cachedMeta.optString("administration").isEmpty()) {
        meta = cachedMeta;
      } else {
        try {
          JSONObject fetchedMeta = client.fetchSchoolMetadata(schoolCode);
          activity.getStatePrefs().edit().putString("schoolMetadata/".concat(schoolCode), fetchedMeta.toString()).apply();
          meta = fetchedMeta;
        } catch (Exception ignored) { }
      }
      if (meta != null) {
        // Only fills names the service left empty and keeps any values it returned.
        if (result.optString("mudName").isEmpty()) {
          result.put("mudName", meta.optString("governorate"));
        }
        if (result.optString("edaraName").isEmpty()) {
          result.put("edaraName", meta.optString("administration"));
        }
      }
      if (result.optString("schoolName").isEmpty()) result.put("schoolName", activity.getSchoolDisplayName(schoolCode));
      message = "خدمة الوزارة الآن، استعلام مركزي فقط";
    } else {
      JSONObject localRoster = activity.loadJsonCached(schoolCode);
      // A missing local copy and a missing match both end in the same exception.
      result = (localRoster != null) ? JsonUtils.findStudent(recordType, localRoster) : null;
      if (result == null) throw new Exception("مفيش جلسة سارية ولا مطابقة مؤكدة في نسخة المدرسة. افتح إعدادات المدرسة للدخول، ده مش بحث شامل أو إثبات عدم وجود التلميذ");
      // syncedAt is read as epoch milliseconds, and a roster without it throws here.
      message = "آخر مزامنة محلية للمدرسة " + schoolCode + " في " + new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("ar","EG")).format(new Date(localRoster.getLong("syncedAt"))) + "، قد تكون البيانات قديمة";
    }
    // Only the local path stores its message; the online message is computed but never written.
    if (selectedClass == null) panelHolder[0] = message;
    return JsonUtils.toResult(result);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public void accept(Object matchedResult) {
    // matchedResult is the set of class numbers, and buttons follow the set's iteration order.
    String gradeKey = (String) payload; CachedBatch selectedClass = (CachedBatch) extra; Set<Integer> desks = (Set<Integer>) matchedResult;
    String[] explicitNames = MainActivity.demographicHeaders;
    String schoolCode = this.schoolCode; MainActivity activity = this.activity; String recordType = this.recordType;
    activity.getSchoolDisplayName(recordType); activity.setScreenTitle("فصول " + schoolCode);
    // With no classes only the info card is shown. Otherwise an "all classes" button comes first,
    // then one per class, and the back button is always last.
    if (desks.isEmpty()) activity.addInfoCard("لا توجد فصول في قائمة طلبة الصف", "ده الرد الحالي، مش افتراض أن الصف بلا فصول رسميًا."); else activity.addActionButton("جميع فصول هذا الصف", new ClassListTask(0, selectedClass, activity, gradeKey, schoolCode, recordType));
    for (Integer desk : desks) activity.addActionButton("كشف الفصل " + desk + " داخل " + schoolCode, new UiTask(activity, recordType, gradeKey, schoolCode, desk, selectedClass));
    activity.addActionButton("رجوع لكل الصفوف", new BackToRowsTask(activity, recordType, 17));
  }

  // يعيد رمي الاستثناء كما هو دون تغليفه.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call sites, so checked exceptions pass through
    // run() and get() without a throws clause. The cast is unchecked and does nothing at run time.
    throw (T) thrown;
  }
}
