/*
 * Supplies genre rows to an Android list from a list of SongGroup entries. getCount and getItemId
 * bound the rows by that list's size. getView inflates a row only when no recycled one is offered,
 * caches its two text views in a ViewHolder kept as the view's tag, and on every call fills them
 * with the group name and a songs-and-albums summary.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ViewHolder;

public class GenreAdapter extends BaseAdapter {

    // Fields
    Context context;
    /**
     * Held by reference rather than copied, so changes the caller makes to this list show up on
     * the next getView; a null list gives zero rows.
     */
    ArrayList<SongGroup> items;
    LayoutInflater inflater;

    // Constructor
    public GenreAdapter(Context context, ArrayList<SongGroup> items){
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    //
    // Base adapter methods
    //
    @Override
    public int getCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id; with 3 items, position 5 returns -1.
        if (i < 0 || i >= items.size()) return -1;
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        // A null view means there is no row to recycle, so one is inflated and its lookups are
        // cached in the tag; recycled rows skip findViewById.
        if(view == null){
            view = inflater.inflate(R.layout.list_item_genre, null);
            holder = new ViewHolder();
            holder.titleView = (TextView)view.findViewById(R.id.txt1);
            holder.artistView = (TextView)view.findViewById(R.id.txt2);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        SongGroup song = items.get(i);
        try{

            // A count of 1 uses one_song; any other count, such as 0 or 12, is formatted into
            // this_many_songs in the default locale.
            String s1 = (song.getSongCount() == 1) ? context.getString(R.string.one_song) : String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), song.getSongCount());
            s1 += " • ";
            s1 += (song.getArtistCount() == 1) ? context.getString(R.string.one_album) : String.format(Locale.getDefault(), context.getString(R.string.this_many_albums), song.getArtistCount());

            holder.titleView.setText(song.getName());
            holder.artistView.setText(s1);

            holder.albumText = song.getName();

        } catch (Exception e){
            // Do nothing
        }

        return view;
    }
}
