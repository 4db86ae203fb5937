package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

public class DeleteListResult extends SetValueTask {

    final DeleteListTask task;

    public DeleteListResult(DeleteListTask task, int value1, int value2) {
        super(value1, value2);
        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.cancel();
        // A nonzero value shows the failure count message; zero shows success.
        if(value != 0) {
            Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }
        // Every path is passed to removeSongs, however many deletions failed.
        task.activity.service.removeSongs(task.paths);
    }

}
