/*
 * Binds songs to plain list rows that show the title and album, and highlights the row whose song
 * the host activity reports as playing. Each row's cover art loads on a background thread and is
 * posted back through a Handler created on the binding thread. It is applied only if the row's
 * holder still carries the same song path, so a recycled row never shows another song's art. List
 * positions serve as item ids and getItem returns null, so callers read the song list directly.
 */
package renvania.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.AlbumArtHolder;
import renvania.musicplayer.async.AlbumArtLoader;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;

public class SongAdapter extends BaseAdapter {

    /**
     * May be null, which getCount treats as an empty list.
     */
    ArrayList<Song> songs;
    /**
     * Replaced on each getView call; the loaders post through whichever instance the field holds
     * when they finish.
     */
    Handler handler;

    Context context;

    //Inflate these layouts
    LayoutInflater inflater;

    public SongAdapter(Context context, ArrayList<Song> songs){
        this.songs=songs;
        this.context = context;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if(songs == null)
            return 0;
        return songs.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // Out-of-range positions give -1.
        if(arg0>=0&&arg0<songs.size()) {
            //the list position serves as the id
            return arg0;
        } else {
            return -1;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {

        ViewHolder holder;

        // Child views are looked up only for a newly inflated row; recycled rows get the holder
        // back from the tag.
        if(convertView == null) {
            //inflate the song layout
            convertView = inflater.inflate(R.layout.list_item_song, null);

            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.txt1);
            holder.artistView = convertView.findViewById(R.id.txt2);
            holder.durationView = convertView.findViewById(R.id.txt4);
            holder.frameLayout = convertView.findViewById(R.id.root);
            holder.albumArt = convertView.findViewById(R.id.circle_img1);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }



        //get song using position
        final Song currSong = songs.get(position);
        try {
            //set the title and album respectively
            holder.titleView.setText(currSong.getTitle());
            holder.artistView.setText(currSong.getAlbum());
            // dateText records which song this row now shows, so the art callback can detect a row
            // that was rebound before its art arrived.
            holder.dateText = currSong.getPath();
        // Each branch asks its host, by song path, whether the song is playing and picks the
        // highlight colour from the answer.
        if(context instanceof ActivityArtistSongs){
            //get the selector background
            holder.frameLayout.setBackgroundResource(((ActivityArtistSongs)context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
        }else if(context instanceof ActivityGenreSongs){
            holder.frameLayout.setBackgroundResource(((ActivityGenreSongs)context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
        }else if(context instanceof ActivityFolderSongs){
            holder.frameLayout.setBackgroundResource(((ActivityFolderSongs)context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
        }else if(context instanceof ActivitySearch){
            holder.frameLayout.setBackgroundResource(((ActivitySearch)context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
        }else if(context instanceof ActivityMain){
            holder.frameLayout.setBackgroundResource(((ActivityMain)context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
        } else {
            // For any other context this cast throws, and the catch leaves the recycled row's
            // earlier background in place.
            holder.frameLayout.setBackgroundResource(((ActivityMain)context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
        }
        } catch (Exception e) {

        }

        try {
            handler = new Handler();
            //load the art off the main thread; apply it only if the row still shows the same song
            AlbumArtLoader albumArtLoader = new AlbumArtLoader(context, currSong.getPath(), currSong.getArtist(), holder.albumArt, null){
                @Override
                public void run() {
                    // Runs on the loader's own thread, so file reads and decoding stay off the
                    // thread that binds rows.
                    albumArt = ImageUtils.loadAlbumArt(context, albumArtPath, albumName);
                    // The ImageView is updated only from the posted runnable, on the handler's
                    // thread.
                    handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, 0, imageView, null){
                        @Override
                        public void run() {
                            try {
                                // If the row moved from song A to song B before A's art loaded,
                                // dateText now holds B's path and A's bitmap is discarded.
                                if (albumPath.equals(holder.dateText)) {
                                    if (art != null) {
                                        imageView.setImageBitmap(art);
                                    } else {
                                        // A null bitmap, for example from a cached file that could
                                        // not be decoded, is replaced by a fallback drawable.
                                        imageView.setImageDrawable(context.getResources().getDrawable(2131165274));
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            };
            // Each bind, including rebinds of recycled rows, starts a new loader; earlier loads
            // keep running and are ignored by the path check.
            albumArtLoader.start();
        }catch (Exception e){

        }
        //return the entire layout

        return convertView;
    }
}
