/*
 * UI-thread completion for DeleteFilesTask. It closes the waiting dialog, shows the
 * count-formatted failure toast when value is nonzero or the success toast otherwise, and then
 * passes the task's path list to the service's removeSongs. Unlike the exit version, it leaves the
 * activity open.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

class DeleteFilesFinished extends SetValueTask
{

    final DeleteFilesTask task;

    DeleteFilesFinished(DeleteFilesTask task, int value, int tmpValue)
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
    }
}
