/*
 * Binds a list of songs into rows showing title and album, shades the row the hosting activity
 * reports as the current song, and fills a small art image in the background. getView inflates or
 * recycles a row and records the song's path in its ViewHolder. It then starts an AlbumArtLoader
 * whose load result is posted back through the handler field. The posted step draws only if the
 * holder still carries that same path.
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

public class ModifyPlaylistSongAdapter extends BaseAdapter {

    // Fields
    Context context;
    /**
     * Shared with the caller by reference; a null list yields zero rows.
     */
    ArrayList<Song> items;
    LayoutInflater inflater;
    /**
     * Replaced on every getView call, so a posted result goes to whichever Handler the field holds
     * when the load finishes, created on the thread that ran getView.
     */
    Handler handler;

    // Constructor
    public ModifyPlaylistSongAdapter(Context context, ArrayList<Song> items){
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
        // Position is used as the id; any index outside the list gives -1.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        if(view == null){
            view = inflater.inflate(R.layout.list_item_modify_playlist_song, null);
            // Inflating with no parent drops the layout root's own params, so the row is given
            // full width and content height explicitly.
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

            // The path serves as the row's identity for the async art; a recycled holder gets a
            // new path here, which lets stale loads be detected below.
            holder.dateText = song.getPath();

            // Color the background
            if (context instanceof ActivityFavoriteSongs){
                boolean selected = ((ActivityFavoriteSongs) context).isCurrentSong(song.getPath());
                holder.frameLayout.setBackgroundResource(selected ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
            } else if (context instanceof ActivityPlaylistSongs){
                boolean selected = ((ActivityPlaylistSongs) context).isCurrentSong(song.getPath());
                holder.frameLayout.setBackgroundResource(selected ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
            } else {
                boolean selected = ((ActivityPlaylistSongs) context).isCurrentSong(song.getPath());
                holder.frameLayout.setBackgroundResource(selected ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
            }

        } catch (Exception e){
            // Do nothing
        }

        try{
            // Get album art
            handler = new Handler();
            // Built with the song path, the artist and the row's image view; run loads the bitmap
            // through ImageUtils, then posts the view update through handler instead of touching
            // the ImageView from the loading code.
            AlbumArtLoader task = new AlbumArtLoader(context, song.getPath(), song.getArtist(), holder.albumArt, null) {
                @Override
                public void run() {
                    albumArt = ImageUtils.loadAlbumArt(context, albumArtPath, albumName);
                    ModifyPlaylistSongAdapter.this.handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, 0, imageView, null) {
                        @Override
                        public void run() {
                            try {
                                // If the row was rebound to another song while loading, dateText
                                // no longer matches and the result is dropped, so a slow load
                                // cannot overwrite a newer row's art.
                                if (albumPath.equals(holder.dateText)){
                                    if (art != null){
                                        imageView.setImageBitmap(art);
                                    } else {
                                        // A null bitmap falls back to a fixed drawable resource.
                                        imageView.setImageDrawable(ModifyPlaylistSongAdapter.this.context.getResources().getDrawable(2131165274));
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
