/*
 * Deletes songs for ActivityMultiSelectFolderSongs: run wraps each Uri in a DocumentFile, tries to
 * delete it, counts successes and failures, and posts a DeleteCompleteTask with both counts to the
 * given handler.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

class DeleteSongsTask extends UriListLoader {
    final ActivityMultiSelectFolderSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList paths;

    DeleteSongsTask(ActivityMultiSelectFolderSongs activity, Context context, ArrayList uris, ArrayList extraList, String title, Handler handler, AlertDialog dialog, ArrayList paths) {
        super(context, uris, extraList, title);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.paths = paths;
    }

    @Override
    public void run() {
        // counts the files that were deleted and the ones that could not be deleted
        int deleted = 0;
        int failed = 0;
        for (int i = 0; i < this.uris.size(); i++) {
            try {
                if (androidx.documentfile.provider.DocumentFile.fromSingleUri(this.context, (Uri) this.uris.get(i)).delete()) {
                    deleted++;
                    continue;
                }
            } catch (Exception ignored) {
            }
            // Reached when delete returns false or throws, because a success skips ahead with
            // continue.
            failed++;
        }
        this.handler.post(new DeleteCompleteTask(this, deleted, failed));
    }
}
