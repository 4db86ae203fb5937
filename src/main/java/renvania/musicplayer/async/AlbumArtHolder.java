/*
 * Bundles an album-art bitmap with the view, layout, album path, song title and list position it
 * belongs to, as an abstract Runnable whose run() subclasses supply.
 */
package renvania.musicplayer.async;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class AlbumArtHolder implements Runnable
{
    public Bitmap art;
    public ImageView imageView;
    public String albumPath;
    public String songTitle;
    public int position;
    public LinearLayout layout;


    public AlbumArtHolder(Bitmap art, String ap, String st, int p, ImageView imageView, LinearLayout layout2)
    {
        this.art = art;
        this.imageView = imageView;
        this.albumPath = ap;
        this.songTitle = st;
        this.position = p;
        this.layout = layout2;
    }
}
