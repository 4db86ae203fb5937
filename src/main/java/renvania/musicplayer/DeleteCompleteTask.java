/*
 * Runs once a song deletion ends: it closes the waiting dialog, shows either a permission-failure
 * count or a success toast, tells the service to drop the deleted paths and sends the activity
 * back to its folder list. It reads everything through the DeleteSongsTask that created it.
 */
package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

class DeleteCompleteTask extends SetValueTask {
    final DeleteSongsTask task;

    DeleteCompleteTask(DeleteSongsTask task, int deleted, int failed) {
        super(deleted, failed);
        this.task = task;
    }

    @Override
    public void run() {
        this.task.dialog.cancel();
        Context context;
        String message;
        // A nonzero inherited value produces the failure message formatted with that count; zero
        // gives the success message.
        if (this.value != 0) {
            context = this.task.activity.getApplicationContext();
            message = String.format(Locale.getDefault(), this.task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), this.value);
        } else {
            context = this.task.activity.getApplicationContext();
            message = this.task.activity.getString(R.string.deleted_successfully);
        }

        // Duration 0 is the short toast length.
        Toast.makeText(context, message, 0).show();
        DeleteSongsTask deleteTask = this.task;
        // The paths are removed from the service even when some deletions failed.
        deleteTask.activity.service.removeSongs(this.task.paths);
        this.task.activity.returnToFolderList();
    }
}
