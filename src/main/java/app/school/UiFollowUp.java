/*
 * Runs one of three UI follow-ups on the target object, chosen by kind. Kind 0 ends an
 * UpdateManager download, redraws its button and shows a failure message. Kind 1 refreshes the
 * owner of a NetworkAvailabilityCallback. Any other kind writes a warning into the login
 * activity's message view.
 */
package app.school;

public final class UiFollowUp implements Runnable {
    public final int kind;
    public final Object target;

    public UiFollowUp(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                UpdateManager manager = (UpdateManager) this.target;
                // Cleared before updateButton so the button is redrawn in its not-downloading
                // state.
                manager.downloading = false;
                manager.updateButton();
                manager.showMessage("تنزيل التحديث لم يكتمل أو البصمة مش مطابقة للملف اللي على الخدمة. مفيش حاجة اتثبتت. جرّب تاني.");
                return;
            case 1:
                ((NetworkAvailabilityCallback) this.target).owner.refresh();
                return;
            default:
                ((LoginWebViewClient) this.target).activity.messageView.setText("صفحة الدخول طلبت فتح عنوان خارج قائمة الدخول المعتمدة. اتوقفنا لحماية الجلسة، ارجع للمطور بدون إرسال كلمة السر أو التوكن.");
                return;
        }
    }
}
