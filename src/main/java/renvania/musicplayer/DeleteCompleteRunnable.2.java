package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

// after deleting completed
class DeleteCompleteRunnable extends SetValueTask
{
    final DeleteFilesTask task;

    DeleteCompleteRunnable(DeleteFilesTask task, int value, int value2)
    {
        super(value, value2);
        this.task = task;
    }

    @Override
    public void run()
    {
        // The waiting dialog, which the user cannot cancel, is closed first.
        task.dialog.cancel();

        Context applicationContext = task.activity.getApplicationContext();
        // value2 is the failure count. Any failure shows that count in place of the success
        // message.
        if (value2 != 0)
        {
            Toast.makeText(applicationContext, String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value2), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(applicationContext, task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }

        task.activity.service.removeSongs(task.selectedPaths);

        // Leaves the screen once the outcome has been reported.
        task.activity.returnToSearch();
    }
}
