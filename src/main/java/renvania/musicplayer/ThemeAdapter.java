/*
 * Supplies theme thumbnails to a list or grid from a list of ThemeItem entries. getItemId returns
 * each item's own id, and getView inflates or recycles a row holding one ImageView. On each bind
 * it shows the item's image resource and stores the theme, image resource and id in the row's
 * ArtworkInfo tag.
 */
package renvania.musicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ArtworkInfo;
import renvania.musicplayer.model.ThemeItem;

public class ThemeAdapter extends BaseAdapter {

    // Fields
    Context context;
    /**
     * Held by reference; a null list gives zero rows.
     */
    ArrayList<ThemeItem> items;
    LayoutInflater inflater;

    // Constructor
    public ThemeAdapter(Context context, ArrayList<ThemeItem> items){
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
        else return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        if (i < 0 || i >= items.size()) return -1;
        // Unlike position-based ids, this is the ThemeItem's own id; positions outside the list
        // give -1.
        return items.get(i).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // ArtworkInfo serves as the view holder; width, height and padding carry the theme, image
        // resource and id, not sizes.
        ArtworkInfo holder;
        if (view == null){
            view = inflater.inflate(R.layout.list_item_my_theme, null);
            holder = new ArtworkInfo();
            holder.icon = (ImageView)view.findViewById(R.id.img1);
            view.setTag(holder);
        }
        else {
            holder = (ArtworkInfo)view.getTag();
        }

        ThemeItem item;
        item = items.get(position);
        try{
            holder.width = item.getTheme();
            holder.height = item.getImageResource();
            holder.padding = item.getId();
            // Any exception here leaves the row as bound so far, and it is still returned.
            holder.icon.setImageResource(item.getImageResource());
        } catch (Exception e){
            // Do nothing
        }

        return view;
    }
}
