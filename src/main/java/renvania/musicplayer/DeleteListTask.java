/*
 * Deletes a list of document URIs on its own thread, counting successful and failed deletes. It
 * then posts a DeleteListCallback with both counts to the handler, together with the dialog,
 * activity and song paths the callback needs.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

class DeleteListTask extends UriListLoader {
    final ActivityAlbumSongs activity;
    final Handler handler;
    final androidx.appcompat.app.AlertDialog dialog;
    final ArrayList paths;

    DeleteListTask(ActivityAlbumSongs activity, Context context, ArrayList uris, ArrayList paths, String action, Handler handler,
                   androidx.appcompat.app.AlertDialog dialog, ArrayList songPaths) {
        // The paths argument goes to the loader, while songPaths is kept separately for the
        // service cleanup.
        super(context, uris, paths, action);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.paths = songPaths;
    }

    public void run() {

        int error = 0;
        int success = 0;

        for(int i=0;i<uris.size();i++) {
            try {
                boolean result = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, (Uri) uris.get(i)).delete();
                if (result) {
                    success++;
                } else {
                    error++;
                }
            } catch (Exception e) {
                // A provider exception counts as a failure, so success plus error always equals
                // uris.size().
                error++;
            }
        }

        handler.post(new DeleteListCallback(this, success, error));
    }

}
