/*
 * Abstract Runnable that holds a Bitmap given at construction for its subclasses' run().
 */
package renvania.musicplayer.async;

import android.graphics.Bitmap;

public abstract class BitmapTask implements Runnable {
    public Bitmap bitmap;
    public BitmapTask(Bitmap cover) {
    this.bitmap=cover;
    }
}
