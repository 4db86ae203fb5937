/*
 * Caches a song row's layouts, image and text views together with its title, artist, duration,
 * path, album and date strings.
 */
package renvania.musicplayer.model;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {

    public LinearLayout rowLayout,contentLayout,menuLayout;
    public FrameLayout frameLayout;
    public ImageView albumArt,favoriteIcon;
    public TextView titleView,artistView,durationView;
    public String titleText,artistText,durationText,pathText,albumText,dateText;


}
