/*
 * Binds the playing queue into list rows showing title and album, shading the row the host
 * activity reports as the current song. getView reuses or inflates a row, caching its views in a
 * ViewHolder tag, and records the song path in the holder. It then starts an AlbumArtLoader whose
 * finished bitmap is posted through the handler field. The update is applied only if the holder
 * still carries the same path.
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
import android.widget.TextView;

import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.AlbumArtHolder;
import renvania.musicplayer.async.AlbumArtLoader;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;

public class PlayingQueueAdapter extends BaseAdapter {

    // Fields
    Context context;
    /**
     * Kept by reference; a null list gives zero rows.
     */
    ArrayList<Song> items;
    LayoutInflater inflater;
    /**
     * Overwritten on each getView; the art callback posts through the value present when loading
     * finishes.
     */
    Handler handler;

    // Constructor
    public PlayingQueueAdapter(Context context, ArrayList<Song> items){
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
        // Position is the id; -1 for positions outside the list.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        if(view == null){
            view = inflater.inflate(R.layout.list_item_playing_song, null);
            // With a null parent at inflation the row's layout params are lost, so full width and
            // wrapped height are applied here.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new ViewHolder();
            holder.titleView = (TextView)view.findViewById(R.id.txt1);
            holder.artistView = (TextView)view.findViewById(R.id.txt2);
            holder.durationView = (TextView)view.findViewById(R.id.txt4);
            holder.frameLayout = (FrameLayout)view.findViewById(R.id.root);
            holder.albumArt = (ImageView)view.findViewById(R.id.circle_img1);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        Song song = items.get(i);
        try{
            holder.titleView.setText(song.getTitle());
            holder.artistView.setText(song.getAlbum());

            // Stored so the asynchronous art step can tell whether this holder still shows the
            // same song.
            holder.dateText = song.getPath();

            // Colors the background
            if (context instanceof ActivityPlayingQueue2){
                boolean selected = ((ActivityPlayingQueue2) context).isCurrentSong(song.getPath());
                holder.frameLayout.setBackgroundResource(selected ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
            } else if (context instanceof ActivityPlayingQueue){
                boolean selected = ((ActivityPlayingQueue) context).isCurrentSong(song.getPath());
                holder.frameLayout.setBackgroundResource(selected ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
            } else {
                boolean selected = ((ActivityPlayingQueue) context).isCurrentSong(song.getPath());
                holder.frameLayout.setBackgroundResource(selected ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
            }

        } catch (Exception e){
            // Do nothing
        }

        try{
            // Get album art
            handler = new Handler();
            // Loads art for the song path and artist in the loader's run, then hands the bitmap to
            // handler so the ImageView changes happen in the posted step.
            AlbumArtLoader task = new AlbumArtLoader(context, song.getPath(), song.getArtist(), holder.albumArt, null) {
                @Override
                public void run() {
                    albumArt = ImageUtils.loadAlbumArt(context, albumArtPath, albumName);
                    PlayingQueueAdapter.this.handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, 0, imageView, null) {
                        @Override
                        public void run() {
                            try {
                                // A recycled row whose dateText changed while loading ignores this
                                // result, so a slow load cannot replace a newer song's art.
                                if (albumPath.equals(holder.dateText)){
                                    if (art != null){
                                        imageView.setImageBitmap(art);
                                    } else {
                                        // A null bitmap shows a fixed drawable resource instead.
                                        imageView.setImageDrawable(PlayingQueueAdapter.this.context.getResources().getDrawable(2131165274));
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
