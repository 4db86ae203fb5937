/*
 * Deletes every Uri in the inherited uris list through DocumentFile. It counts successes and
 * failures, and posts a DeleteAllResult with both counts through the Handler the activity
 * supplies.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

public class DeleteAllTask extends UriListLoader {

    final ActivityGenreSongs activity;
    final Handler handler;
    final androidx.appcompat.app.AlertDialog dialog;
    /**
     * Raw path strings kept alongside the Uris so the result can remove the same entries from the
     * service library.
     */
    final ArrayList paths;

    public DeleteAllTask(ActivityGenreSongs activity, Context context, ArrayList list, ArrayList list1, String appendage, Handler handler, androidx.appcompat.app.AlertDialog dialog, ArrayList paths) {
        super(context, list, list1, appendage);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.paths = paths;
    }

    @Override
    public void run() {
        int deleteCount = 0;
        int errorCount = 0;

        for(int i = 0; i < uris.size(); i++) {
            try {
                // A false return and an exception both count as one failure, and the loop
                // continues, so the two counts always add up to uris.size().
                if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete()) {
                    deleteCount++;
                } else {
                    errorCount++;
                }
            } catch(Exception ex) {
                errorCount++;
            }
        }

        handler.post(new DeleteAllResult(this, deleteCount, errorCount));
    }

}
