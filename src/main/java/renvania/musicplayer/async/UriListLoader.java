/*
 * Thread that holds a context and its own copy of a list of Uri values. The caller's list can
 * change afterwards without affecting it.
 */
package renvania.musicplayer.async;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

public class UriListLoader extends Thread {
    public Context context;
    public ArrayList<Uri>uris;

    public UriListLoader(Context context,ArrayList<Uri> tempUris, ArrayList<?> songsTitlesTemp, String artistTag) {
     this.context=context;
     new ArrayList<>();
     uris=new ArrayList<>();
     uris.addAll(tempUris);
    }

}
