package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import renvania.musicplayer.async.UriLoaderThread;

/**
 * Thread started by deleteSongFile. The outcome is posted to the handler so dialog and toast work
 * runs on the UI thread.
 */
class DeleteSongTask extends UriLoaderThread
{
    final ActivityPlaylistSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final String songPath;

    DeleteSongTask(ActivityPlaylistSongs activity, Context context, Uri uri, String normalized, String rawPath, Handler handler, AlertDialog dialog, String songPath)
    {
        super(context, uri, normalized, rawPath);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.songPath = songPath;
    }

    @Override
    public void run()
    {
        boolean success = false;
        try
        {
            // Any exception leaves success false. The callback is posted either way, so the
            // waiting dialog always gets closed.
            success = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri).delete();
        } catch (Exception e) {}

        handler.post(new DeleteSongCallback(this, success));
    }
}
