package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

/**
 * runs on the handler's thread; it closes the waiting dialog, shows the outcome, updates the
 * service and leaves the screen.
 */
class DeleteResultTask extends SetValueTask{

    final DeleteTask task;

    DeleteResultTask(DeleteTask deleteTask,int object1,int object2) {
        super(object1,object2);
        task = deleteTask;
    }

    @Override
    public void run(){
        task.dialog.cancel();
        // a nonzero value shows the failure count; either way the paths are removed from the
        // service afterwards.
        if (value != 0)
            Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

        }
        //REMOVE SONGS FROM SERVICE
        task.activity.service.removeSongs(task.paths);

        task.activity.goBackToArtistSongs();

    }
}
