/*
 * Thread that holds a context and a single Uri passed at construction.
 */
package renvania.musicplayer.async;

import android.content.Context;
import android.net.Uri;

public class UriLoaderThread extends Thread {

    public Context context;
    public Uri uri;

    public UriLoaderThread(Context context, Uri uri, String coverTag, String artistTag) {
        this.context=context;
        this.uri=uri;
    }

}
