package renvania.musicplayer;

import android.widget.Toast;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetEnabledTask;

/**
 * Runs on the handler's thread: closes the waiting dialog, then, after a successful delete, has the
 * service remove the path.
 */
class DeleteSongResultTask extends SetEnabledTask {

    final DeleteSongThread thread;

    DeleteSongResultTask(DeleteSongThread thread, boolean deleted) {
        super(deleted);
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.dialog.cancel();

        if (value) {
            Toast.makeText(thread.activity.getApplicationContext(), thread.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

            thread.activity.service.removeSong(thread.path);
        }
    }
}
