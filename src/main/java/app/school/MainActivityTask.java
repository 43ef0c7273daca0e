/*
 * Carries work between threads for MainActivity. The kind field picks the branch, and requestId,
 * payload and extra mean different things in each branch. Kind 4 reads a picked file into memory
 * and posts itself back as kind 0, which hands the bytes to a consumer. Kind 3 delivers a generic
 * result, kind 2 reports how a loader ended, and kind 1 routes a menu choice. Kinds 0, 2 and 3 act
 * only while the activity is not finishing and requestId still equals activity.batchSize, so stale
 * results are dropped.
 */
package app.school;

import android.net.Uri;

import com.amintech.demo.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final Object extra;
    public final int kind;
    public final Object payload;
    public final int requestId;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BytesConsumer onExcelLoaded = (BytesConsumer) this.payload;
                byte[] bytes = (byte[]) this.extra;
                // A result whose requestId no longer matches batchSize is dropped without notice.
                // Exceptions thrown by the consumer go to the error dialog instead of escaping the
                // task.
                if (requestId == activity.batchSize && !activity.isFinishing()) {
                    try {
                        onExcelLoaded.read(bytes);
                        return;
                    } catch (Exception error) {
                        activity.showErrorDialog(error);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 1: {
                MainActivity activity = this.activity;
                String phone = (String) this.payload;
                String[] lines = (String[]) this.extra;
                int i2 = this.requestId;
                // With no phone, the choice index picks a line to offer for activation, so lines
                // must have an entry at requestId.
                if (phone == null) {
                    activity.promptActivation(lines[i2]);
                    return;
                } else if (i2 == 0) {
                    activity.showReportMenu(phone);
                    return;
                } else if (i2 == 1) {
                    activity.loadStudentEditor(phone);
                    return;
                } else {
                    activity.showNationalIdSearch(phone);
                    return;
                }
            }
            case 2: {
                BackgroundWorker task = (BackgroundWorker) this.payload;
                int token = this.requestId;
                Exception error = (Exception) this.extra;
                // Cleared only when it is still this task, so a newer loader started in the
                // meantime keeps its reference.
                if (activity.loaderTask == task) {
                    activity.loaderTask = null;
                }
                if (!activity.isFinishing() && token == activity.batchSize) {
                    activity.endBackgroundTask();
                    // If the running flag is still set, the user sees the stopped card and a back
                    // button. Otherwise the failure card and the error dialog are shown.
                    if (task.running) {
                        activity.addCard("تم إيقاف القراءة", "لم تتكون نتيجة قابلة للتصدير. لم نغير نسخة الطلبة أو نرسل أي تعديل للوزارة.");
                        activity.addButton2("رجوع للمدارس", new TaskRunnable(activity, 16));
                        return;
                    }
                    activity.addCard("لم تكتمل القراءة", "لا توجد نتيجة مكتملة. لا إعادة تلقائية.");
                    activity.showErrorDialog(error);
                    return;
                }
                return;
            }
            case 3: {
                ResultConsumer onComplete = (ResultConsumer) this.payload;
                Object result = this.extra;
                if (!activity.isFinishing() && requestId == activity.batchSize) {
                    try {
                        onComplete.accept(result);
                        return;
                    } catch (Exception error) {
                        activity.showErrorDialog(error);
                        return;
                    }
                } else {
                    return;
                }
            }
            default: {
                Uri uri = (Uri) this.extra;
                BytesConsumer onExcelLoaded = (BytesConsumer) this.payload;
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    InputStream input = activity.getContentResolver().openInputStream(uri);
                    // openInputStream can return null, and that case is treated as a failure to
                    // open the file.
                    if (input == null) {
                        throw new Exception("تعذر فتح الملف");
                    }
                    try {
                        // Reads the whole stream into memory in chunks of up to 4096 bytes.
                        byte[] temporary = new byte[4096];
                        while (true) {
                            int read = input.read(temporary);
                            if (read == -1) {
                                break;
                            } else if (output.size() + read > 4194304) {
                                throw new Exception("ملف Excel أكبر من ٤ ميجابايت");
                            } else {
                                output.write(temporary, 0, read);
                            }
                        }
                    } catch (Throwable readError) {
                        // On any read failure the stream is closed, a close error is kept as
                        // suppressed, and the original error is rethrown to the outer handler.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Throwable closeError) {
                                readError.addSuppressed(closeError);
                            }
                        }
                        throw readError;
                    }
                    input.close();
                    byte[] bytes = output.toByteArray();
                    // Posts the bytes back as a kind 0 task with the same requestId, so the
                    // batchSize check there decides whether they are still wanted.
                    activity.runOnUiThread(new MainActivityTask(activity, requestId, onExcelLoaded, bytes, 0));
                } catch (Exception error) {
                    // Any failure, including the size cap, is posted to the UI thread through
                    // BackgroundAction and never reaches the consumer.
                    activity.runOnUiThread(new BackgroundAction(activity, error, 9));
                }
                return;
            }
        }
    }

    /**
     * Builds the kind 4 file-reading task for uri, with the consumer that will receive the bytes.
     */
    public MainActivityTask(MainActivity activity, Uri uri, int requestId, BytesConsumer onExcelLoaded) {
        this.kind = 4;
        this.activity = activity;
        this.extra = uri;
        this.requestId = requestId;
        this.payload = onExcelLoaded;
    }

    /**
     * General form, used when the file read posts back as kind 0. Here payload is the consumer and
     * extra the bytes or result.
     */
    public MainActivityTask(MainActivity activity, int requestId, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Builds the kind 1 menu task, where requestId is the chosen index.
     */
    public MainActivityTask(MainActivity activity, String phone, String[] extra, int requestId) {
        this.kind = 1;
        this.activity = activity;
        this.payload = phone;
        this.extra = extra;
        this.requestId = requestId;
    }

    /**
     * Builds the kind 2 task that reports how a loader ended. The token is compared with batchSize
     * before anything is shown.
     */
    public MainActivityTask(MainActivity activity, BackgroundWorker task, int token, Exception error) {
        this.kind = 2;
        this.activity = activity;
        this.payload = task;
        this.requestId = token;
        this.extra = error;
    }
}
