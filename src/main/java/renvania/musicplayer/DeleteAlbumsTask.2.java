package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

/**
 * Deletes each URI on its own thread and reports the counts through the handler. Every failure,
 * including an exception, is counted as permission denied, so deleted + permissionDenied always
 * equals uris.size().
 */
class DeleteAlbumsTask extends UriListLoader {

    final ActivityMultiSelectSearchAlbums activity;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList selectedUris;

    DeleteAlbumsTask(ActivityMultiSelectSearchAlbums activity, Context context, ArrayList uris, ArrayList extraUris, String tmp_name, Handler handler, AlertDialog dialog, ArrayList selectedUris) {
        super(context, uris, extraUris, tmp_name);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.selectedUris = selectedUris;
    }

    @Override
    public void run() {
        // The counts are written only on this thread and are read after the loop, through the
        // posted runnable.
        int deleted=0;
        int permissionDenied=0;
        boolean success;
        for(int i=0;i<uris.size();i++){
            success=true;
            try {
                // true when the file behind the uri was deleted
                success = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete();
            } catch (Exception e) {
                success = false;
            }
            if(success){
                deleted++;
            }
            else {
                permissionDenied++;
            }
        }
        // Posting hands the result to the handler's thread, which is the UI thread when the
        // handler was created there.
        handler.post(new DeleteResultRunnable(this, deleted, permissionDenied));
    }
}
