/*
 * Button of the update dialog: kind 2 confirms downloading the pending update.
 */
package app.school;

import android.content.DialogInterface;

public final class UpdateDownloadListener implements DialogInterface.OnClickListener {
    public final UpdateManager manager;
    public final int kind;

    public UpdateDownloadListener(UpdateManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind == 2) manager.download();
    }
}
