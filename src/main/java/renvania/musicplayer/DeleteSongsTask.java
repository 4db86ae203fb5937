package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * Runs the deletes for the given Uris and posts one summary result back through the handler.
 */
class DeleteSongsTask extends renvania.musicplayer.async.UriListLoader {
    final AlertDialog dialog;
    final Handler handler;
    final ActivityMultiSelectFavoriteSongs activity;
    final ArrayList paths;

    DeleteSongsTask(ActivityMultiSelectFavoriteSongs activity, Context context, ArrayList uris, ArrayList uris2, String action, Handler handler, AlertDialog dialog, ArrayList paths) {
        super(context, uris, uris2, action);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.paths = paths;
    }

    @Override
    public void run() {
        // Every Uri is counted exactly once, so trueResult + falseResult equals uris.size().
        int trueResult = 0, falseResult = 0;

        for (int i = 0; i < uris.size(); i++) {
            try {
                if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete()) trueResult++;
                else falseResult++;
            } catch (Exception e) {
                // A thrown exception counts as a failed delete and does not stop the loop.
                falseResult++;
            }
        }
        handler.post(new DeleteResultTask(this, trueResult, falseResult));
    }
}
