package app.school;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.amintech.demo.MainActivity;
import com.amintech.demo.SchoolCoordinatesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolTaskCallback implements CallableTask, ResultCallback, ResultConsumer, BytesConsumer {
    public final MainActivity activity;
    public final String schoolCode;
    public final int kind;

    public SchoolTaskCallback(MainActivity activity, String schoolCode, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.schoolCode = schoolCode;
    }

    public SchoolTaskCallback(MainActivity activity, String schoolCode, CachedBatch cache) {
        this.kind = 3;
        this.activity = activity;
        this.schoolCode = schoolCode;
    }

    @Override
    public void run() {
        try {
            switch (this.kind) {
                case 2: {
                    JSONArray schools = new JSONArray();
                    ArrayList<String> schoolCodes = CryptoUtils.toStringList(this.activity.licenseJson.getJSONArray("schools"));
                    for (String code : schoolCodes) {
                        JSONObject item = new JSONObject();
                        item.put("code", code);
                        item.put("name", this.activity.getSchoolDisplayName(code));
                        schools.put(item);
                    }
                    Intent coordinates = new Intent(this.activity, SchoolCoordinatesActivity.class);
                    coordinates.putExtra("schools", schools.toString());
                    coordinates.putExtra("selected", this.schoolCode);
                    this.activity.launchIntent(coordinates, -1);
                    return;
                }
                case 6: {
                    JSONObject budgetSourceData = this.activity.buildSchoolExport(this.schoolCode);
                    this.activity.getSchoolDisplayName(this.schoolCode);
                    this.activity.showPage("ميزانية أعداد التلاميذ");
                    ArrayList<List<String>> budgetRows = StudentJson.buildBudgetRows(budgetSourceData);
                    ArrayList<List<String>> summaryRows = new ArrayList<>();
                    summaryRows.add(Arrays.asList("الصف", "جملة", "مسلم بنين", "مسلم بنات", "مسيحى بنين", "مسيحى بنات"));
                    String unknownReligion = "0";
                    String studentTotal = "0";
                    for (List<String> gradeRow : budgetRows) {
                        if (gradeRow.size() < 14) continue;
                        String total = gradeRow.get(3);
                        if (!total.matches("[0-9]+")) continue;
                        summaryRows.add(Arrays.asList(gradeRow.get(0), (studentTotal = total), gradeRow.get(7), gradeRow.get(8), gradeRow.get(10), gradeRow.get(11)));
                        unknownReligion = gradeRow.get(13);
                    }
                    summaryRows.add(Arrays.asList("ديانة غير معروفة: " + unknownReligion + " من " + studentTotal + " تلميذ، مش متحسبين مسلم ولا مسيحى"));
                    summaryRows.add(Arrays.asList("تحقق: مجموع مسلم + مسيحى + غير معروفة = عدد التلاميذ في كل صف وجملة المدرسة"));
                    this.activity.buildRowGroups(summaryRows);
                    this.activity.addButton2("تصدير الميزانية Excel", new BackgroundTask(this.activity, budgetSourceData, this.schoolCode, 1));
                    this.activity.addButton2("استمارة الإحصاء الرسمية", new ActionTask2(this.activity, this.schoolCode, 24));
                    this.activity.pendingAction = new ActionTask2(this.activity, this.schoolCode, 25);
                    return;
                }
                case 7: {
                    TreeMap<String, String> lists = JsonUtils.parseListTitles(this.activity.loadSchoolData(this.schoolCode));
                    this.activity.getSchoolDisplayName(this.schoolCode);
                    this.activity.showPage("قوائم القبول والتقديم");
                    int referenceColor = this.activity.textColor;
                    this.activity.addTextView("تاريخ المرجع للسن (سنة-شهر-يوم)", 13, referenceColor, true);
                    EditText dateInput = new EditText(this.activity);
                    dateInput.setTextColor(referenceColor);
                    // Age reference date defaults to October 1st of the current year
                    dateInput.setText(JsonUtils.currentYear() + "-10-01");
                    dateInput.setBackground(this.activity.createRoundedBox(-1, Color.rgb(209, 221, 235), 10));
                    dateInput.setPadding(this.activity.dpToPx(8), this.activity.dpToPx(8), this.activity.dpToPx(8), this.activity.dpToPx(8));
                    this.activity.contentLayout.addView(dateInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    for (Map.Entry<String, String> item : lists.entrySet()) {
                        String listCode = item.getKey();
                        String listTitle = item.getValue();
                        this.activity.addButton2("قائمة " + listTitle, new ActivityTask(this.activity, this.schoolCode, (java.io.Serializable) listCode, listTitle, dateInput, 1));
                    }
                    this.activity.addButton2("رجوع", new ActionTask2(this.activity, this.schoolCode, 17));
                    return;
                }
                default: {
                    JSONObject schoolHeader;
                    int textColor = this.activity.textColor;
                    JSONObject statisticSourceData = this.activity.buildSchoolExport(this.schoolCode);
                    this.activity.getSchoolDisplayName(this.schoolCode);
                    this.activity.showPage("استمارة الإحصاء الرسمية");
                    try {
                        String metadataJson = this.activity.getStatePrefs().getString("schoolMetadata/" + this.schoolCode, "");
                        schoolHeader = metadataJson == null || metadataJson.isEmpty() ? null : new JSONObject(metadataJson);
                    } catch (Exception ignored) {
                        schoolHeader = null;
                    }
                    // Fetch the school metadata when it isn't cached yet
                    if (schoolHeader == null || schoolHeader.optString("governorate").isEmpty()) {
                        CachedBatch cache = this.activity.getCachedSchool(this.schoolCode);
                        if (cache != null) {
                            try {
                                SchoolApiClient api = new SchoolApiClient(CryptoUtils.toStringList(this.activity.licenseJson.getJSONArray("schools")), cache, new SchoolPanelTask(this.activity, 3));
                                schoolHeader = api.fetchSchoolMetadata(this.schoolCode);
                                this.activity.getStatePrefs().edit().putString("schoolMetadata/" + this.schoolCode, schoolHeader.toString()).apply();
                            } catch (Exception exception) {
                                schoolHeader = null;
                            }
                        }
                    }
                    JSONObject info = new JSONObject();
                    if (schoolHeader != null) {
                        String[] meta = new String[]{"governorate", "administration", "serial", "building", "statistical", "stage", "type"};
                        for (String field : meta) {
                            info.put(field, schoolHeader.optString(field, ""));
                        }
                    }
                    info.put("name", this.activity.getSchoolDisplayName(this.schoolCode));
                    String[][] fields = new String[][]{{"المديرية: ", "governorate"}, {"الإدارة: ", "administration"}, {"مسلسل المدرسة: ", "serial"}, {"المدرسة: ", "name"}, {"الرقم التعريفى - الابنية: ", "building"}, {"الرقم الاحصائى: ", "statistical"}, {"المرحلة: ", "stage"}, {"التبعية: ", "type"}};
                    ArrayList<String> missingInfo = new ArrayList<>();
                    for (String[] field : fields) {
                        if (!info.optString(field[1], "").trim().isEmpty()) continue;
                        missingInfo.add(field[0].replace(": ", ""));
                    }
                    if (!missingInfo.isEmpty()) {
                        throw new Exception("بيانات المدرسة ناقصة: " + String.join(" • ", missingInfo) + ". كمّلها من شاشة بيانات المدرسة الأول.");
                    }
                    ArrayList<List<String>> stats = new ArrayList<>();
                    int year = JsonUtils.currentYear();
                    stats.add(Arrays.asList("استمارة الاحصاء الرسمى للمدرسة فصول وتلاميذ ( " + (year + " - " + (year + 1)) + " )"));
                    String[][] headerCells = new String[][]{{fields[0][0] + FieldReader.first(info, fields[0][1]), "0"}, {fields[1][0] + FieldReader.first(info, fields[1][1]), "7"}, {fields[2][0] + FieldReader.first(info, fields[2][1]), "13"}};
                    ArrayList<String> headerRow = new ArrayList<>();
                    for (int index = 0; index < 20; ++index) {
                        headerRow.add("");
                    }
                    for (String[] header : headerCells) {
                        headerRow.set(Integer.parseInt(header[1]), header[0]);
                    }
                    stats.add(headerRow);
                    stats.add(JsonUtils.padRow(7, (Arrays.asList(fields[3][0] + FieldReader.first(info, fields[3][1])))));
                    stats.add(JsonUtils.padRow(10, (Arrays.asList(fields[4][0] + FieldReader.first(info, fields[4][1]), fields[5][0] + FieldReader.first(info, fields[5][1])))));
                    stats.add(JsonUtils.padRow(10, (Arrays.asList(fields[6][0] + FieldReader.first(info, fields[6][1]), fields[7][0] + FieldReader.first(info, fields[7][1])))));
                    stats.add(Arrays.asList("جدول رقم (3) توزيع التلاميذ حسب حالة القيد - الديانة - الجنسية"));
                    ArrayList<List<String>> nationalityRows = new ArrayList<>();
                    nationalityRows.add(Arrays.asList("الصف", "توزيع التلاميذ حسب حالة القيد", "", "", "", "", "توزيع التلاميذ حسب الديانة", "", "", "", "", "", "", "توزيع التلاميذ حسب الجنسية", "", "", "", "", "", ""));
                    nationalityRows.add(Arrays.asList("", "مستجد", "", "باق", "", "جملة", "مسلم", "", "مسيحى", "", "أخرى", "", "جملة", "مصرى", "", "عربى", "", "غير عربى", "", "جملة"));
                    nationalityRows.add(Arrays.asList("", "بنون", "بنات", "بنون", "بنات", "", "بنون", "بنات", "بنون", "بنات", "بنون", "بنات", "", "بنون", "بنات", "بنون", "بنات", "بنون", "بنات", ""));
                    stats.addAll(nationalityRows);
                    ArrayList<List<String>> classRows = new ArrayList<>();
                    for (Map.Entry<String, CounterTable> item : JsonUtils.countsByGrade(statisticSourceData).entrySet()) {
                        classRows.add(JsonUtils.countRow(item.getKey(), item.getValue()));
                    }
                    classRows.add(JsonUtils.countRow("الجملة", JsonUtils.totalCounts(statisticSourceData)));
                    stats.addAll(classRows);
                    stats.add(JsonUtils.padRow(5, Arrays.asList("مسئول المعلومات", "لجنة مراجعة الاستمارة", "لجنة مراجعة الاستمارة", "مدير المدرسة")));
                    stats.add(JsonUtils.padRow(5, Arrays.asList("الاسم: ....................", "الاسم: ....................", "الاسم: ....................", "الاسم: ....................")));
                    stats.add(JsonUtils.padRow(5, Arrays.asList("التوقيع: ....................", "التوقيع: ....................", "التوقيع: ....................", "التوقيع: ....................")));
                    stats.add(JsonUtils.padRow(10, Arrays.asList(JsonUtils.footerText())));
                    CounterTable total = JsonUtils.totalCounts(statisticSourceData);
                    this.activity.addTextView("إجمالي التلاميذ: " + total.errors + " • بنين: " + total.flushes + " • بنات: " + total.overflows, 13, textColor, true);
                    CounterTable legal = JsonUtils.totalCounts(statisticSourceData);
                    ArrayList<String> notes = new ArrayList<>();
                    if (legal.hits > 0) notes.add("حالة قيد غير مستجد/باق: " + legal.hits);
                    if (legal.misses > 0) notes.add("جنسية غير معروفة: " + legal.misses);
                    if (legal.resets > 0) notes.add("نوع غير متاح: " + legal.resets);
                    String legalNote = String.join(" • ", notes);
                    if (!legalNote.isEmpty()) {
                        this.activity.addTextView(legalNote, 11, textColor, false);
                    }
                    String[][] headers = new String[][]{{"حالة القيد", "مستجد", "باق"}, {"الديانة", "مسلم", "مسيحى", "أخرى"}, {"الجنسية", "مصرى", "عربى", "غير عربى"}};
                    // Each group takes consecutive rows of the counts table
                    int categoryIndex = 0;
                    for (String[] group : headers) {
                        ArrayList<List<String>> groupRows = new ArrayList<>();
                        groupRows.add(Arrays.asList(group[0], "بنون", "بنات", "جملة"));
                        int colEnd = categoryIndex;
                        for (int option = 1; option < group.length; ++option) {
                            int[] oc = total.counts[colEnd++];
                            groupRows.add(Arrays.asList(group[option], "" + oc[0], "" + oc[1], "" + oc[2]));
                        }
                        int[] sums = total.sumRange(categoryIndex, colEnd - 1);
                        groupRows.add(Arrays.asList("جملة", "" + sums[0], "" + sums[1], "" + sums[2]));
                        this.activity.buildRowGroups(groupRows);
                        categoryIndex = colEnd;
                    }
                    this.activity.addButton2("تصدير الاستمارة Excel", new ExportTask2(1, this.activity, this.schoolCode, stats));
                    this.activity.addButton2("رجوع", new SchoolActionTask3(this.activity, this.schoolCode, 17));
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void read(byte[] raw) {
        try {
            switch (this.kind) {
                case 10: {
                    ArrayList<List<String>> parsed = SpreadsheetWriter.readRows(raw);
                    ArrayList<String> studentCodes = new ArrayList<>();
                    for (int row = 1; row < parsed.size(); ++row) {
                        String studentCode = parsed.get(row).isEmpty() ? "" : CellText.unwrap(parsed.get(row).get(0)).trim();
                        if (!studentCode.matches("[0-9]{1,18}") || studentCodes.contains(studentCode)) continue;
                        studentCodes.add(studentCode);
                    }
                    if (studentCodes.isEmpty()) {
                        throw new Exception("مفيش أكواد تلاميذ في الملف");
                    }
                    this.activity.startBackgroundTask("قراءة ملف التعديل", new StudentImportTask(this.activity, this.schoolCode, studentCodes, parsed, 0), new SchoolTaskCallback(this.activity, this.schoolCode, 13));
                    return;
                }
                default: {
                    ArrayList<List<String>> rows = SpreadsheetWriter.readRows(raw);
                    if (rows.isEmpty()) {
                        throw new Exception("الملف فاضي");
                    }
                    if (rows.size() > 20002) {
                        throw new Exception("صفوف زيادة");
                    }
                    ArrayList<String> nationalIds = new ArrayList<>();
                    ArrayList<RowIssue> duplicateRows = new ArrayList<>();
                    ArrayList<RowIssue> invalidRows = new ArrayList<>();
                    int rowCount = rows.size();
                    int headerRow = -1;
                    int column = -1;
                    // Look for a national ID header within the first 3 rows and 16 columns
                    headerSearch:
                    for (int row = 0; row < 3 && row < rows.size(); ++row) {
                        List<String> cells = rows.get(row);
                        for (int col = 0; col < 16 && col < cells.size(); ++col) {
                            String header = cells.get(col);
                            String label;
                            if (header == null) {
                                label = "";
                            } else {
                                // Unify alef, yeh and teh marbuta forms and drop spaces, direction marks and separators
                                StringBuilder normalized = new StringBuilder();
                                for (int k = 0; k < header.length(); ++k) {
                                    char ch = Character.toLowerCase(header.charAt(k));
                                    if (ch == '\u0623' || ch == '\u0625' || ch == '\u0622') {
                                        ch = '\u0627';
                                    } else if (ch == '\u0649') {
                                        ch = '\u064a';
                                    } else if (ch == '\u0629') {
                                        ch = '\u0647';
                                    }
                                    if (ch != ' ' && ch != '\u00a0' && ch != '\u200f' && ch != '\u200e' && ch != '\u200b'
                                            && ch != '_' && ch != '-' && ch != '\t') {
                                        normalized.append(ch);
                                    }
                                }
                                label = normalized.toString();
                            }
                            if (!label.isEmpty() && label.length() <= 40
                                    && (label.contains("الرقمالقومي") || label.contains("رقمقومي")
                                    || label.contains("قومي") || label.contains("national")
                                    || label.equals("nid") || label.contains("documentid")
                                    || label.contains("رقمالهويه") || label.contains("رقمالهوية"))) {
                                headerRow = row;
                                column = col;
                                break headerSearch;
                            }
                        }
                    }
                    // Without a header, pick the column holding the most 14-digit values
                    if (column < 0) {
                        int bestHits = 0;
                        column = -1;
                        for (int col = 0; col < 16; ++col) {
                            int hits = 0;
                            for (int row = 0; row < rows.size() && row < 400; ++row) {
                                List<String> cells = rows.get(row);
                                if (col < cells.size() && JsonUtils.nationalIdDigits(cells.get(col)).length() == 14) {
                                    ++hits;
                                }
                            }
                            if (hits > bestHits) {
                                column = col;
                                bestHits = hits;
                            }
                        }
                        if (bestHits == 0) {
                            throw new Exception("مفيش عمود فيه أرقام قومية ١٤ رقم. راجع الملف أو الصق الأرقام يدويًا");
                        }
                    }
                    String headerLabel = headerRow >= 0 && column < rows.get(headerRow).size() ? rows.get(headerRow).get(column).trim() : "";
                    boolean limitExceeded = false;
                    for (int row = headerRow + 1; row < rows.size(); ++row) {
                        List<String> cells = rows.get(row);
                        String value = column < cells.size() ? cells.get(column) : "";
                        if (value.trim().isEmpty()) {
                            for (String cell : cells) {
                                if (cell != null && !cell.trim().isEmpty()) {
                                    invalidRows.add(new RowIssue("فاضي", row + 1));
                                    break;
                                }
                            }
                        } else {
                            String digits = JsonUtils.nationalIdDigits(value);
                            if (digits.isEmpty()) {
                                String reason = "فاضي";
                                String trimmed = value.trim();
                                if (!trimmed.isEmpty()) {
                                    if (!JsonUtils.nationalIdDigits(value).isEmpty()) {
                                        reason = "";
                                    } else if (trimmed.matches(".*[eE][+-]?[0-9]+.*")) {
                                        reason = "صيغة أسية فقدت أرقام، اكتب الرقم كامل";
                                    } else {
                                        reason = "مش ١٤ رقم";
                                        for (int k = 0; k < trimmed.length(); ++k) {
                                            char ch = trimmed.charAt(k);
                                            if (Character.isLetter(ch) && (ch < '\u0660' || ch > '\u0669') && (ch < '\u06f0' || ch > '\u06f9')) {
                                                reason = "فيه حروف أو رموز";
                                                break;
                                            }
                                        }
                                    }
                                }
                                invalidRows.add(new RowIssue(reason, row + 1));
                            } else if (nationalIds.contains(digits)) {
                                duplicateRows.add(new RowIssue("مكرر", row + 1));
                            } else if (nationalIds.size() >= 20000) {
                                limitExceeded = true;
                            } else {
                                nationalIds.add(digits);
                            }
                        }
                    }
                    if (nationalIds.isEmpty()) {
                        StringBuilder details = new StringBuilder("الملف مفيهوش أرقام قومية صالحة. ");
                        String columnLabel;
                        if (column < 0) {
                            columnLabel = "غير معروف";
                        } else {
                            columnLabel = "عمود " + (column < 26 ? String.valueOf((char) (column + 65)) : "عمود " + (column + 1)) + (!headerLabel.isEmpty() ? " • " + headerLabel : "");
                        }
                        details.append("صفوف الملف: ").append(rowCount).append("\nالعمود: ").append(columnLabel).append("\nأرقام صالحة مختلفة: ").append(nationalIds.size()).append("\nمكررة: ").append(duplicateRows.size()).append(" • متجاهلة: ").append(invalidRows.size());
                        for (int index = 0; index < invalidRows.size() && index < 5; ++index) {
                            RowIssue issue = invalidRows.get(index);
                            details.append("\n• صف ").append(issue.row).append(": ").append(issue.reason);
                        }
                        if (invalidRows.size() > 5) {
                            details.append("\n• وباقي ").append(invalidRows.size() - 5).append(" صف متجاهل");
                        }
                        for (int index = 0; index < duplicateRows.size() && index < 3; ++index) {
                            RowIssue duplicate = duplicateRows.get(index);
                            details.append("\n• صف ").append(duplicate.row).append(": مكرر");
                        }
                        if (limitExceeded) {
                            details.append("\nالحد الأقصى 20000 رقمًا في الدفعة، والباقي لم يُضف");
                        }
                        throw new Exception(details.toString());
                    }
                    if (limitExceeded) this.activity.showMessage("الحد الأقصى 20000 رقمًا في الدفعة، والباقي لم يُضف");
                    this.activity.importNationalIds(this.schoolCode, nationalIds);
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void accept(Object raw) {
        switch (this.kind) {
            case 1:
                ListPair schoolList = (ListPair) raw;
                this.activity.renderStudentList(this.schoolCode, schoolList);
                break;
            case 3:
                MapListPair allData = (MapListPair) raw;
                this.activity.absenceBySchool.put(this.schoolCode, allData);
                this.activity.recordAbsences(this.schoolCode, allData.map, allData.list);
                break;
            case 5:
                Map<String, String> state = (Map<String, String>) raw;
                this.activity.absenceDays(this.schoolCode, state);
                break;
            case 9:
                List<StudentRecord> records = (List<StudentRecord>) raw;
                if (!this.activity.selectedSchool.equals(this.schoolCode)) {
                    UiHelper.showMessage(this.activity, "المدرسة اتغيرت، المعاينة اتوقفت");
                    return;
                }
                this.activity.categoryList = records;
                int ready = 0;
                int stopped = 0;
                int textColor = this.activity.textColor;
                this.activity.getSchoolDisplayName(this.schoolCode);
                this.activity.showPage("معاينة التعديل");
                for (StudentRecord record : this.activity.categoryList) {
                    if (record.classNo.isEmpty()) {
                        ++ready;
                        continue;
                    }
                    ++stopped;
                }
                this.activity.addTextView("جاهز " + ready + " · موقوف " + stopped + (this.activity.schoolList.isEmpty() ? "" : " · متخطى من الملف " + this.activity.schoolList.size()), 15, textColor, true);
                boolean needsLang1 = false;
                boolean needsLang2 = false;
                for (StudentRecord record : this.activity.categoryList) {
                    if (record.details == null) continue;
                    if (record.details.flags.contains("lang1")) {
                        needsLang1 = true;
                    }
                    if (!record.details.flags.contains("lang2")) continue;
                    needsLang2 = true;
                }
                if (needsLang1) {
                    this.activity.addButton("اللغة الأولى للكل", new SchoolActionTask3(this.activity, this.schoolCode, 22));
                }
                if (needsLang2) {
                    this.activity.addButton("اللغة الثانية للكل", new SchoolActionTask3(this.activity, this.schoolCode, 23));
                }
                for (StudentRecord record : this.activity.categoryList) {
                    String title = record.code.isEmpty() ? record.name : record.code;
                    StringBuilder body = new StringBuilder();
                    if (record.details != null) {
                        for (String[] change : record.details.rows) {
                            body.append(change[0]).append(": ").append(change[1].isEmpty() ? "—" : change[1]).append("  ←  ").append(change[2].isEmpty() ? "—" : change[2]).append('\n');
                        }
                    }
                    if (!record.grade.isEmpty()) {
                        body.append(record.grade).append('\n');
                    }
                    if (!record.classNo.isEmpty()) {
                        body.append("⛔ ").append(record.classNo);
                    }
                    this.activity.addCard(title + " • " + record.name, body.toString().trim());
                    if (record.details != null && record.details.complete && !record.details.notes.isEmpty()) {
                        this.activity.addButton("توزيع يدوي للاسم", new BackgroundTask(this.activity, this.schoolCode, record, 5));
                    }
                    if (record.details == null) continue;
                    for (String flag : record.details.flags) {
                        String[][] options;
                        if (flag.equals("merge")) {
                            options = StudentEditUtils.mergeOptions;
                        } else {
                            // Offer every language except the one already taken as the other language
                            Object otherLanguage = flag.equals("lang1") ? record.details.values.get("languageId2") : record.details.values.get("languageId1");
                            String excluded = StudentEditUtils.asString(otherLanguage);
                            ArrayList<String[]> available = new ArrayList<>();
                            for (int index = 0; index < 9; ++index) {
                                String[] option = StudentEditUtils.languages[index];
                                if (!option[0].equals(excluded)) {
                                    available.add(option);
                                }
                            }
                            options = available.toArray(new String[0][]);
                        }
                        String label = flag.equals("lang1") ? "اللغة الأجنبية الأولى" : (flag.equals("lang2") ? "اللغة الأجنبية الثانية" : "الدمج");
                        this.activity.addButton("اختار " + label, new UiTask(this.activity, options, label, record, flag, this.schoolCode));
                    }
                }
                for (String warning : this.activity.schoolList) {
                    this.activity.addTextView("⚠ " + warning, 12, textColor, false);
                }
                if (ready > 0) {
                    this.activity.addButton2("حفظ على الموقع (" + ready + ")", new SchoolActionTask3(this.activity, this.schoolCode, 24));
                }
                this.activity.addButton2("رجوع", new SchoolActionTask3(this.activity, this.schoolCode, 25));
                break;
            case 12:
                ByteBufferState serialized = (ByteBufferState) raw;
                this.activity.getSchoolDisplayName(this.schoolCode);
                this.activity.showPage("نتيجة كشوف الفصول");
                this.activity.addCard("نجح " + serialized.offset + " من " + serialized.length + " فصل مكتشف", serialized.text);
                if (serialized.capacity > 0) {
                    this.activity.addCard("قوائم صفوف لم تتأكد", String.valueOf(serialized.capacity) + "، لا تعتبر المدرسة كلها مكتملة.");
                }
                this.activity.addButton2("حفظ ZIP بالكشوف وبيان النتائج", new BackgroundTask(this.activity, this.schoolCode, serialized, 10));
                this.activity.addButton2("رجوع للصفوف", new BackToRowsTask(this.activity, this.schoolCode, 15));
                break;
            case 13:
                Object[] flowResult = (Object[]) raw;
                int importTextColor = this.activity.textColor;
                if (!this.activity.selectedSchool.equals(this.schoolCode)) {
                    UiHelper.showMessage(this.activity, "المدرسة اتغيرت، الاستيراد اتوقف");
                    return;
                }
                Map flowMap = (Map) flowResult[0];
                List warnings = (List) flowResult[1];
                this.activity.schoolList = warnings;
                this.activity.pendingAction2 = new ActionTask2(this.activity, this.schoolCode, 3);
                if (flowMap.isEmpty()) {
                    this.activity.getSchoolDisplayName(this.schoolCode);
                    this.activity.showPage("استيراد Excel");
                    this.activity.addTextView("مفيش صفوف صالحة للحفظ", 15, importTextColor, true);
                    for (String warning : (List<String>) warnings) {
                        this.activity.addTextView("⚠ " + warning, 12, importTextColor, false);
                    }
                    this.activity.addButton2("رجوع", new ActionTask2(this.activity, this.schoolCode, 4));
                    break;
                }
                this.activity.showImportedRows(this.schoolCode, flowMap);
                break;
            case 14:
                EncodedBlob repairResult = (EncodedBlob) raw;
                this.activity.getSchoolDisplayName(this.schoolCode);
                this.activity.showPage("نتيجة مراجعة جميع الصفوف");
                this.activity.addCard("نجح " + repairResult.offset + " من " + repairResult.length + " صف", repairResult.encoding);
                this.activity.addButton2("حفظ ZIP بتقارير الصفوف وأسمائها", new BackgroundTask(this.activity, this.schoolCode, repairResult, 11));
                this.activity.addButton2("رجوع لمراجعة الطلبة", new BackToRowsTask(this.activity, this.schoolCode, 18));
                break;
            case 15:
                byte[] exportResult = (byte[]) raw;
                if (!this.activity.selectedSchool.equals(this.schoolCode)) {
                    UiHelper.showMessage(this.activity, "المدرسة اتغيرت، التصدير اتوقف لحماية فصل البيانات");
                    return;
                }
                this.activity.handleExportResult(exportResult, "SchoolApp-Transfers-" + this.schoolCode + ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                break;
            case 16:
                List<List<String>> exemptions = (List<List<String>>) raw;
                this.activity.getSchoolDisplayName(this.schoolCode);
                this.activity.showPage("متابعة وتقرير الإعفاءات");
                this.activity.addCard("تقرير الإعفاءات", exemptions.size() - 2 + " تلميذ من رد الوزارة الحالي، زي ما هو في الوزارة بالظبط");
                // The first two rows are the title and the column headers
                List<List<String>> exemptionRows = new ArrayList<>();
                for (int row = 2; row < exemptions.size(); ++row) {
                    exemptionRows.add(exemptions.get(row));
                }
                this.activity.buildTable(exemptions.get(1), new int[]{90, 130, 180, 80, 80, 100, 150, 130, 100, 90, 100}, exemptionRows, null, null, 12);
                this.activity.addButton2("تصدير تقرير الإعفاءات Excel", new FailedTransfersTask(this.activity, this.schoolCode, exemptions));
                this.activity.pendingAction = new BackToRowsTask(this.activity, this.schoolCode, 11);
                break;
            case 18:
                this.activity.resultMap = (Map) raw;
                this.activity.getTransportKeyPair(this.schoolCode);
                break;
            default:
                List<String> notices = (List<String>) raw;
                this.activity.getSchoolDisplayName(this.schoolCode);
                this.activity.showPage("نتيجة إعادة اللغات");
                for (String notice : notices) {
                    this.activity.addCard(notice, "");
                }
                this.activity.addButton2("رجوع", new BackToRowsTask(this.activity, this.schoolCode, 20));
                break;
        }
    }

    @Override
    public Object get() {
        try {
            switch (this.kind) {
                case 0:
                    JSONObject export = this.activity.buildSchoolExport(this.schoolCode);
                    JSONArray exportRows = export.optJSONArray("students");
                    if (exportRows == null) {
                        throw new Exception("النسخة المحفوظة مفيهاش قايمة طلبة");
                    }
                    if (exportRows.length() > 20000) {
                        throw new Exception("عدد الطلبة أكبر من الحد");
                    }
                    ArrayList<LabeledValue> totalStudents = new ArrayList<>();
                    JSONObject gradeMaps = export.optJSONObject("grades");
                    for (int row = 0; row < exportRows.length(); ++row) {
                        String className;
                        String studentCode;
                        JSONObject entry = exportRows.optJSONObject(row);
                        if (entry == null) continue;
                        JSONObject source = entry;
                        if (entry.has("roster") || entry.has("detail")) {
                            try {
                                source = StudentJson.details(entry);
                            } catch (Exception ignored) {
                                // keep the raw entry when it can't be flattened
                            }
                        }
                        if ((studentCode = FieldReader.first(source, "studentCode", "stdStudentId", "student_Code")).isEmpty()) {
                            studentCode = entry.optString("code", "");
                        }
                        if ((className = FieldReader.first(source, "className", "acdYear")).isEmpty() && gradeMaps != null) {
                            className = gradeMaps.optString(entry.optString("grade", ""), "");
                        }
                        if (className.isEmpty()) {
                            className = entry.optString("grade", "");
                        }
                        String fullName = StudentJson.fullName(source);
                        FieldReader.first(source, "classNumber", "classNo", "_classCode");
                        FieldReader.first(source, "statusDesc", "resultStatelName", "enrollmentStatus");
                        FieldReader.first(source, "nationalId", "nationalID", "documentId");
                        totalStudents.add(new LabeledValue(studentCode, fullName, className));
                    }
                    ArrayList<Credentials> suspiciousNames = new ArrayList<>();
                    for (LabeledValue student : totalStudents) {
                        if (!JsonUtils.collapseSpaces(student.value).isEmpty()) continue;
                        suspiciousNames.add(new Credentials(student, "الاسم فاضي", ""));
                    }
                    for (LabeledValue student : totalStudents) {
                        String cleanedName = JsonUtils.collapseSpaces(student.value);
                        if (cleanedName.isEmpty()) continue;
                        if (!cleanedName.equals(student.value)) {
                            suspiciousNames.add(new Credentials(student, "مسافات زيادة", cleanedName));
                        }
                        if (JsonUtils.hasDigitsOrSymbols(cleanedName)) {
                            suspiciousNames.add(new Credentials(student, "فيه أرقام أو رموز", ""));
                        }
                        // Flag a letter repeated three or more times in a row
                        int repeated = 0;
                        char last = '\u0000';
                        for (int i = 0; i < cleanedName.length(); ++i) {
                            char current = cleanedName.charAt(i);
                            if (current == last) {
                                if (++repeated < 3) continue;
                                suspiciousNames.add(new Credentials(student, "حرف مكرر في الاسم", ""));
                                break;
                            }
                            repeated = 1;
                            last = current;
                        }
                        String nameWords = JsonUtils.collapseSpaces(cleanedName);
                        int wordCount = nameWords.isEmpty() ? 0 : nameWords.split(" ").length;
                        if (wordCount >= 3) continue;
                        suspiciousNames.add(new Credentials(student, "الاسم أقل من ٣ كلمات", ""));
                    }
                    return new ListPair(suspiciousNames, totalStudents);
                case 4:
                    return this.activity.createApiClient(this.schoolCode).loadReport(this.schoolCode);
                default:
                    return this.activity.createApiClient(this.schoolCode).loadReport(this.schoolCode);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from methods that don't declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
