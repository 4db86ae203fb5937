package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

/**
 * Reports the deletion result on the UI thread and returns to the genre song list.
 */
class DeleteResultTask extends SetValueTask {
    final DeleteFilesTask deleteTask;
    DeleteResultTask(DeleteFilesTask task,int val1, int val2) {
        super(val1, val2);
        this.deleteTask=task;

    }

    @Override
    public void run() {
        // Closes the waiting dialog before any message is shown.
        deleteTask.dialog.cancel();
        if (value!=0){

            Toast.makeText(deleteTask.albums.getApplicationContext(),
                    String.format(Locale.getDefault(),deleteTask.albums.
                            getString(R.string.delete_failed_for_this_many_files_permission_denied),value),
                    Toast.LENGTH_SHORT).show();


        }else {
            Toast.makeText(deleteTask.albums.getApplicationContext(),
                    deleteTask.albums.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }
        // All requested paths are removed from the service, whether or not each deletion
        // succeeded.
        deleteTask.albums.service.removeSongs(deleteTask.paths);
        deleteTask.albums.returnToGenreSongs();

    }
}
