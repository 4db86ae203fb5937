package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

/**
 * Deletes each URI on its own thread and counts the results. The totals are then posted back
 * through the handler, which runs PostDeleteAction.
 */
class DeleteTask extends UriListLoader {

    final ActivityMultiSelectPlaylistSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList paths;

    DeleteTask(final ActivityMultiSelectPlaylistSongs activity, Context context, ArrayList uris, ArrayList projection, String sortOrder, Handler handler, AlertDialog dialog, ArrayList paths) {
        super(context, uris, projection, sortOrder);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.paths = paths;
    }

    @Override
    public void run() {
        int success = 0;
        int failed = 0;
        for (int i = 0; i < uris.size(); i++) {
            try {
                androidx.documentfile.provider.DocumentFile f = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, (Uri) uris.get(i));
                // A true result is counted as a success and anything else as a failure.
                if (f.delete()) {
                    success++;
                } else {
                    failed++;
                }
            } catch (Exception ex) {
                // A failing URI is counted, and the loop continues with the rest.
                failed++;
            }
        }
        handler.post(new PostDeleteAction(this, success, failed));
    }
}
