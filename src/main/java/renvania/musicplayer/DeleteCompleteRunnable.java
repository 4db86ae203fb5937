package renvania.musicplayer;

import android.widget.Toast;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetEnabledTask;

/**
 * Runs through the handler that DeleteSongTask posts to. It closes the waiting dialog, shows the
 * toast and tells the service to drop the song.
 */
class DeleteCompleteRunnable extends SetEnabledTask {

    final DeleteSongTask deleteTask;

    DeleteCompleteRunnable(DeleteSongTask task, boolean itIs) {
        super(itIs);
        this.deleteTask = task;
    }

    @Override
    public void run() {

        deleteTask.dialog.cancel();

        Toast.makeText(deleteTask.activity.getApplicationContext(), deleteTask.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

        // update list

        deleteTask.activity.service.removeSong(deleteTask.songUri);

    }

}
