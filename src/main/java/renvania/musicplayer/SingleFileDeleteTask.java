/*
 * When run, deletes the single document at the inherited uri. It then posts a
 * SingleFileDeleteResult through the handler, which closes the dialog and, on success, removes
 * path from the service.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import renvania.musicplayer.async.UriLoaderThread;

class SingleFileDeleteTask extends UriLoaderThread {
    final ActivityMain activity;
    final Handler handler;
    final androidx.appcompat.app.AlertDialog progressDialog;
    final String path;

    SingleFileDeleteTask(final ActivityMain activity_, final Context context, final Uri treeUri,
                         final String rootId, final String fileId,final Handler handler,
                         final androidx.appcompat.app.AlertDialog progressDialog, final String path) {
        super(context, treeUri, rootId, fileId);
        activity = activity_;
        this.handler=handler;
        this.progressDialog=progressDialog;
        this.path=path;
    }

    @Override
    public void run() {

        // deleted stays false if delete throws, so an exception and a refused delete are reported
        // the same way.
        boolean deleted=false;
        try {
            deleted = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri).delete();
        }
        catch (Exception ignored){
        }
        handler.post(new SingleFileDeleteResult(this, deleted));
    }
}
