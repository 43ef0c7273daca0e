/*
 * Handles taps on the home screen's service buttons; `mode` picks the service, where 0 starts a
 * check and 1 to 3 open the student, weekly absence and PDF report areas. No tap does anything
 * except show a short toast while the activity reports an operation running. Without a license, a
 * tap builds a preview page of feature cards and activation buttons. With a license but no school
 * selected, it goes to school selection; otherwise it opens the chosen area for `selectedSchool`.
 */
package app.school;

import android.view.View;
import android.widget.Toast;

import com.amintech.demo.MainActivity;

public final class ToastClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final int mode;

    public ToastClickListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;

        // This check comes before the mode, so even mode 0 cannot start a second operation. The
        // duration 0 is `Toast.LENGTH_SHORT`.
        if (mainActivity.operationRunning) {
            Toast.makeText(mainActivity, "استنى نتيجة العملية الحالية", Toast.LENGTH_SHORT).show();
            return;
        }

        int currentMode = this.mode;

        // Mode 0 runs `checkAndStart` whether or not a license is loaded.
        if (currentMode == 0) {
            mainActivity.checkAndStart();
        } else if (mainActivity.licenseJson == null) {
            // Without a license: preview the service's features and offer activation
            if (currentMode == 3) {
                // Unlicensed mode 3 leaves here with an empty school name instead of getting a
                // preview page.
                mainActivity.showMoreMenu("");
                return;
            }

            // Modes other than 1 and 2 keep this default title; for example, mode 4 shows the
            // general school services page.
            String pageTitle = "خدمات المدرسة";
            if (currentMode == 1) {
                pageTitle = "شؤون الطلبة";
            } else if (currentMode == 2) {
                pageTitle = "الغياب الأسبوعي";
            } else if (currentMode == 3) {
                pageTitle = "التقارير PDF";
            }

            mainActivity.showPage(pageTitle);

            String featureTitle;
            String featureDescription;

            // Each mode adds its own cards and leaves its last card in `featureTitle` and
            // `featureDescription` for the shared call below. So mode 2 shows four cards, mode 1
            // three, and any unlisted mode two.
            if (currentMode == 1) {
                mainActivity.addFeatureCard("البحث وملف الطالب", "بحث وعرض بيانات فقط، بدون تعديل ملف الطالب");
                mainActivity.addFeatureCard("سجلات الطلبة Excel", "سجلات 31 و41 والقيد والبيانات التفصيلية من نسخة المزامنة");
                featureTitle = "ميزانية المدرسة والتعداد";
                featureDescription = "تعداد الطلبة حسب الصف والنوع والحالة، مش مبالغ مالية";
            } else if (currentMode == 2) {
                mainActivity.addFeatureCard("الأسابيع والصفوف من السيرفر", "قائمتان منسدلتان ومعاهم جميع الصفوف لعرض أسماء الطلبة");
                mainActivity.addFeatureCard("غياب الفصل الأسبوعي", "أسماء وصف وفصل وعدّادات، والقراءة الناقصة مش صفر");
                mainActivity.addFeatureCard("تعبئة ثابتة ومراجعة الغياب", "عدد ثابت لمجموعة مختارة واستثناءات لكل طالب، بدون عشوائي");
                featureTitle = "استيراد وتصدير الغياب Excel";
                featureDescription = "معاينة قبل الحفظ الحقيقي، والتحرير لفصل محدد";
            } else if (currentMode == 3) {
                mainActivity.addFeatureCard("مراجعة بيانات الطلبة PDF", "كل صفوف المدرسة أو صف واحد، وبيان نجاح وفشل داخل ZIP");
                mainActivity.addFeatureCard("كشوف طلبة الفصول", "كل الفصول الموجودة داخل كل صف، أو فصل محدد");
                featureTitle = "إحصاءات وتقارير المدرسة";
                featureDescription = "تقارير وزارة مدعومة وتنزيل فردي أو دفعة، حسب رد المصدر";
            } else {
                mainActivity.addFeatureCard("مزامنة بيانات الطلبة", "نسخة محلية تفصيلية، تقدم وإلغاء وآخر تاريخ ووقت نجاح");
                featureTitle = "مجلدات Excel وPDF";
                featureDescription = "اختيار مجلد مستقل لكل نوع تصدير ولكل مدرسة";
            }

            mainActivity.addFeatureCard(featureTitle, featureDescription);
            // These three buttons are added for every unlicensed preview, and the page title is
            // also handed to `ActionRunnable`.
            mainActivity.addButton2("طلب تفعيل من المطور", new ActionRunnable(mainActivity, pageTitle, 13));
            mainActivity.addButton2("عندي ترخيص، استيراد ملف الترخيص", new ActivityActionTask(mainActivity, 13));
            mainActivity.addButton2("رجوع للرئيسية", new ActivityActionTask(mainActivity, 14));

        } else if (mainActivity.selectedSchool.isEmpty()) {
            // A licensed tap with no school selected goes to school selection and does not open
            // any area.
            mainActivity.loadSelectedSchool();
        } else if (currentMode == 1) {
            mainActivity.showReportMenu(mainActivity.selectedSchool);
        } else if (currentMode == 2) {
            mainActivity.loadStudentEditor(mainActivity.selectedSchool);
        } else {
            // Any mode other than 1 or 2 reaches here, including 3, and opens the more menu for
            // the selected school.
            mainActivity.showMoreMenu(mainActivity.selectedSchool);
        }
    }
}
