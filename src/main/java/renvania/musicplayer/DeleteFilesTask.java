/*
 * Worker behind deleteFiles, started with start(): run() deletes each URI through DocumentFile and
 * counts it as done when delete() returns true. It counts the URI as failed when delete() returns
 * false or throws, so the loop always reaches the end. Example: four URIs with one failing post
 * DeleteFilesFinished(this, 3, 1) through the handler made on the UI thread.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

class DeleteFilesTask extends UriListLoader
{

    final ActivityArtistSongs activity;
    final Handler handler;
    final androidx.appcompat.app.AlertDialog dialog;
    /**
     * The original path strings, kept for DeleteFilesFinished to remove from the service.
     */
    final ArrayList songPaths;

    DeleteFilesTask(ActivityArtistSongs activity, Context context, ArrayList<Uri> uris, ArrayList<Uri> inaccessibleUris, String inaccessibleMessage, Handler handler, androidx.appcompat.app.AlertDialog dialog, ArrayList songPaths)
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
        handler.post(new DeleteFilesFinished(this, len, notLen));
    }
}
