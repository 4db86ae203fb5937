package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import renvania.musicplayer.async.UriLoaderThread;

/**
 * Holds what DeleteSongResult needs to finish on the handler's thread: the activity, the handler,
 * the wait dialog and the original path.
 */
public class DeleteSongTask extends UriLoaderThread {

    final ActivityGenreSongs activity;
    final Handler handler;
    final String path;
    final androidx.appcompat.app.AlertDialog dialog;

    public DeleteSongTask(ActivityGenreSongs activity, Context context, Uri uri, String name, String appendage, Handler handler, androidx.appcompat.app.AlertDialog dialog, String path) {
        super(context, uri, name, appendage);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.path = path;
    }

    @Override
    public void run() {
        boolean success = false;
        try {
            // Any exception leaves success false, so the result reports failure.
            success = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri).delete();
        } catch(Exception ex) {}
        // Posted through the handler so the result touches views on the handler's thread, not this
        // one.
        handler.post(new DeleteSongResult(this, success));
    }

}
