package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

/**
 * Deletes each uri in turn and counts successes and failures, counting any exception as a failure.
 * The tally is posted back through the handler supplied by the activity.
 */
class DeleteTask extends UriListLoader {

    final ActivityMultiSelectArtists activity;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList songPaths;

    DeleteTask(ActivityMultiSelectArtists activity, Context context, ArrayList uris, ArrayList extras, String cacheFileName, Handler h, AlertDialog d, ArrayList pths) {
        super(context, uris, extras, cacheFileName);

        this.activity = activity;
        this.handler = h;
        this.dialog = d;
        this.songPaths = pths;
    }

    public void run() {
        int success = 0, failed = 0;

        for (int i = 0; i < uris.size(); i++) {
            try {
                if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete()) {
                    success++;
                } else {
                    failed++;
                }
            } catch (Exception e) {
                failed++;
            }
        }

        // Only the two counts are passed on; DeleteFinishedRunnable reads the dialog and paths
        // through this task.
        handler.post(new DeleteFinishedRunnable(this, success, failed));
    }
}
