package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

class DeleteResultTask extends SetValueTask {
    final DeleteFilesTask deleteTask;

    DeleteResultTask(DeleteFilesTask deleteTask, int deleted, int notDeleted) {
        super(deleted, notDeleted);

        this.deleteTask = deleteTask;
    }

    @Override
    public void run() {
        // The waiting dialog closes before the toast shows. Zero shows success, and any other
        // value is formatted into the failure message.
        deleteTask.dialog.cancel();

        if (value != 0)
            Toast.makeText(deleteTask.genres.getApplicationContext(), String.format(Locale.getDefault(), deleteTask.genres.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(deleteTask.genres.getApplicationContext(), deleteTask.genres.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

        // Removing the songs and leaving the screen happen whatever the failure count is.
        deleteTask.genres.mainService.removeSongs(deleteTask.files);
        deleteTask.genres.returnToMain();
    }
}
