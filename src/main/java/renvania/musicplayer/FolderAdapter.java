/*
 * Binds SongCollection entries to folder rows that show the path, the name and a song count.
 * getView reuses recycled rows through the ViewHolder kept in the view tag. The count text uses a
 * singular string for exactly one song and a formatted plural otherwise. The holder also keeps the
 * entry's name in pathText on each bind.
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
import renvania.musicplayer.model.SongCollection;
import renvania.musicplayer.model.ViewHolder;

public class FolderAdapter extends BaseAdapter {

    /**
     * ArrayList that holds all folders.
     */
    ArrayList<SongCollection> folders;
    /**
     * LayoutInflater which inflates the layout.
     */
    LayoutInflater inflater;
    Context context;

    /**
     * Constructor
     *
     * @param c       current context
     * @param folders list of folders
     */
    public FolderAdapter(Context c, ArrayList<SongCollection> folders) {
        this.folders = folders;
        this.context = c;
        this.inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        if (folders == null)
            return 0;
        else
            return folders.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // In-range positions are their own ids; for four folders, position 4 returns -1.
        if (arg0 >= 0 && arg0 < folders.size())
            return arg0;
        return -1;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // A new row is inflated only when the list view passes no recycled one.
            convertView = inflater.inflate(R.layout.list_item_folder, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            holder.artistView = (TextView) convertView.findViewById(R.id.txt2);
            // durationView here carries the song count text, not a duration.
            holder.durationView = (TextView) convertView.findViewById(R.id.txt4);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        SongCollection currFolder = folders.get(pos);
        try {
            String count;
            // One song gives one_song; any other count, including 0, formats this_many_songs, so 7
            // becomes that string with 7 in the default locale.
            if (currFolder.getSongCount() == 1)
                count = context.getString(R.string.one_song);
            else
                count = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), currFolder.getSongCount());
            // titleView receives getPath and artistView getName, and pathText below is set from
            // getName as well.
            holder.titleView.setText(currFolder.getPath());
            holder.artistView.setText(currFolder.getName());
            holder.durationView.setText(count);
            holder.pathText = currFolder.getName();
        } catch (Exception e) {
        }

        return convertView;
    }
}
