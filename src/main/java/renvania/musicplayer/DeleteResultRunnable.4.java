package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

/**
 * Runs on the handler's thread once deletion ends: it closes the waiting dialog, reports the
 * result, updates the service and leaves the screen.
 */
class DeleteResultRunnable extends SetValueTask {

    final DeleteAlbumsTask task;

    DeleteResultRunnable(DeleteAlbumsTask task, int deleted, int permissionDenied) {
        super(deleted, permissionDenied);
        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.cancel();
        // A nonzero value shows the failure message with that count. Zero shows the success
        // message.
        Toast.makeText(task.activity.getApplicationContext(), (value != 0 ? String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value) : task.activity.getString(R.string.deleted_successfully)), Toast.LENGTH_SHORT).show();
        // The service drops every URI in the selection that was passed to the task.
        task.activity.musicService.removeSongs(task.selectedUris);
        task.activity.returnToSearch();
    }
}
