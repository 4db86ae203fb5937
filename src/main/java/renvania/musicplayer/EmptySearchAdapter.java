/*
 * Shows a full-height, disabled message row for each entry of the names list, telling the user
 * that nothing is there. The text is chosen from the hosting context on every bind: a search
 * screen gets a no-match message, any other screen an empty-list message. The entries are never
 * read; only their count decides how many rows appear.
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

public class EmptySearchAdapter extends BaseAdapter {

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
    public EmptySearchAdapter(Context c, ArrayList<String> albums) {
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
            convertView = inflater.inflate(R.layout.list_item_empty, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.root);

            // The row takes the parent's height at inflation time, so a single row fills the
            // visible list; recycled rows keep that height.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (parent.getHeight() / 1)));
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Inside ActivitySearch the text is no_match_found, in any other context
        // this_list_is_empty; it is set on every bind, recycled rows included.
        holder.titleView.setText(context instanceof ActivitySearch ? context.getString(R.string.no_match_found) : context.getString(R.string.this_list_is_empty));

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // False for every position keeps the message rows from being clicked or selected.
        return false;
    }
}
