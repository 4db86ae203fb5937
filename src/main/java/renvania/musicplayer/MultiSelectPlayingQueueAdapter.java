/*
 * Binds the playing queue into multi-select rows showing title and album, with two independent
 * shadings and a background-loaded art image. getView inflates or recycles a row and stores the
 * song path in its holder. The root frame is colored by whether the host activity reports the song
 * as current. The selector strip is colored by whether the host reports it as selected. Art is
 * loaded by an AlbumArtLoader and applied through the handler only if the holder still has the
 * same path.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.AlbumArtHolder;
import renvania.musicplayer.async.AlbumArtLoader;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;

public class MultiSelectPlayingQueueAdapter extends BaseAdapter {

    // Fields
    Context context;
    /**
     * Shared with the caller by reference; null means zero rows.
     */
    ArrayList<Song> items;
    LayoutInflater inflater;
    /**
     * Recreated in each getView; posted results use whichever Handler is stored when the load
     * completes.
     */
    Handler handler;

    // Constructor
    public MultiSelectPlayingQueueAdapter(Context context, ArrayList<Song> items){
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
        // Returns the position itself, or -1 outside the list.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        if(view == null){
            view = inflater.inflate(R.layout.list_item_playing_song_multi, null);
            // Inflating without a parent loses the root's layout params, so width and height are
            // set here for the list.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new ViewHolder();
            holder.titleView = (TextView)view.findViewById(R.id.txt1);
            holder.artistView = (TextView)view.findViewById(R.id.txt2);
            holder.durationView = (TextView)view.findViewById(R.id.txt4);
            holder.albumArt = (ImageView)view.findViewById(R.id.circle_img1);
            holder.frameLayout = (FrameLayout)view.findViewById(R.id.root);
            // The selector strip is shaded separately from the root frame below.
            holder.menuLayout = (LinearLayout)view.findViewById(R.id.selector);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        Song song = items.get(i);
        try{
            holder.titleView.setText(song.getTitle());
            holder.artistView.setText(song.getAlbum());

            // The path is the identity the art callback checks, so a recycled holder rebound to
            // another song rejects older results.
            holder.dateText = song.getPath();

            // Color the background
           if (context instanceof ActivityMultiSelectPlayingQueue){
                boolean selected = ((ActivityMultiSelectPlayingQueue) context).isCurrentSong(song.getPath());
                holder.frameLayout.setBackgroundResource(selected ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
            } else if (context instanceof ActivityMultiSelectPlayingQueue2){
                boolean selected = ((ActivityMultiSelectPlayingQueue2) context).isCurrentSong(song.getPath());
                holder.frameLayout.setBackgroundResource(selected ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
            }

            // Selector background color
            if (context instanceof ActivityMultiSelectPlayingQueue){
                boolean selected = ((ActivityMultiSelectPlayingQueue) context).isSelected(song.getPath());
                holder.menuLayout.setBackgroundResource(selected ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            } else if (context instanceof ActivityMultiSelectPlayingQueue2){
                boolean selected = ((ActivityMultiSelectPlayingQueue2) context).isSelected(song.getPath());
                holder.menuLayout.setBackgroundResource(selected ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }

        } catch (Exception e){
            // Do nothing
        }

        try{
            // Get album art
            handler = new Handler();
            // The loader gets the path, the artist and the row's image view; its run loads the
            // bitmap through ImageUtils and posts the view change through handler.
            AlbumArtLoader task = new AlbumArtLoader(context, song.getPath(), song.getArtist(), holder.albumArt, null) {
                @Override
                public void run() {
                    albumArt = ImageUtils.loadAlbumArt(context, albumArtPath, albumName);
                    MultiSelectPlayingQueueAdapter.this.handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, 0, imageView, null) {
                        @Override
                        public void run() {
                            try {
                                // Drops the result if the holder now shows a different song, so
                                // only the latest binding of the row gets art.
                                if (albumPath.equals(holder.dateText)){
                                    if (art != null){
                                        imageView.setImageBitmap(art);
                                    } else {
                                        // With no bitmap, a fixed drawable resource is shown
                                        // instead.
                                        imageView.setImageDrawable(MultiSelectPlayingQueueAdapter.this.context.getResources().getDrawable(2131165274));
                                    }
                                }
                            }catch (Exception e){
                                // Do nothing
                            }
                        }
                    });
                }
            };
            task.start();
        } catch (Exception e){
            // Do nothing
        }

        return view;
    }
}
