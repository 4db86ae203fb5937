package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import androidx.documentfile.provider.DocumentFile;
import renvania.musicplayer.async.UriListLoader;

/**
 * Deletes the given Uris off the UI thread, then posts the success and failure counts through the
 * handler.
 */
class DeleteFilesTask extends UriListLoader {


    final ActivityMultiSelectGenreAlbums albums;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList paths;
    DeleteFilesTask(ActivityMultiSelectGenreAlbums activityMultiSelectGenreAlbums,
                    Context context, ArrayList uris, ArrayList allSongs, String query, Handler handler, AlertDialog dialog,
                    ArrayList paths) {
        super(context, uris, allSongs, query);
        this.albums=activityMultiSelectGenreAlbums;
        this.handler=handler;
        this.dialog=dialog;
        this.paths=paths;


    }

    @Override
    public void run() {

        int successCount=0, failCount=0;
        for (int i=0;i<uris.size();i++){

            // Each Uri is attempted on its own. A false result or any exception counts as one
            // failure and the loop goes on.
            try {
                DocumentFile document = DocumentFile.fromSingleUri(context, uris.get(i));
                if (document.delete()) {
                    ++successCount;
                }else {
                    ++failCount;
                }

            }catch (Exception e){

                ++failCount;

            }
        }

        // The result is posted to the handler's thread, which the activity created on the UI
        // thread.
        handler.post(new DeleteResultTask(this, successCount, failCount));



    }
}
