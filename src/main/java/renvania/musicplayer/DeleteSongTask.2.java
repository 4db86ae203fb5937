package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import renvania.musicplayer.async.UriLoaderThread;

/**
 * Thread that runs the file step off the main thread, then posts its result back to the activity's
 * handler.
 */
class DeleteSongTask extends UriLoaderThread {

    final ActivityFavoriteSongs activity;
    final Handler handler;
    final AlertDialog dialog;

    final String songUri;

    DeleteSongTask(ActivityFavoriteSongs activity, Context ctx, Uri uri1, String a, String b, Handler handler1, AlertDialog dialog1, String songUri) {
        super(ctx, uri1, a, b);
        this.activity = activity;
        this.handler = handler1;
        this.dialog = dialog1;
        this.songUri = songUri;
    }

    @Override
    public void run() {

        // Stays false if the file step throws. The completion runnable is posted in every case, so
        // the waiting dialog always gets closed.
        boolean itIs = false;

        try {
            DocumentFile file = DocumentFile.fromSingleUri(context, uri);
            itIs = file.delete();
        } catch (Exception e) {
        }

        handler.post(new DeleteCompleteRunnable(this, itIs));
    }

}
