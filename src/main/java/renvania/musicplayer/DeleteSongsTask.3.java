package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

/**
 * Deletes each Uri through DocumentFile and posts the success and failure counts to handler.
 */
class DeleteSongsTask extends UriListLoader
{
    final ActivityMultiSelectGenreSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList files;

    DeleteSongsTask (ActivityMultiSelectGenreSongs activity , Context context , ArrayList uris , ArrayList extraData , String extraString , Handler handler , AlertDialog dialog , ArrayList files) {
        super(context,uris,extraData,extraString);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.files = files;
    }


    @Override
    public void run () {
        int num1 = 0 , num2 = 0;
        for(int i = 0; i < uris.size(); i++)
        {
            // A false return or any exception, such as a null fromSingleUri result, counts as a
            // failure, so num1 + num2 always equals uris.size().
            boolean cond = true;
            try
            {
                DocumentFile fileAccessor = DocumentFile.fromSingleUri(context,uris.get(i));
                if(fileAccessor.delete())
                {
                    // deleted, counted below
                }
                else
                {
                    num2++;
                    cond = false;
                }
            }
            catch(Exception e)
            {
                num2++;
                cond = false;
            }

            if(cond)
            {
                num1++;
            }
        }

        handler.post(new DeleteResultRunnable(this,num1,num2));

    }
}
