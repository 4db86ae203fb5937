/*
 * Deletes one song's document on its own thread, then hands the result back. run asks DocumentFile
 * to delete the URI, counts any exception as a failure, and posts a DeleteSongResultTask to the
 * handler.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import renvania.musicplayer.async.UriLoaderThread;

class DeleteSongThread extends UriLoaderThread {


    final ActivityFolderSongs activity;
    final Handler handler;
    final androidx.appcompat.app.AlertDialog dialog;
    final String path;

    DeleteSongThread(ActivityFolderSongs activity, Context context, Uri uri, String selection, String sort_order, Handler handler, androidx.appcompat.app.AlertDialog dialog, String path) {
        super(context, uri, selection, sort_order);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.path = path;
    }

    @Override
    public void run() {

        boolean deleted = false;

        try {
            deleted = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri).delete();
        } catch (Exception ex) {
        }

        // Posting rather than acting here moves the dialog close and the service update onto the
        // handler's thread.
        this.handler.post(new DeleteSongResultTask(this, deleted));
    }
}
