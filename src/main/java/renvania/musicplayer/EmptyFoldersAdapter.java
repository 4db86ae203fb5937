/*
 * Shows a placeholder row for each entry of the names list, stretched to the parent's height and
 * disabled so it cannot be tapped. The entries themselves are never read; only their count
 * matters, so a one-element list yields a single full-height row whose content comes entirely from
 * its layout.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ViewHolder;

public class EmptyFoldersAdapter extends BaseAdapter {

    /**
     * ArrayList that holds the entries.
     */
    ArrayList<String> names;
    /**
     * LayoutInflater which inflates the layout.
     */
    LayoutInflater inflater;
    Context context;

    /**
     * Constructor
     *
     * @param c      current context
     * @param albums list of entries
     */
    public EmptyFoldersAdapter(Context c, ArrayList<String> albums) {
        this.names = albums;
        this.context = c;
        this.inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        if (names == null)
            return 0;
        else
            return names.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // The id is the position itself, with no range check.
        return arg0;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_empty_add_folders, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.root);

            // Sizing the row to the parent's current height lets one placeholder fill the visible
            // list; this happens only on inflation, so a recycled row keeps the height measured
            // then.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (parent.getHeight() / 1)));
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes the rows neither clickable nor selectable.
        return false;
    }
}
