/*
 * Either asks the system for a place to save the export or shares it with another app, by mode.
 * Mode 0 only launches a create-document request with code 42, titled from activity.exportFileName.
 * Any other mode writes the workbook bytes to a cache file, checks its length, and opens a share
 * chooser on a content URI for it. Every failure is rethrown unchanged through sneakyThrow.
 */
package app.school;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.amintech.demo.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class SaveOrShareTask implements ResultCallback {
    public final MainActivity activity; public final int mode;
    public SaveOrShareTask(MainActivity activity, int mode) { this.activity = activity; this.mode = mode; }
    @Override public void run() { try { if (mode == 0) {
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT); save.setType(activity.contentType); save.addCategory(Intent.CATEGORY_OPENABLE); save.putExtra(Intent.EXTRA_TITLE, activity.exportFileName); activity.launchIntent(save, 42);
    } else {
        // In-memory bytes take priority; the data file is read only when exportBytes is null, and
        // if both are missing the share aborts.
        byte[] workbookBytes = activity.exportBytes == null ? activity.readDataFile() : activity.exportBytes;
        if (workbookBytes == null) throw new Exception("ابدأ التصدير من جديد");
        File folder = new File(activity.getCacheDir(), "exports"); folder.mkdirs();
        activity.clearShareFiles();
        String shareName = "share-" + activity.exportFileName; File shareFile = new File(folder, shareName);
        try (OutputStream out = new FileOutputStream(shareFile)) { out.write(workbookBytes); }
        // A short write, e.g. 0 bytes on disk for a 5000-byte workbook, fails here instead of
        // sharing a truncated file.
        if (shareFile.length() != workbookBytes.length) throw new Exception("تعذر تجهيز الملف للمشاركة. ابدأ التصدير من جديد.");
        activity.exportFile = shareFile; LoginDiagnostics.enqueueEvent("export-share", "ok", "bytes=" + workbookBytes.length, activity.selectedSchool);
        // The authority is the package name plus .exports; one package name adds a shared/
        // segment, and the file name is URI-encoded.
        Uri fileUri = Uri.parse("content://" + activity.getPackageName() + ".exports/" + (activity.getPackageName().equals("com.amintech.fresh.developer") ? "shared/" : "") + Uri.encode(shareName));
        Intent send = new Intent(Intent.ACTION_SEND); send.setType(activity.contentType); send.putExtra(Intent.EXTRA_STREAM, fileUri);
        // ClipData plus the read-grant flag let the receiving app open the URI.
        send.setClipData(ClipData.newRawUri(activity.exportFileName, fileUri)); send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.launchIntent(Intent.createChooser(send, "مشاركة الملف"), -1);
        // exportBytes is dropped after launch, so a later share rereads the data file.
        activity.exportFile = shareFile; activity.exportBytes = null;
        // Deletes the previous export unless it is the file just written; delete errors are
        // ignored and the reference is always cleared.
        try { if (activity.previousExportFile != null && activity.previousExportFile.exists() && !activity.previousExportFile.getAbsolutePath().equals(shareFile.getAbsolutePath())) activity.previousExportFile.delete(); } catch (Throwable ignored) {} activity.previousExportFile = null;
    }
} catch (Throwable exception) { throw sneakyThrow(exception); } }
    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
}
