package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

/**
 * Closes the waiting dialog and shows a failure toast when value is non-zero. The paths are then
 * removed from the service even if some deletions failed, and the screen closes.
 */
class DeleteFinishedRunnable extends SetValueTask {

    final DeleteTask task;

    DeleteFinishedRunnable(DeleteTask t, int v1, int v2) {
        super(v1, v2);
        this.task = t;
    }

    public void run() {
        task.dialog.cancel();

        if (value != 0) {
            Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }

        task.activity.service.removeSongs(task.songPaths);

        task.activity.returnToMain();
    }
}
