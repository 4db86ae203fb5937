/*
 * Adapts a list of Song objects to rows for ActivityAlbumSongs. Each row shows the title and album
 * and is shaded when its path is the current song. Rows are reused through a ViewHolder kept in
 * the view's tag. Each getView starts a thread that loads album art and posts the result to the
 * main thread, where it is applied only if the row still shows the same song.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class AlbumSongsAdapter extends BaseAdapter {
    ArrayList<Song> songs;
    Context context;
    LayoutInflater inflater;
    Handler handler;

    public AlbumSongsAdapter(Context context, ArrayList<Song> arrayList) {
        songs = arrayList;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list is shown as empty, but getItemId and getView still index songs directly.
        if (songs == null) return 0;
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed; callers work with positions.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions map to -1; valid positions are their own IDs.
        if (position < 0 || position >= songs.size()) {
            return -1;
        }
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_album_song, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.txt1);
            viewHolder.artistView = (TextView) convertView.findViewById(R.id.txt2);
            viewHolder.durationView = (TextView) convertView.findViewById(R.id.txt4);
            viewHolder.frameLayout = (FrameLayout) convertView.findViewById(R.id.root);
            viewHolder.albumArt = (ImageView) convertView.findViewById(R.id.circle_img1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Song song = songs.get(position);
        try {
            viewHolder.titleView.setText(song.getTitle());
            viewHolder.artistView.setText(song.getAlbum());
            // The song path is stored as the row's identity, so late album-art results can be
            // matched to the song the row currently shows.
            viewHolder.dateText = song.getPath();
            // The context must be an ActivityAlbumSongs. Otherwise the cast throws here after the
            // text is set, and a reused row keeps its previous background.
            viewHolder.frameLayout.setBackgroundResource(((ActivityAlbumSongs) context).isCurrentSong(song.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
        } catch (Exception e) {

        }
        try {
            // Created on the thread that calls getView, so posted work runs on that thread's
            // looper while the loading runs on the new thread.
            handler = new Handler();
            new AlbumArtLoader(context, song.getPath(), song.getArtist(), viewHolder.albumArt, null) {
                @Override
                public void run() {
                    albumArt = ImageUtils.loadAlbumArt(context, albumArtPath, albumName);
                    AlbumSongsAdapter.this.handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, 0, imageView, null) {
                        @Override
                        public void run() {
                            try {
                                // A reused row may now show another song; comparing with dateText
                                // keeps a slow load from overwriting it. When no art was found,
                                // the drawable with the fixed ID is shown instead.
                                if (albumPath.equals(viewHolder.dateText)) {
                                    if (art != null)
                                        imageView.setImageBitmap(art);
                                    else
                                        imageView.setImageDrawable(AlbumSongsAdapter.this.context.getResources().getDrawable(2131165274));
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }.start();
        } catch (Exception e) {

        }
        return convertView;
    }
}
