package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

/**
 * Runs on the handler's thread. It closes the waiting dialog, shows the failure toast when value
 * is nonzero and the success toast otherwise, then returns to the album.
 */
class DeleteResultRunnable extends SetValueTask
{
    final DeleteFilesTask task;

    DeleteResultRunnable(DeleteFilesTask task, int count1, int count2) {
        super(count1, count2);

        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.cancel();
        if(value != 0)
            Toast.makeText(task.activity.getApplicationContext(), (CharSequence) String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied),value), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(task.activity.getApplicationContext(), (CharSequence) task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

        ActivityMultiSelectAlbumSongs activity10 = task.activity;
        // Every requested path is removed from the service, including any whose deletion failed.
        activity10.mainService.removeSongs(task.paths);
        task.activity.returnToAlbum();
    }
}
