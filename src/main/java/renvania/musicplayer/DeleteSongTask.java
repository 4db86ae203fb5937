/*
 * Deletes one document URI on its own thread and posts a DeleteSongCallback to the handler with
 * the outcome, along with the dialog and song path the callback uses.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import renvania.musicplayer.async.UriLoaderThread;

class DeleteSongTask extends UriLoaderThread {
    final ActivityAlbumSongs activity;
    final Handler handler;
    final androidx.appcompat.app.AlertDialog dialog;
    final String songPath;

    DeleteSongTask(ActivityAlbumSongs activity, Context context, Uri uri, String action, String extra, Handler handler,
                   androidx.appcompat.app.AlertDialog dialog, String songPath) {
        super(context, uri, action, extra);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songPath = songPath;
    }

    public void run() {

        // Stays false when the delete fails or throws, so the callback skips the success toast and
        // the service removal.
        boolean result = false;

        try {
            result = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri).delete();
        } catch (Exception ignored) {
        }

        handler.post(new DeleteSongCallback(this, result));
    }
}
