package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

/**
 * Deletes each URI on its own thread, then posts the counts back through handler. The paths field
 * is kept for DeleteResultRunnable.
 */
class DeleteFilesTask extends UriListLoader {
    final ActivityMultiSelectArtistAlbums activity;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList paths;

    DeleteFilesTask(ActivityMultiSelectArtistAlbums activity, Context context, ArrayList<Uri> uris, ArrayList<String> folders, String message, Handler handler, AlertDialog progressDialog, ArrayList paths) {
        super(context, uris, folders, message);
        this.activity = activity;
        this.handler = handler;
        this.dialog = progressDialog;
        this.paths = paths;
    }

    @Override
    public void run() {
        int count = 0;
        int notDeleted = 0;

        // A file that could not be opened or deleted counts as a failure
        for (int i = 0; i < uris.size(); i++) {
            try {
                androidx.documentfile.provider.DocumentFile f = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i));
                boolean deleted = f.delete();
                if (deleted)
                    count++;
                else
                    notDeleted++;
            } catch (Exception ignored) {
                notDeleted++;
            }
        }
        // The result is posted so the dialog and toasts are handled on the handler's thread.
        handler.post(new DeleteResultRunnable(this, count, notDeleted));
    }
}
