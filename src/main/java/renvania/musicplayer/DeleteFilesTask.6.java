package renvania.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import renvania.musicplayer.async.UriListLoader;

// Async delete-task to delete files
class DeleteFilesTask extends UriListLoader
{
    final Handler handler;
    final ActivityMultiSelectSearchArtists activity;
    final androidx.appcompat.app.AlertDialog dialog;
    /**
     * The path strings behind uris, kept so the service can drop these songs once the attempt
     * ends.
     */
    final ArrayList selectedPaths;

    DeleteFilesTask
            (
                    ActivityMultiSelectSearchArtists activity,
                    Context context,
                    ArrayList<Uri> uris,
                    ArrayList<Uri> alternateUris,
                    String info,
                    Handler handler,
                    androidx.appcompat.app.AlertDialog dialog,
                    ArrayList selectedPaths
            )
    {
        super(context, uris, alternateUris, info);
        this.activity = activity;
        this.handler = handler;
        this.dialog = dialog;
        this.selectedPaths = selectedPaths;
    }

    /**
     * Every uri counts as either deleted or failed, so DELETED plus FAILED always equals
     * uris.size(). The totals are posted through handler, so the result is handled on that
     * handler's thread.
     */
    @Override
    public void run()
    {
        int FAILED = 0;
        int DELETED = 0;

        for (int i = 0; i < uris.size(); i++)
        {
            try
            {
                if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete())
                {
                    DELETED++;
                    continue;
                }
            }
            catch (Exception ex)
            {

            }
            // a delete that returned false or threw counts as failed
            FAILED++;
        }

        handler.post(new DeleteCompleteRunnable(this, DELETED, FAILED));
    }
}
