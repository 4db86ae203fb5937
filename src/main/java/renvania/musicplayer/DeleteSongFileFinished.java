package renvania.musicplayer;

import android.widget.Toast;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetEnabledTask;

/**
 * Runs on the UI thread after a single delete. Closes the waiting dialog and, after a successful
 * delete, shows the success toast and removes the path from the service library.
 */
class DeleteSongFileFinished extends SetEnabledTask
{

    final DeleteSongFileTask task;

    DeleteSongFileFinished(DeleteSongFileTask task, boolean deleted)
    {
        super(deleted);
        this.task = task;
    }

    @Override
    public void run()
    {
        task.dialog.cancel();
        if (!value)
        {
            return;
        }
        Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        task.activity.playbackService.removeSong(task.songPath);
    }
}
