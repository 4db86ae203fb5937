package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

/**
 * Runs on the handler's thread after DeleteTask finishes. It closes the waiting dialog, reports
 * the outcome and returns to the playlist screen.
 */
class PostDeleteAction extends SetValueTask {

    final DeleteTask task;

    PostDeleteAction(final DeleteTask task, final int success, final int failed) {
        super(success, failed);
        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.cancel();
        // A nonzero value selects the message formatted with that value as a count. Zero selects
        // the success message.
        String message = value != 0 ? String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value) : task.activity.getString(R.string.deleted_successfully);
        Toast.makeText(task.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        // All selected paths go to removeSongs, whatever the counts were.
        task.activity.s.removeSongs(task.paths);
        task.activity.returnToPlaylist();
    }
}
