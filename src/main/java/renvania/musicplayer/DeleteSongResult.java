package renvania.musicplayer;

import android.widget.Toast;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetEnabledTask;

public class DeleteSongResult extends SetEnabledTask {

    final DeleteSongTask task;

    public DeleteSongResult(DeleteSongTask task, boolean state) {
        super(state);
        this.task = task;
    }

    @Override
    public void run() {
        // The wait dialog is closed first, whatever the outcome.
        task.dialog.cancel();
        // enabled holds the success flag passed in by DeleteSongTask.
        if(!enabled) {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            // The song is removed from the service only on success.
            task.activity.service.removeSong(task.path);
        }
    }

}
