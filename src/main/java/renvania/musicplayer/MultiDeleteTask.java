/*
 * Deletes a list of document URIs for ActivitySearch. Each delete returning true counts as done,
 * and each false or exception counts as failed. Both counts are then posted to the handler as a
 * MultiDeleteDone.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;

import androidx.documentfile.provider.DocumentFile;
import renvania.musicplayer.async.UriListLoader;

class MultiDeleteTask extends UriListLoader {

    final ActivitySearch search;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList paths;

    MultiDeleteTask(ActivitySearch search, Context context, ArrayList uris, ArrayList types, String coverPath,
                    Handler handler, AlertDialog dialog, ArrayList paths) {
        super(context, uris, types, coverPath);
        this.search = search;
        this.handler = handler;
        this.dialog = dialog;
        this.paths =  paths;
    }

    @Override
    public void run() {
        int num = 0;
        int numFail = 0;
        // Example: with three URIs where one delete returns false, num is 2 and numFail is 1.
        for (int i = 0; i < uris.size(); i++) {
            try {
                if (DocumentFile.fromSingleUri(context, uris.get(i)).delete()) {
                    num++;
                } else {
                    numFail++;
                }
            } catch (Exception e) {
                numFail++;
            }
        }
        handler.post(new MultiDeleteDone(this, num, numFail));
    }
}
