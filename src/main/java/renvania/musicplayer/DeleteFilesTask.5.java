package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

class DeleteFilesTask extends UriListLoader {
    final ActivityMultiSelectGenres genres;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList files;

    DeleteFilesTask(
            ActivityMultiSelectGenres genres,
            Context context,
            ArrayList uriList,
            ArrayList uriList2,
            String mimeType,
            Handler handler,
            AlertDialog dialog,
            ArrayList files) {
        super(context, uriList, uriList2, mimeType);

        this.genres = genres;
        this.handler = handler;
        this.dialog = dialog;
        this.files = files;
    }

    /**
     * Every uri lands in exactly one counter, so deleted plus notDeleted equals uris.size().
     */
    @Override
    public void run() {
        int deleted = 0, notDeleted = 0;

        // failed deletions and errors both count as not deleted
        for (int i = 0; i < uris.size(); i++) {
            try {
                androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i));

                if (file.delete()) deleted++;
                else notDeleted++;
            } catch (Exception e) {
                notDeleted++;
            }
        }

        // The result goes through the handler, back to the thread that created it, where the Toast
        // and views can be used.
        handler.post(new DeleteResultTask(this, deleted, notDeleted));
    }
}
