/*
 * Runs on the UI thread after DeleteTask finishes. It closes the waiting dialog and shows either a
 * failure count or a success message. It then removes every requested path from the service and
 * returns to the main screen.
 */
package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

class DeleteResultTask extends SetValueTask {
    final DeleteTask deleteTask;

    DeleteResultTask(DeleteTask deleteTask, int value1, int value2) {
        super(value1, value2);

        this.deleteTask = deleteTask;
    }

    @Override
    public void run() {
        // The dialog was built non-cancelable, so it closes here.
        deleteTask.dialog.cancel();
        Context applicationContext;
        String message;
        // A nonzero inherited value selects the count message, and zero selects the success
        // message.
        if (this.value != 0) {
            applicationContext = deleteTask.activity.getApplicationContext();
            message = String.format(Locale.getDefault(), deleteTask.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value);
        }
        else {
            applicationContext = deleteTask.activity.getApplicationContext();
            message = deleteTask.activity.getString(R.string.deleted_successfully);
        }
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();

        // The full list of requested paths is removed, not only the ones that were deleted.
        deleteTask.activity.musicService.removeSongs(deleteTask.paths);

        deleteTask.activity.returnToMain();
    }
}
