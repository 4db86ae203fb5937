/*
 * Deletes the files behind a list of content Uris off the calling flow and reports back through a
 * Handler. It counts successes and failures per Uri, then posts a DeleteAlbumsResult built from
 * those counts so dialog, toast and library update happen on the Handler's thread.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

class DeleteAlbumsTask extends UriListLoader {

    final Handler handler;
    final AlertDialog dialog;
    /**
     * Original path strings from the activity, kept so the result step can remove those songs from
     * the service's library.
     */
    final ArrayList selected;
    final ActivityMultiSelectAlbums albums;

    DeleteAlbumsTask(ActivityMultiSelectAlbums activity, Context context, ArrayList<Uri> deleteUris, ArrayList<Uri> otherUris, String name, Handler handler, AlertDialog dialog, ArrayList files) {
        super(context, deleteUris, otherUris, name);
        this.albums = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.selected = files;
    }

    public void run() {
        int fails = 0;
        int success = 0;
        // uris and context are inherited from UriListLoader and filled by the super constructor.
        for (int i = 0; i < uris.size(); i++) {
            try {
                androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i));
                // DocumentFile.delete returns false when the file could not be removed, which
                // counts as a failure.
                boolean result = file.delete();
                if (result) {
                    success++;
                } else {
                    fails++;
                }
            } catch (Exception e) {
                // Any exception for one Uri counts as a failure and the loop moves on to the next
                // one.
                fails++;
            }
        }
        // use handler to post result to UI thread
        handler.post(new DeleteAlbumsResult(this, success, fails));
    }
}
