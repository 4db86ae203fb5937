package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;

/**
 * Runs on the handler's thread once all deletes are done.
 */
class DeleteResultTask extends renvania.musicplayer.async.SetValueTask {
    final DeleteSongsTask task;

    DeleteResultTask(DeleteSongsTask task, int value1, int value2) {
        super(value1, value2);
        this.task = task;
    }

    @Override
    public void run() {
        // The waiting dialog closes first, whatever the outcome.
        task.dialog.cancel();

        // A nonzero value shows the failure toast with that count.
        if (value != 0) {
            Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }

        // All requested paths are removed from the service's list, including those whose delete
        // failed.
        task.activity.service.removeSongs(task.paths);
        task.activity.returnToFavorites();
    }
}
