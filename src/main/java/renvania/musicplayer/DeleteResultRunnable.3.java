package renvania.musicplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;

/**
 * Runs on the handler thread: closes the wait dialog, shows the outcome and leaves the screen.
 */
class DeleteResultRunnable extends SetValueTask
{
    final DeleteSongsTask task;

    DeleteResultRunnable (DeleteSongsTask task , int num1 , int num2) {
        super(num1,num2);
        this.task = task;
    }

    @Override
    public void run () {
        task.dialog.cancel();

        Context applicationContext;
        String message;
        // Any non-zero value shows the failure count. Otherwise a plain success message is shown.
        if(value != 0)
        {
            applicationContext = task.activity.getApplicationContext();
            message = String.format(Locale.getDefault() , task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied) , value);
        }
        else
        {
            applicationContext = task.activity.getApplicationContext();
            message = task.activity.getString(R.string.deleted_successfully);
        }
        Toast.makeText(applicationContext,message,0).show();

        // Every path passed in is removed from the service, including ones whose delete failed.
        task.activity.service.removeSongs(task.files);

        task.activity.returnToGenres();

    }
}
