package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import androidx.documentfile.provider.DocumentFile;
import renvania.musicplayer.async.UriLoaderThread;

/**
 * Deletes one document in run() and reports the outcome through the handler passed in by the
 * screen.
 */
class SingleFileDeleteTask extends UriLoaderThread {

    final ActivitySearch search;
    final Handler handler;
    final AlertDialog dialog;
    final String path;

    SingleFileDeleteTask(ActivitySearch search, Context context, Uri uri, String type, String coverPath,
                         Handler handler, AlertDialog dialog, String path) {
        super(context, uri, type, coverPath);
        this.search = search;
        this.handler = handler;
        this.dialog = dialog;
        this.path = path;
    }

    @Override
    public void run() {
        boolean res = false;
        try {
            // A thrown exception counts as a failed delete. A result is always posted, so the
            // blocking dialog always gets closed.
            res = DocumentFile.fromSingleUri(context, uri).delete();
        } catch (Exception e) {
        }
        handler.post(new SingleDeleteDone(this, res));
    }
}
