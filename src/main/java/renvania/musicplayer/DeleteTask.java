/*
 * run() deletes each given Uri through DocumentFile and counts the successes and failures. It then
 * posts a DeleteResultTask with both counts to the handler so the result is shown on the thread
 * that owns the waiting dialog.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

class DeleteTask extends UriListLoader {
    /**
     * Read by DeleteResultTask for its context, service and returnToMain.
     */
    final ActivityMultiSelect activity;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList paths;

    DeleteTask(ActivityMultiSelect activity, Context context, ArrayList uris, ArrayList takenTimes, String locale, Handler handler, AlertDialog dialog, ArrayList paths) {
        super(context, uris, takenTimes, locale);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.paths = paths;
    }

    // Deletes each file in the background and posts the counts to the UI thread
    @Override
    public void run() {

        int success = 0;
        int fails = 0;
        for(int i=0;i<this.uris.size();i++) {
            try {
                // A false result or any exception, such as a null document, counts as a failure.
                // Example: three Uris with two deleted give success 2 and fails 1.
                if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete()) {
                    success ++;
                } else fails++;
            } catch (Exception ignore) {
                fails ++;
            }
        }

        // Posting moves the reporting onto the handler's thread.
        handler.post(new DeleteResultTask(this, success, fails));
    }
}
