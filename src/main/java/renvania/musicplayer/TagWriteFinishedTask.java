package renvania.musicplayer;

import android.widget.Toast;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.BooleanTask;

/**
 * Runs on the UI handler. It closes the waiting dialog and, after a successful write, shows the
 * edited-tags message, passes the new tags to the service and closes the edit screen.
 */
class TagWriteFinishedTask extends BooleanTask {

    final TagWriteTask task;
    private final boolean written;

    TagWriteFinishedTask(TagWriteTask writeTask, boolean success) {
        super(success);
        task = writeTask;
        written = success;
    }

    @Override
    public void run() {
        task.dialog.cancel();
        if (!written) {
            return;
        }
        Toast.makeText(task.tags.getApplicationContext(), task.tags.getString(R.string.edited_tags_successfully), Toast.LENGTH_SHORT).show();
        task.tags.service.updateSongTags(task.tags.songUri, task.songTags);
        task.tags.finish();
    }
}
