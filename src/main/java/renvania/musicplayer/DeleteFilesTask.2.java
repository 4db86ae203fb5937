package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

/**
 * Tries to delete each inherited uri, counts the successes and failures, and posts the two counts
 * to the handler's thread.
 */
class DeleteFilesTask extends UriListLoader
{
    final ActivityMultiSelectAlbumSongs activity;
    final ArrayList<String> paths;
    final Handler handler;
    final AlertDialog dialog;

    DeleteFilesTask(ActivityMultiSelectAlbumSongs activity, Context context, ArrayList<Uri> allUris, ArrayList<Uri> allFiles, String tag, Handler handler, AlertDialog dialog, ArrayList<String> paths) {
        super(context, allUris, allFiles, tag);

        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.paths = paths;
    }

    @Override
    public void run() {
        // counts the files deleted and the files that could not be deleted
        int count1 = 0;
        int count2 = 0;
        // A uri that throws counts as a failure, and the loop goes on with the next one.
        for(int i = 0; i< uris.size(); i++){
            try {
                androidx.documentfile.provider.DocumentFile dFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i));
                if(dFile.delete())
                    count1++;
                else
                    count2++;
            }catch (Exception ex){
                count2++;
            }
        }
        handler.post(new DeleteResultRunnable(this, count1, count2));
    }
}
