/*
 * Binds Artist entries to rows for a multi-select screen, showing the name, a song and album count
 * summary, and a selection highlight. getView reuses recycled rows through the ViewHolder in the
 * view tag. It builds the summary from singular or plural localized strings and hides the row's
 * menu button. Then it asks the hosting activity whether the artist is selected and colors the row
 * background to match. No artwork is loaded, so all binding happens within getView.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.ViewHolder;

public class SelectableArtistAdapter extends BaseAdapter {

    /**
     * ArrayList that holds all artists.
     */
    ArrayList<Artist> artists;
    /**
     * LayoutInflater which inflates the layout.
     */
    LayoutInflater inflater;
    Context context;

    /**
     * Constructor
     *
     * @param c       current context
     * @param artists list of artists
     */
    public SelectableArtistAdapter(Context c, ArrayList<Artist> artists) {
        this.artists = artists;
        this.context = c;
        this.inflater = LayoutInflater.from(c);
        Random random = new Random();
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        if (artists == null)
            return 0;
        else
            return artists.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // In-range positions are their own ids; for five artists, position 5 returns -1.
        if (arg0 >= 0 && arg0 < artists.size())
            return arg0;
        return -1;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_artist, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            holder.artistView = (TextView) convertView.findViewById(R.id.txt2);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.txt_container);
            holder.albumArt = (ImageView) convertView.findViewById(R.id.img1);
            // The root layout is the view whose background shows selection.
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.root);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.menu_button);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final ViewHolder currentHolder = holder;

        Artist currArtist = artists.get(pos);
        try {
            String info;
            // A count of exactly 1 uses the singular string; 0 or more than 1 formats the plural,
            // so 4 gives this_many_songs with 4.
            if (currArtist.getSongCount() == 1)
                info = context.getString(R.string.one_song);
            else
                info = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), currArtist.getSongCount());
            // A bullet separates the song count from the album count.
            info += " \u2022 ";
            // The album figure is getArtistCount, using one_album for 1 and the formatted plural
            // otherwise.
            if (currArtist.getArtistCount() == 1)
                info += context.getString(R.string.one_album);
            else
                info += String.format(Locale.getDefault(), context.getString(R.string.this_many_albums), currArtist.getArtistCount());
            currentHolder.titleView.setText(currArtist.getName());
            currentHolder.artistView.setText(info);
            currentHolder.artistText = currArtist.getName();
            // The menu button is hidden on every bind, so recycled rows never show it.
            currentHolder.favoriteIcon.setVisibility(View.GONE);

            // Selection is keyed by artist name alone and asked of whichever of the two
            // multi-select activities hosts the list; selected rows use multiSelectedColor. In any
            // other context the background is left as it was.
            if (context instanceof ActivityMultiSelectArtists)
                currentHolder.rowLayout.setBackgroundResource(((ActivityMultiSelectArtists) context).isArtistSelected(currArtist.getName()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            else if (context instanceof ActivityMultiSelectSearchArtists)
                currentHolder.rowLayout.setBackgroundResource(((ActivityMultiSelectSearchArtists) context).isSelected(currArtist.getName()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
        } catch (Exception e) {
        }

        return convertView;
    }
}
