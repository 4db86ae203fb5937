/*
 * When run, tries to delete every URI in the inherited list and counts the successes and failures.
 * It then posts a MultiFileDeleteResult through the given handler, so the dialog, the toast and
 * the service update happen on the handler's thread rather than the deleting one.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

class MultiFileDeleteTask extends UriListLoader {
    final ActivityMain activity;
    final Handler handler;
    final androidx.appcompat.app.AlertDialog progressDialog;
    final ArrayList songs;
    MultiFileDeleteTask(final ActivityMain activity_, final Context context, final ArrayList uris,
                        final ArrayList fileNames, final String rootId, final Handler handler_,
                        final androidx.appcompat.app.AlertDialog progressDialog_,final ArrayList songs_) {
        super(context, uris, fileNames, rootId);
        activity = activity_;
        handler=handler_;
        progressDialog=progressDialog_;
        songs=songs_;
    }


    @Override
    public void run() {

        int deleted = 0;
        int notdeleted = 0;
        // A delete that returns false or throws, including a null DocumentFile, counts as not
        // deleted. For example, three URIs where the second throws give 2 deleted and 1 not
        // deleted.
        for (int i=0; i<uris.size(); i++) {

            try {
                if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, (Uri) uris.get(i)).delete()) {
                    deleted++;
                    continue;
                }
            }catch (Exception ignored){}
            notdeleted++;
        }

        // The result is posted only after every URI has been tried, once per run.
        handler.post(new MultiFileDeleteResult(this, deleted,notdeleted));

    }

}
