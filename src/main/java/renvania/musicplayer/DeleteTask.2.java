package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

/**
 * deletes each Uri in turn and posts the counts through handler; paths stays beside the Uris so
 * the service can drop the songs afterwards.
 */
class DeleteTask extends UriListLoader {

    final ActivityMultiSelectArtistSongs activity;
    final Handler handler;
    final AlertDialog dialog;
    final ArrayList paths;
    DeleteTask(ActivityMultiSelectArtistSongs activity, Context context , ArrayList uris, ArrayList list, String name, Handler handler, AlertDialog dialog, ArrayList paths) {
        super(context,uris,list,name);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.paths = paths;
    }

    public void run() {
        int number1=0;
        int number2=0;

        // counts deleted files in number1 and failed ones in number2
        for (int i = 0; i < uris.size(); i++) {

            try {
                androidx.documentfile.provider.DocumentFile tmp1 = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i));

                // a false result and any exception both count as failures, so number1 + number2
                // always equals uris.size().
                if (tmp1.delete()) {
                    number1++;
                }else{
                    number2++;
                }

            } catch (Exception e) {
                number2++;
            }


        }

        handler.post(new DeleteResultTask(this,number1,number2));

    }

    }
