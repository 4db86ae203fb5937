/*
 * Binds playlists into rows showing the name, a song count and art from the first song, with the
 * text panel tinted from that art. getView inflates or recycles a row and caches its views in a
 * ViewHolder. It records the first song title and the playlist name in the holder, then starts an
 * AlbumArtLoader. The loader fetches the art, computes a tint and posts both through the handler;
 * the posted step applies them only if the holder still carries the same playlist name.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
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
import renvania.musicplayer.async.AlbumArtHolder;
import renvania.musicplayer.async.AlbumArtLoader;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.ViewHolder;

public class PlaylistAdapter extends BaseAdapter {

    // Fields
    Context context;
    /**
     * Shared by reference with the caller; null yields zero rows.
     */
    ArrayList<Playlist> items;
    LayoutInflater inflater;
    /**
     * Replaced on every getView; a posted result goes through the Handler present when the load
     * finishes.
     */
    Handler handler;

    // Constructor
    public PlaylistAdapter(Context context, ArrayList<Playlist> items){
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
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;

        if(view == null){
            view = inflater.inflate(R.layout.list_item_playlist, null);
            holder = new ViewHolder();
            holder.titleView = (TextView)view.findViewById(R.id.txt1);
            holder.artistView = (TextView)view.findViewById(R.id.txt2);
            // The text container receives the background tint computed from the art.
            holder.contentLayout = (LinearLayout)view.findViewById(R.id.txt_container);
            holder.albumArt = (ImageView)view.findViewById(R.id.img1);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        Playlist playlist = items.get(i);
        try{
            // One song uses one_song; for 7 songs this_many_songs is formatted with 7 in the
            // default locale.
            String s1 = (playlist.getSongCount() == 1) ? context.getString(R.string.one_song) : String.format(Locale.getDefault(), context.getString(R.string.this_many_songs), playlist.getSongCount());

            holder.titleView.setText(playlist.getName());
            holder.artistView.setText(s1);

            // dateText holds the first song title, the art source; durationText holds the playlist
            // name, which the art callback checks.
            holder.dateText = playlist.getFirstSongTitle();
            holder.durationText = playlist.getName();

        } catch (Exception e){
            // Do nothing
        }

        try {
            // Get album art
            handler = new Handler();
            // The loader receives the first song title and the playlist name plus the image view
            // and text container it will update.
            AlbumArtLoader task = new AlbumArtLoader(context, playlist.getFirstSongTitle(), playlist.getName(), holder.albumArt, holder.contentLayout) {
                @Override
                public void run() {
                    // Art is looked up from the first song title with the literal string "null" as
                    // the name argument, and computeTintColor derives the color from that bitmap.
                    albumArt = ImageUtils.loadAlbumArt(context, albumArtPath, "null");
                    dominantColor = computeTintColor(albumArt);
                    PlaylistAdapter.this.handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, dominantColor, imageView, layout) {
                        @Override
                        public void run() {
                            try {
                                // Only applied while the row still shows the playlist it was
                                // started for, so recycled rows reject stale art and tint.
                                if (songTitle.equals(holder.durationText)) {
                                    if (art != null) {
                                        imageView.setImageBitmap(art);
                                    } else {
                                        // A null bitmap falls back to a fixed drawable resource.
                                        imageView.setImageDrawable(PlaylistAdapter.this.context.getResources().getDrawable(2131165275));
                                    }

                                    // Sets the text panel background from the holder's position
                                    // value.
                                    layout.setBackgroundColor(position);
                                }
                            } catch (Exception ex) {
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
