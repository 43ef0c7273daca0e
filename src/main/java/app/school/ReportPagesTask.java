/*
 * Loads data for school report pages in get() and builds those pages in accept(), both driven by
 * mode. Modes 0, 2 and 4 delegate fetching to the activity. Mode 1 assembles CSV text of transfers
 * into and out of the school for every grade. Any other mode downloads an exemptions report,
 * checks it strictly and returns its rows. accept() takes a map of grade keys to labels and fills
 * a page with buttons: mode 3 builds the data-review page and other modes build the class-sheets
 * page.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportPagesTask implements CallableTask, ResultConsumer {
    
    public final int mode;
    public final MainActivity activity;
    public final CachedBatch session;
    public final String schoolCode;
   
    public ReportPagesTask(MainActivity mainActivity, CachedBatch authSession, String selectedSchool, int i) {
        this.mode=i;
        this.activity = mainActivity;
        this.session = authSession;
        this.schoolCode = selectedSchool;
    }

    /**
     * Sets the same fields as the other constructor, with the school code and session swapped in
     * the parameter list.
     */
    public ReportPagesTask(MainActivity mainActivity, String selectedSchool, CachedBatch authSession, int i) {
        this.mode=i;
        this.activity = mainActivity;
        this.schoolCode = selectedSchool;
        this.session = authSession;
    }
    
    @Override public Object get() {
        try {
        // Any exception from any case is caught below and rethrown unchanged through sneakyThrow.
        switch(mode){
            case 0:{
        return activity.fetchGrades(session, schoolCode);}
            case 1:{
                // Each grade gets two incoming queries (sent false, then true) and one outgoing
                // query with both flags false, so three result sets per grade. beforeRequest is
                // called before each query.
                boolean[] bols = {false,true};
        SchoolApiClient api = new SchoolApiClient(CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools")), session, new SchoolPanelTask(activity, 3));
                LinkedHashMap<String,String> classes = api.grades(schoolCode);
                
        List<String[]> dimensions = new ArrayList<>();
        
        for(Map.Entry<String,String> item : classes.entrySet()) {
            
        for(boolean sent:bols) {
            // Each entry holds a direction label, the grade label and the raw JSON text returned
            // by the query.
            String[] old = new String[3];
                old[0] = "إلى المدرسة";
                SchoolApiClient.beforeRequest();
                old[1] = item.getValue();
                old[2] = api.transfers(
                        schoolCode,
                        item.getKey(),
                        true,
                        sent
                );
                dimensions.add(old);
        }
            SchoolApiClient.beforeRequest();
            String[] oldarr=new String[3];
                oldarr[0] = "من المدرسة";
                oldarr[1] = item.getValue();
                oldarr[2] = api.transfers(schoolCode, item.getKey(), false, false);
                dimensions.add(oldarr);
        }

            
        List finalRows = new ArrayList<>();
        finalRows.add(Arrays.asList(new String[] {
                "الطلاب المحولون إلى المدرسة ومن المدرسة",
                schoolCode,
                "قراءة فقط من الوزارة"
        }));
        
        finalRows.add(Arrays.asList(LicenseApi.transferHeaders));
        // The dedup key includes the direction label. A transfer returned by both incoming queries
        // appears once, while the same reference and student listed as outgoing still gets its own
        // row.
        Set<String> visitedKeys = new HashSet<>();
        for (String[] item : dimensions) {
            JSONArray rows = new JSONArray(item[2]);

            // Each result set is capped at 20000 entries. A larger one aborts the whole export
            // rather than being truncated.
            if (rows.length() > 20000) {
                throw new Exception("قائمة أكبر من الحد");
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
        // Alternative source field names are passed in order, so rows that name the reference
        // differently still fill the same column.
        String reference = FieldReader.first(row, "id", "recipt_No");

            
        String studentCode = FieldReader.first(row, "studenT_CODE");

            
        String marker = item[0] + "|" + reference + "|" + studentCode;

            
        if (!visitedKeys.add(marker)) continue;

            // Twelve columns in a fixed order: direction, grade, reference, student code, then the
            // student and transfer details copied from the row.
            String[] newRow=new String[12];
            newRow[0]=item[0];
            newRow[1]=item[1];
                newRow[2]=reference;
                newRow[3]=studentCode;
                newRow[4]=FieldReader.first(row, "studenT_NAME");
                        newRow[5]=FieldReader.first(
                                            row,
                                                        "studenT_NUM",
                                                "naT_ID");
                newRow[6]=LicenseApi.classLabel(row);
                 newRow[7]=LicenseApi.formatDate(FieldReader.first(row, "insert_date"));
                                                newRow[8]=FieldReader.first(  row,  "tranS_REASON"  );
                                          newRow[9]=FieldReader.first(    row,     "responS_NAME"    );  
                      newRow[10]=FieldReader.first(row,"mobile",
                                                "phone");
                  newRow[11]=LicenseApi.formatDate(            FieldReader.first(    row,    "confirmation_date"  )                    );  finalRows.add(
                        
                        Arrays.asList(
                                newRow)
                );}
        }

            // The first row is a title line carrying the school code and the second is the header
            // row; the deduplicated transfer rows follow.
            return SpreadsheetWriter.writeRows(finalRows);}
            case 2:{
        return activity.fetchClasses(session, schoolCode);}
            case 4:{
        return activity.fetchClasses(session, schoolCode);}
            default:{
        // The size check comes before any parsing: 12582912 is 12 × 1024 × 1024 bytes.
        byte[] bytes=new SchoolApiClient(CryptoUtils.toStringList(activity.licenseJson.getJSONArray("schools")), session, new SchoolPanelTask(activity, 3)).download(schoolCode,"/api/StudentEduRelativeData/GetStudentExecludedExpenses");
        String[] headers=LicenseApi.exemptionKeys;
        if(bytes.length > 12582912){
            throw new Exception("تقرير أكبر من الحد");}
        JSONArray array=new JSONArray(new String(bytes,StandardCharsets.UTF_8));
        // An empty report and one with more than 20000 entries both fail with the same message, so
        // nothing is exported in either case.
        if(array.length()==0 || array.length()>20000) {Exception exit=new Exception( "لا توجد صفوف إعفاءات متحققة للتصدير");throw exit;}
        List rows=new ArrayList<>();
        String code;
        rows.add(Arrays.asList("متابعة وتقرير الإعفاءات", schoolCode, "قيم المصدر، دون استنتاج للأكواد"));
        rows.add(Arrays.asList(LicenseApi.exemptionHeaders));
        Set<String> studentCodes=new HashSet<>();
        // Every key in each entry must be one of exemptionKeys, so a new source field stops the
        // export instead of being dropped. The entry's schoolCode must match the requested school,
        // and studentCode must be non-empty and not seen before.
        Set names=new HashSet(Arrays.asList(headers));
        for(int i=0;i<array.length();i++){
            JSONObject entry = array.getJSONObject(i); Iterator keys=entry.keys();
            while(keys.hasNext()){String key=(String)keys.next(); if (!names.contains(key)){Exception exit = new Exception("أعمدة تقرير الإعفاءات تغيرت؛ يلزم مراجعة المصدر بدل إسقاطها");throw exit;}}
            if(!schoolCode.equals(FieldReader.first(entry,"schoolCode"))){throw new  Exception("تقرير الإعفاءات لمدرسة مختلفة أو غير متحققة");}
        code=FieldReader.first(entry,"studentCode"); if(code.isEmpty()||!studentCodes.add(code)){throw new Exception("تلميذ مكرر أو غير متحقق");}
        List<String> valuesList=new ArrayList<String>();
        // Only the first eleven exemptionKeys are copied, in that order. Each must be present and
        // not a nested object or array. JSON null becomes an empty string, and other values go
        // through String.valueOf, so a number 5 becomes "5". Values over 2000 characters abort the
        // export.
        for(int j=0;j<11;j++){
            String header=headers[j];
            if(!entry.has(header)){throw new Exception("حقل متوقع غير موجود في تقرير الإعفاءات");}
            Object value=entry.opt(header); String value1;
            if(value instanceof JSONObject||value instanceof JSONArray){throw new Exception("بيانات إعفاءات متفرعة غير متحققة");}
            value1=entry.isNull(header)?"":String.valueOf(value);
                            if(value1.length()>2000){throw new Exception("قيمة أطول من حد التصدير");}
            valuesList.add(value1);
        }rows.add(valuesList);}
            // Unlike mode 1, this returns the list of row lists itself, not formatted text.
            return rows;}
}
        } catch (Throwable thrown) {
            // sneakyThrow never returns, so this throw only marks the branch as ending.
            throw sneakyThrow(thrown);
        }
    }
    /**
     * r must be a Map from grade key to display label. Its iteration order sets the order of the
     * per-grade buttons.
     */
    @Override public void accept(Object r)  {
        Map classes = (Map) r;
        activity.getSchoolDisplayName(schoolCode);
        switch(mode){
            case 3:{
                activity.showPage("مراجعة بيانات الطلبة PDF");
        if (classes.isEmpty()) {
            
        activity.addCard("مفيش صفوف في الرد", "مش هنخمن قائمة صفوف المدرسة.");
        } else {
            
        // The whole-school button appears only when there are grades. Here it uses FetchTask mode
        // 1, and the per-grade buttons use FetchTask mode 1 with their grade alone.
        activity.addButton2(
                    "سحب مراجعة بيانات طلاب المدرسة كلها",
                    new FetchTask(
                            activity, schoolCode, classes, session, 1
                    )
            );
        }
        for (Object rawItem : classes.entrySet()) {
            Map.Entry item3 = (Map.Entry) rawItem;
        activity.addButton2(
                    "تصدير صف فقط: "
                            + item3.getValue()
                            + " • " + item3.getKey(),
                            new FetchTask(activity,schoolCode,java.util.Collections.singletonMap(item3.getKey(),item3.getValue()),session,1));
        }
        // Back target 13 belongs to this page, while the class-sheets page below uses 12.
        activity.addButton2("رجوع للتقارير",new BackToRowsTask(activity,schoolCode,13));break;}
            default:{
        
        activity.showPage("كشوف الفصول لكل الصفوف");
        if (classes.isEmpty()) {
            
        activity.addCard("القائمة فاضية", "مفيش صفوف متحققة لبدء التقرير.");
        } else {
            
        // Mode 0 for FetchTask marks the class-sheets flow, as opposed to mode 1 on the review
        // page; a grade's button opens its classes (ClassListTask 1).
        activity.addButton2(
                    "سحب جميع فصول جميع صفوف المدرسة",
                    new FetchTask(activity, schoolCode, classes, session, 0)
            );
        }
        for (Object rawItem : classes.entrySet()) {
            Map.Entry item3 = (Map.Entry) rawItem;
        activity.addButton2(
                    "فتح الصف: "
                            + item3.getValue()
                            + " • " + item3.getKey(),new ClassListTask(1,session,activity,(String)item3.getKey(),(String)item3.getValue(),schoolCode)
            );
        }
        activity.addButton2("رجوع للتقارير",new SchoolActionTask3(activity,schoolCode,12));break;}
        }
    }

    // Lets checked exceptions pass through get(), whose interface declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
