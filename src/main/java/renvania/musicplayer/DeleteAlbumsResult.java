/*
 * Reports the outcome of an album deletion on the UI thread after DeleteAlbumsTask posts it. It
 * closes the waiting dialog, shows a failure-count or success toast, removes the deleted paths
 * from the service's library and leaves the multi-select screen.
 */
package renvania.musicplayer;

import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

class DeleteAlbumsResult extends SetValueTask {

    final DeleteAlbumsTask task;

    /**
     * The two counts go to SetValueTask, which supplies the value field read in run.
     */
    DeleteAlbumsResult(DeleteAlbumsTask deleteAlbumsTask, int i, int i2) {
        super(i, i2);
        this.task = deleteAlbumsTask;
    }

    public void run() {
        task.dialog.cancel();
        // A nonzero value fills the permission-denied message with that number, e.g. 2 gives the
        // message with 2; zero shows the success toast.
        if (value != 0) {
            // show popup for warning
            Toast.makeText(task.albums.getApplicationContext(), String.format(Locale.getDefault(), task.albums.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
        } else {
            // show successful message
            Toast.makeText(task.albums.getApplicationContext(), task.albums.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        }

        // remove songs
        task.albums.mainService.removeSongs(task.selected);

        // exit activity
        task.albums.goBackToMain();
    }
}
