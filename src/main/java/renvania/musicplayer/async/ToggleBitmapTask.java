/*
 * Abstract Runnable that stores a boolean and a Bitmap from its constructor for subclasses' run().
 */
package renvania.musicplayer.async;

import android.graphics.Bitmap;

public abstract class ToggleBitmapTask implements Runnable {
    public boolean value;
    public Bitmap bitmap;
    public ToggleBitmapTask(boolean value, Bitmap bitmap) {
        this.value=value;
        this.bitmap=bitmap;
    }
}
