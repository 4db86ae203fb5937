/*
 * Binds Artist entries to rows showing the artist's name and a summary line with song and album
 * counts. getView reuses recycled rows through the ViewHolder stored in the view tag, then builds
 * the summary from localized strings, picking singular or plural text for each count. No artwork
 * is loaded, so each row is filled completely during the getView call.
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

public class ArtistAdapter extends BaseAdapter {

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
    public ArtistAdapter(Context c, ArrayList<Artist> artists) {
        this.artists = artists;
        this.context = c;
        this.inflater = LayoutInflater.from(c);
        Random random = new Random();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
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
        // The position is the id while in range; for five artists, position 5 returns -1.
        if (arg0 >= 0 && arg0 < artists.size())
            return arg0;
        return -1;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A fresh row is inflated only when none is recycled; otherwise its holder comes back from
        // the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_artist, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            holder.artistView = (TextView) convertView.findViewById(R.id.txt2);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.txt_container);
            holder.albumArt = (ImageView) convertView.findViewById(R.id.img1);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final ViewHolder currentHolder = holder;

        Artist currArtist = artists.get(pos);
        try {
            String info;
            // Exactly one song uses the singular string; every other count, zero included, goes
            // through the plural format, so 12 becomes this_many_songs formatted with 12 in the
            // default locale.
            if (currArtist.getSongCount() == 1)
                info = context.getString(R.string.one_song);
            else
                info = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), currArtist.getSongCount());
            // A bullet separates the song part from the album part of the summary line.
            info += " \u2022 ";
            // The album figure comes from getArtistCount and follows the same rule: 1 gives
            // one_album, anything else the formatted plural.
            if (currArtist.getArtistCount() == 1)
                info += context.getString(R.string.one_album);
            else
                info += String.format(Locale.getDefault(), context.getString(R.string.this_many_albums), currArtist.getArtistCount());
            currentHolder.titleView.setText(currArtist.getName());
            currentHolder.artistView.setText(info);
            // Only the name is kept on the holder; the summary line is not stored.
            currentHolder.artistText = currArtist.getName();
        } catch (Exception e) {
        }

        return convertView;
    }
}
