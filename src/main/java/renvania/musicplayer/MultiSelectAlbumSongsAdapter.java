/*
 * Adapts a list of Song objects to rows for ActivityMultiSelectAlbumSongs, the multi-select view
 * of album songs. Each row shows the title and album, with the favorite icon hidden. The row frame
 * is shaded when the song is the one currently playing, and the selector strip is shaded when the
 * activity reports the song as selected. Rows are reused through a ViewHolder tag, and album art
 * loads on a separate thread before being posted back to the main thread.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.AlbumArtHolder;
import renvania.musicplayer.async.AlbumArtLoader;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;

public class MultiSelectAlbumSongsAdapter extends BaseAdapter {
    ArrayList<Song> songs;
    Context context;
    LayoutInflater inflater;
    Handler handler;

    public MultiSelectAlbumSongsAdapter(Context context, ArrayList<Song> arrayList) {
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
            viewHolder.menuLayout = (LinearLayout) convertView.findViewById(R.id.selector);
            viewHolder.albumArt = (ImageView) convertView.findViewById(R.id.circle_img1);
            viewHolder.favoriteIcon = (ImageView) convertView.findViewById(R.id.menu_button);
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
            viewHolder.favoriteIcon.setVisibility(View.GONE);
            // Two independent states per row: the frame color marks the playing song, and the
            // selector color marks selection. A row can show both.
            viewHolder.frameLayout.setBackgroundResource(((ActivityMultiSelectAlbumSongs) context).isCurrentSong(song.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
            // Both casts need an ActivityMultiSelectAlbumSongs context; a failed cast leaves a
            // reused row with its old colors.
            viewHolder.menuLayout.setBackgroundResource(((ActivityMultiSelectAlbumSongs) context).isSelected(song.getPath()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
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
                    MultiSelectAlbumSongsAdapter.this.handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, 0, imageView, null) {
                        @Override
                        public void run() {
                            try {
                                // Skips the update when the reused row now shows a different path.
                                // When no art was found, the drawable with the fixed ID is shown
                                // instead.
                                if (albumPath.equals(viewHolder.dateText)) {
                                    if (art != null)
                                        imageView.setImageBitmap(art);
                                    else
                                        imageView.setImageDrawable(MultiSelectAlbumSongsAdapter.this.context.getResources().getDrawable(2131165274));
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
