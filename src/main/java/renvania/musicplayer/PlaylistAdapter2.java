/*
 * Binds playlists to rows that show the name and a song-count line, and marks selected rows when
 * the host is the playlist multi-select screen. For each row, a background loader decodes cover
 * art using the playlist's getFirstSongTitle value as the media path and computes a tint from that
 * art. It posts both back through a Handler, and they are applied only if the row still shows the
 * same playlist name.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Locale;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.AlbumArtHolder;
import renvania.musicplayer.async.AlbumArtLoader;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.ViewHolder;

public class PlaylistAdapter2 extends BaseAdapter {

    /**
     * Null counts as an empty list in getCount.
     */
    ArrayList<Playlist> playlists;
    Handler handler;

    Context context;

    //Inflate these layouts
    LayoutInflater inflater;

    public PlaylistAdapter2(Context context, ArrayList<Playlist> thePlaylists){
        playlists=thePlaylists;
        this.context = context;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if(playlists == null)
            return 0;
        return playlists.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // Out-of-range positions give -1; otherwise the position itself is the id.
        if(arg0>=0&&arg0<playlists.size()) {
            //the list position serves as the id
            return arg0;
        } else {
            return -1;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {

        ViewHolder holder;

        // A holder is built only for a new row and stored in the view's tag, so recycled rows skip
        // the view lookups.
        if(convertView == null) {
            //inflate the playlist layout
            convertView = inflater.inflate(R.layout.list_item_playlist, null);

            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.txt1);
            holder.artistView = convertView.findViewById(R.id.txt2);
            holder.contentLayout = convertView.findViewById(R.id.txt_container);
            holder.albumArt = convertView.findViewById(R.id.img1);
            holder.menuLayout = convertView.findViewById(R.id.selector);
            holder.favoriteIcon = convertView.findViewById(R.id.menu_button);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }



        //get playlist using position
        final Playlist currPlaylist = playlists.get(position);
        // A count of exactly 1 uses the singular string; any other count, such as 0 or 5, goes
        // through the this_many_songs format with that number.
        try {
            String songCountString;
            //build the song count text
            if (currPlaylist.getSongCount() == 1)
                songCountString = context.getString(R.string.one_song);
            else songCountString = String.format(Locale.getDefault(),
                    context.getString(R.string.this_many_songs), currPlaylist.getSongCount());
            //set the name and song count respectively
            holder.titleView.setText(currPlaylist.getName());
            holder.artistView.setText(songCountString);
            // dateText holds the value the loader uses as a media path; durationText holds the
            // name the art callback checks against.
            holder.dateText = currPlaylist.getFirstSongTitle();
            holder.durationText = currPlaylist.getName();
            holder.favoriteIcon.setVisibility(View.GONE);
            // Without braces, the if covers only the next line; on other hosts menuLayout keeps
            // its earlier background.
            if(context instanceof ActivityMultiSelectPlaylists)
            holder.menuLayout.setBackgroundResource(((ActivityMultiSelectPlaylists) context).isSelected(currPlaylist.getName()) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
        } catch (Exception e) {

        }

        try {
            handler = new Handler();
            //load the art off the main thread; apply it only if the row still shows the same playlist
            AlbumArtLoader albumArtLoader = new AlbumArtLoader(context, currPlaylist.getFirstSongTitle(), currPlaylist.getName(), holder.albumArt, holder.contentLayout){
                @Override
                public void run() {
                    // Because the name passed is the literal "null", the cache check looks for a
                    // file called null in the album-art folder before reading the embedded picture
                    // at albumArtPath.
                    albumArt = ImageUtils.loadAlbumArt(context, albumArtPath, "null");
                    // The tint is computed on the loader thread together with the bitmap, so the
                    // UI thread only applies the results.
                    dominantColor = computeTintColor(albumArt);
                    handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, dominantColor, imageView, layout){
                        @Override
                        public void run() {
                            try {
                                // Staleness is judged by playlist name, so two playlists with the
                                // same name would accept each other's art and tint.
                                if (songTitle.equals(holder.durationText)) {
                                    if (art != null) {
                                        imageView.setImageBitmap(art);
                                    } else {
                                        imageView.setImageDrawable(context.getResources().getDrawable(2131165275));
                                    }
                                    // The tint goes on the text container and is applied even when
                                    // the fallback image is shown.
                                    layout.setBackgroundColor(dominantColor);
                                }
                            }catch (Exception e){

                            }
                        }
                    });
                }
            };
            // Each bind starts a new thread; results for rows that have since been rebound are
            // filtered out by the name check.
            albumArtLoader.start();
        }catch (Exception e){

        }
        //return the entire layout

        return convertView;
    }
}
