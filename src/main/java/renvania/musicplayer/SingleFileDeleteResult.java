package renvania.musicplayer;

import android.widget.Toast;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetEnabledTask;

/**
 * Runs on the handler's thread; it closes the progress dialog and, after a successful delete,
 * shows the success message and removes the song at path from the service.
 */
class SingleFileDeleteResult extends SetEnabledTask {
    final SingleFileDeleteTask task;

    SingleFileDeleteResult(final SingleFileDeleteTask task, final boolean deleted) {
        super(deleted);
        this.task = task;
    }

    @Override
    public void run() {
        task.progressDialog.cancel();
        if (!value) {
            return;
        }
        Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        task.activity.service.removeSong(task.path);
    }
}
