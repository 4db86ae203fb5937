/*
 * Plain holder for an ImageView and its padding, width and height.
 */
package renvania.musicplayer.model;

import android.widget.ImageView;

public class ArtworkInfo {
    public ImageView icon;
    public int padding,width,height;
}
