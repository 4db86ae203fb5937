/*
 * Runs on the handler's thread after a bulk delete. It closes the task's progress dialog, shows
 * either a failure message with a count or a success message, and then removes the task's songs
 * from the service.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

class MultiFileDeleteResult extends SetValueTask {
    final MultiFileDeleteTask task;

    MultiFileDeleteResult(final MultiFileDeleteTask fileDeleteTask, final int deletedCount, final int failedCount) {
        super(deletedCount, failedCount);
        this.task = fileDeleteTask;
    }

    @Override
    public void run() {
        task.progressDialog.cancel();

        // Any nonzero value selects the failure message, formatted with that number.
        if (value != 0) {
            Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }
        // This runs in both branches, so the songs are removed even when some deletions failed.
        task.activity.service.removeSongs(task.songs);
    }
}
