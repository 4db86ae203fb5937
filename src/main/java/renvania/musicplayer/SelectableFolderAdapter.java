/*
 * Binds SongCollection entries to folder rows for a multi-select screen, showing path, name, a
 * song count and a selection highlight. getView reuses recycled rows through the ViewHolder in the
 * view tag, rewrites the texts, and hides the menu button. The row background is colored by asking
 * the hosting activity whether the folder's name is selected.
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
import renvania.musicplayer.model.SongCollection;
import renvania.musicplayer.model.ViewHolder;

public class SelectableFolderAdapter extends BaseAdapter {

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
    public SelectableFolderAdapter(Context c, ArrayList<SongCollection> folders) {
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
        // In-range positions are their own ids; for two folders, position 2 returns -1.
        if (arg0 >= 0 && arg0 < folders.size())
            return arg0;
        return -1;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_folder, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            holder.artistView = (TextView) convertView.findViewById(R.id.txt2);
            holder.durationView = (TextView) convertView.findViewById(R.id.txt4);
            // The root layout carries the selection color.
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.root);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.menu_button);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        SongCollection currFolder = folders.get(pos);
        try {
            String count;
            // Exactly one song gives one_song; any other count formats this_many_songs, so 0 shows
            // as the plural with 0.
            if (currFolder.getSongCount() == 1)
                count = context.getString(R.string.one_song);
            else
                count = String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), currFolder.getSongCount());
            // titleView shows getPath, artistView shows getName, and pathText is set from getName.
            holder.titleView.setText(currFolder.getPath());
            holder.artistView.setText(currFolder.getName());
            holder.durationView.setText(count);
            holder.pathText = currFolder.getName();
            // Hidden on every bind so recycled rows never show the menu button.
            holder.favoriteIcon.setVisibility(View.GONE);

            // Only ActivityMultiSelectFolders is consulted, keyed by the folder's name; selected
            // rows get multiSelectedColor. In any other context the background is not set.
            if (context instanceof ActivityMultiSelectFolders)
                holder.rowLayout.setBackgroundResource(((ActivityMultiSelectFolders) context).isSelected(currFolder.getName()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
        } catch (Exception e) {
        }

        return convertView;
    }
}
