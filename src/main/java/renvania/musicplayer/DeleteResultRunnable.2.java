package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

/**
 * Shows the deletion outcome, drops the paths from the service and returns to the artist screen.
 */
class DeleteResultRunnable extends SetValueTask {
    final DeleteFilesTask task;

    DeleteResultRunnable(DeleteFilesTask multiSelectArtistAlbumsActivity, int count, int notDeleted) {
        super(count, notDeleted);
        this.task = multiSelectArtistAlbumsActivity;
    }

    @Override
    public void run() {
        // The dialog is closed first so it goes away even if a later call throws.
        task.dialog.cancel();

        // Zero shows success, and any other value is reported as a failure count.
        if (value != 0) {
            Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }

        // All requested paths are removed from the service, including any whose deletion failed.
        task.activity.service.removeSongs(task.paths);
        task.activity.returnToArtist();
    }
}
