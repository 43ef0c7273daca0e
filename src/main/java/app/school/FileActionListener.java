/*
 * Hands a file to another app through a content URI taken from SheetActivity.uriFor. Mode VIEW
 * fires ACTION_VIEW with the MIME type, and any other mode sends the file with ACTION_SEND inside
 * a chooser. Both paths grant read access on the URI and report failures through showToast instead
 * of throwing.
 */
package app.school;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.amintech.demo.SheetActivity;

import java.io.File;

/** Opens the file ({@link #VIEW}) or shares it through a chooser (any other mode). */
public final class FileActionListener implements DialogInterface.OnClickListener {
    static final int VIEW = 0;
    public final int mode;
    public final SheetActivity activity;
    public final File file;
    public final String mimeType;

    public FileActionListener(SheetActivity sheet, File attachment, String mime, int choice) {
        // The constructor's mode alone picks the action; onClick ignores which button was pressed.
        mode = choice;
        activity = sheet;
        file = attachment;
        mimeType = mime;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        switch (mode) {
            case VIEW: {
                File target = file;
                String mime = mimeType;
                SheetActivity sheet = activity;
                try {
                    Uri uri = sheet.uriFor(target);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mime);
                    // Gives the receiving app the file name along with the granted URI.
                    intent.setClipData(ClipData.newRawUri(target.getName(), uri));
                    // Without this flag the receiving app could not read a URI it does not own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // If no app handles the type, the user is pointed to the share option; any
                    // other error shows its message.
                    sheet.startActivity(intent);
                }
                catch (ActivityNotFoundException e) { sheet.showToast("مفيش تطبيق بيفتح النوع ده، جرّب «مشاركة أو طباعة»"); }
                catch (Exception e) { sheet.showToast("مش قادر يفتح الملف: " + e.getMessage()); }
                break;
            }
            default: {
                File target = file;
                String mime = mimeType;
                SheetActivity sheet = activity;
                try {
                    Uri uri = sheet.uriFor(target);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(mime);
                    // ACTION_SEND receivers read the content from EXTRA_STREAM, and the ClipData
                    // repeats the URI so the grant flag covers it.
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setClipData(ClipData.newRawUri(target.getName(), uri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Every failure here, including no matching app, ends in the same single error
                    // message.
                    sheet.startActivity(Intent.createChooser(intent, "مشاركة الملف"));
                }
                catch (Exception e) { sheet.showToast("مفيش تطبيق يفتح النوع ده"); }
                break;
            }
        }
    }
}
