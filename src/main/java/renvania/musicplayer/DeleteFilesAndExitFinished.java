/*
 * Runs on the UI thread after DeleteFilesAndExitTask finishes, posted through the Handler that
 * deleteFilesAndExit created. It closes the waiting dialog and shows the count-formatted failure
 * toast when value is nonzero, or the success toast when it is zero. It then passes the task's
 * path list to the service's removeSongs and finishes the owning activity.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

class DeleteFilesAndExitFinished extends SetValueTask
{

    final DeleteFilesAndExitTask task;

    DeleteFilesAndExitFinished(DeleteFilesAndExitTask task, int value, int tmpValue)
    {
        super(value, tmpValue);
        this.task = task;
    }

    @Override
    public void run()
    {
        task.dialog.cancel();
        if (value != 0)
            Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
        else Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        //MainService operations
        task.activity.playbackService.removeSongs(this.task.songPaths);

        task.activity.finish();
    }
}
