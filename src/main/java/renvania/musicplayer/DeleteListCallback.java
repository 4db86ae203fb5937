/*
 * Runs on the handler's thread after DeleteListTask finishes. It closes the waiting dialog, shows
 * a success or failure toast, removes the task's paths from the service and closes the album
 * screen.
 */
package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

class DeleteListCallback extends SetValueTask {
    final DeleteListTask task;

    DeleteListCallback(DeleteListTask t, int result, int result2) {
        super(result, result2);
        task = t;
    }

    public void run() {
        task.dialog.cancel();
        Context c;
        String message;

        // A non-zero inherited value means some deletes failed, and that value is inserted as the
        // count in the permission-denied message.
        if (value != 0) {
            c = task.activity.getApplicationContext();
            message = String.format(Locale.getDefault(),
                    task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),
                    value);
        } else {
            c = task.activity.getApplicationContext();
            message = task.activity.getString(R.string.deleted_successfully);
        }

        Toast.makeText(c, message,
                Toast.LENGTH_SHORT).show();

        // The service drops every path of the task in both cases, and then the album screen
        // finishes.
        task.activity.service.removeSongs(task.paths);
        task.activity.finish();
    }

}
