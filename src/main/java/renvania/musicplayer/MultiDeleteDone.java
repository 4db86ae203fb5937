/*
 * Finishes a MultiDeleteTask on the handler's thread. It closes the blocking dialog and shows one
 * toast chosen by value: the success text at 0, otherwise the failure message formatted with
 * value. Then it removes every requested path from the service, whatever the outcome.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

class MultiDeleteDone extends SetValueTask {

    final MultiDeleteTask task;

    MultiDeleteDone(MultiDeleteTask task, int result, int failed) {
        super(result, failed);
        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.cancel();
        if(value==0) {
            Toast.makeText(task.search.getApplicationContext(), task.search.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(task.search.getApplicationContext(), String.format(Locale.getDefault(), task.search.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
        }
        task.search.musicService.removeSongs(task.paths);
    }
}
