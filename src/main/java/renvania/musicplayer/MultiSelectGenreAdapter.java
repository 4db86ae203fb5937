/*
 * Binds genre rows for a multi-select screen from a list of SongGroup entries. getView inflates or
 * recycles a row and caches its text views, root layout and menu icon in a ViewHolder tag. On each
 * call it writes the name and a songs-and-albums summary, hides the icon, and colors the row by
 * asking the hosting activity whether that genre name is selected.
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

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ViewHolder;

public class MultiSelectGenreAdapter extends BaseAdapter {

    // Fields
    Context context;
    /**
     * Held by reference; a null list gives zero rows.
     */
    ArrayList<SongGroup> items;
    LayoutInflater inflater;

    // Constructor
    public MultiSelectGenreAdapter(Context context, ArrayList<SongGroup> items){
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
        if (i < 0 || i >= items.size()) return -1;
        // Position doubles as the id; out-of-range positions return -1.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        // Rows are inflated only when none is offered for reuse; otherwise the cached holder is
        // taken from the tag.
        if(view == null){
            view = inflater.inflate(R.layout.list_item_genre, null);
            holder = new ViewHolder();
            holder.titleView = (TextView)view.findViewById(R.id.txt1);
            holder.artistView = (TextView)view.findViewById(R.id.txt2);
            holder.rowLayout = (LinearLayout)view.findViewById(R.id.root);
            holder.favoriteIcon = (ImageView)view.findViewById(R.id.menu_button);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        SongGroup song = items.get(i);
        try{

            // For example, a group with 12 songs and an artist count of 1 yields this_many_songs
            // formatted with 12, then " • ", then one_album.
            String s1 = (song.getSongCount() == 1) ? context.getString(R.string.one_song) : String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), song.getSongCount());
            s1 += " • ";
            s1 += (song.getArtistCount() == 1) ? context.getString(R.string.one_album) : String.format(Locale.getDefault(), context.getString(R.string.this_many_albums), song.getArtistCount());

            holder.titleView.setText(song.getName());
            holder.artistView.setText(s1);

            holder.albumText = song.getName();
            // Hidden on every bind, including recycled rows.
            holder.favoriteIcon.setVisibility(View.GONE);

            // Set background of row
            if (context instanceof ActivityMultiSelectGenres){
                boolean selected = ((ActivityMultiSelectGenres) context).isSelected(song.getName());
                if (selected) holder.rowLayout.setBackgroundResource(R.color.multiSelectedColor);
                else holder.rowLayout.setBackgroundResource(R.color.multiUnselectedColor);
            }

        } catch (Exception e){
            // Do nothing
        }

        return view;
    }
}
