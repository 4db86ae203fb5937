/*
 * Worker for whole-artist deletes: run(), started with start() from deleteFilesAndExit, deletes
 * each URI through DocumentFile. Each URI counts once, as done when delete() returns true and as
 * failed when it returns false or throws, so one bad URI never stops the loop. Example: three URIs
 * with two deleted and one throwing post DeleteFilesAndExitFinished(this, 2, 1) to the handler.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

class DeleteFilesAndExitTask extends UriListLoader
{

    final ActivityArtistSongs activity;
    final Handler handler;
    final androidx.appcompat.app.AlertDialog dialog;
    /**
     * The original path strings, kept so the completion step can remove them from the service
     * library.
     */
    final ArrayList songPaths;

    DeleteFilesAndExitTask(ActivityArtistSongs activity, Context context, ArrayList<Uri> uris, ArrayList<Uri> inaccessibleUris, String inaccessibleMessage, Handler handler, androidx.appcompat.app.AlertDialog dialog, ArrayList songPaths)
    {
        super(context, uris, inaccessibleUris, inaccessibleMessage);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songPaths = songPaths;
    }

    @Override
    public void run()
    {
        int len = 0;
        int notLen = 0;
        for (int i = 0; i < uris.size(); i++)
        {
            try
            {
                if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete())
                    len++;
                else notLen++;
            }
            catch (Exception e)
            {
                notLen++;
            }
        }
        handler.post(new DeleteFilesAndExitFinished(this, len, notLen));
    }
}
