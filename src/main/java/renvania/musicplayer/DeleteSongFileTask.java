/*
 * Deletes one URI through DocumentFile in run() and posts the boolean result to the handler as a
 * DeleteSongFileFinished. Any exception counts as not deleted, so the result is still posted and
 * the waiting dialog still closes. The title and message arguments go straight to UriLoaderThread;
 * deleteSongFile passes null and an empty string.
 */
package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import renvania.musicplayer.async.UriLoaderThread;

class DeleteSongFileTask extends UriLoaderThread
{

    final ActivityArtistSongs activity;
    final Handler handler;
    final androidx.appcompat.app.AlertDialog dialog;
    final String songPath;

    DeleteSongFileTask(ActivityArtistSongs activity, Context context, Uri uri, String title, String message, Handler handler, androidx.appcompat.app.AlertDialog dialog, String songPath)
    {
        super(context, uri, title, message);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songPath = songPath;
    }

    @Override
    public void run()
    {
        boolean deleted = false;
        try
        {
            deleted = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri).delete();
        }
        catch (Exception ignored) {}
        handler.post(new DeleteSongFileFinished(this, deleted));
    }
}
