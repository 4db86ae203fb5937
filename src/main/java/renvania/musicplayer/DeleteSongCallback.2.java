package renvania.musicplayer;

import android.widget.Toast;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetEnabledTask;

/**
 * Posted back after deletion. It closes the waiting dialog, shows the success toast and drops the
 * song from the service.
 */
class DeleteSongCallback extends SetEnabledTask
{
    final DeleteSongTask task;

    DeleteSongCallback(DeleteSongTask task, boolean enabled)
    {
        super(enabled);
        this.task = task;
    }

    @Override
    public void run()
    {
        task.dialog.cancel();
        Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        task.activity.service.removeSong(task.songPath);
    }
}
