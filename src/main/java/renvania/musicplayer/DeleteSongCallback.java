package renvania.musicplayer;

import android.widget.Toast;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetEnabledTask;

/**
 * Runs on the UI thread after DeleteSongTask. It closes the waiting dialog, then, after a successful
 * delete, has the service drop the path.
 */
class DeleteSongCallback extends SetEnabledTask {
    final DeleteSongTask task;

    DeleteSongCallback(DeleteSongTask t, boolean result) { super(result); task = t; }

    public void run() {

        task.dialog.cancel();
        if (!value) {
            return;
        }
        Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully),
                Toast.LENGTH_SHORT).show();

        task.activity.service.removeSong(task.songPath);
    }

}
