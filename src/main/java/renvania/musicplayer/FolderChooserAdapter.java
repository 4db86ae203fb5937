/*
 * Lists SongRef entries for choosing a folder, each row showing the entry's title above its path.
 * getView reuses recycled rows through the ViewHolder stored in the view tag and rewrites both
 * texts on every bind. The path is also kept on the holder as pathText.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.SongRef;
import renvania.musicplayer.model.ViewHolder;

public class FolderChooserAdapter extends BaseAdapter {

    /**
     * ArrayList that holds all folders.
     */
    ArrayList<SongRef> folders;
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
    public FolderChooserAdapter(Context c, ArrayList<SongRef> folders) {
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
        // In-range positions are their own ids; position -1 or one past the end returns -1.
        if (arg0 >= 0 && arg0 < folders.size())
            return arg0;
        return -1;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Only rows that were not recycled are inflated and get their child views looked up.
            convertView = inflater.inflate(R.layout.list_item_choose_folder, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            holder.artistView = (TextView) convertView.findViewById(R.id.txt2);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // The entry is read before the try block, so an out-of-range position fails here rather
        // than being caught.
        SongRef currFolder = folders.get(pos);
        try {
            holder.titleView.setText(currFolder.getTitle());
            holder.artistView.setText(currFolder.getPath());
            // pathText matches the path shown in artistView for this bind.
            holder.pathText = currFolder.getPath();
        } catch (Exception e) {
        }

        return convertView;
    }
}
