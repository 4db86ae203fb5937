/*
 * Thread that holds the InputStream passed to its constructor, which its run() can then use.
 */
package renvania.musicplayer.async;

import android.content.Context;

import java.io.InputStream;

public class StreamReader extends Thread {

    public InputStream streamBytes;

    public StreamReader(Context context,InputStream streamBytes, String coverTag) {
        this.streamBytes=streamBytes;
    }

}
