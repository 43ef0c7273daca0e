/*
 * Uncaught-exception handler that writes the time, thread name and stack trace to last-error.txt
 * in the app's files directory, replacing any earlier file. It then passes main-thread crashes on
 * to the handler it was created with.
 */
package app.school;

import android.os.Looper;
import android.util.Log;

import com.amintech.demo.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashLogger implements Thread.UncaughtExceptionHandler {
   public final MainActivity activity;
   public final Thread.UncaughtExceptionHandler defaultHandler;

   public CrashLogger(MainActivity activity, Thread.UncaughtExceptionHandler defaultHandler) {
      this.activity = activity;
      this.defaultHandler = defaultHandler;
   }

   @Override
   public void uncaughtException(Thread thread, Throwable error) {
      // Any failure while writing is swallowed, so the logging cannot replace or hide the original
      // crash.
      try (FileOutputStream fileOutput = new FileOutputStream(new File(activity.getFilesDir(), "last-error.txt"))) {
         String header = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " " + thread.getName() + "\n" + Log.getStackTraceString(error);
         fileOutput.write(header.getBytes("UTF-8"));
      } catch (Throwable ignored) {
      }

      // Only crashes on the main thread are passed on to the previous handler.
      if (thread == Looper.getMainLooper().getThread() && this.defaultHandler != null) {
         this.defaultHandler.uncaughtException(thread, error);
      }

   }
}
