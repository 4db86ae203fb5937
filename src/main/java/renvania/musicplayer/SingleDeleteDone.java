package renvania.musicplayer;

import android.widget.Toast;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetEnabledTask;

class SingleDeleteDone extends SetEnabledTask {

    final SingleFileDeleteTask task;

    SingleDeleteDone(SingleFileDeleteTask task, boolean result) {
        super(result);
        this.task = task;
    }

    @Override
    public void run() {
        // Runs on the handler's thread. The blocking dialog closes first, then the toast shows and
        // the song is removed from the service.
        task.dialog.cancel();
        Toast.makeText(task.search.getApplicationContext(), task.search.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
        task.search.musicService.removeSong(task.path);
    }
}
