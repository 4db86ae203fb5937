/*
 * Binds a list of songs to rows on the multi-select screens, each row showing the title and album.
 * Each row's backgrounds show whether its song is playing and whether it is selected, answers it
 * gets by asking whichever host activity the context turns out to be. Cover art loads on a
 * background thread and is posted back to the UI thread through a Handler. It is applied only if
 * the row's holder still carries the same song path in dateText. List positions double as item ids
 * and getItem yields nothing, so callers index the song list themselves.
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

public class MultiSelectSongAdapter extends BaseAdapter {

    /**
     * May be null, which getCount treats as an empty list.
     */
    ArrayList<Song> songs;
    /**
     * Replaced on every getView call. Each instance is bound to the looper of the thread running
     * getView, and the loaders post through whichever instance the field holds when they finish.
     */
    Handler handler;

    Context context;

    //Inflate these layouts
    LayoutInflater inflater;

    public MultiSelectSongAdapter(Context context, ArrayList<Song> songs){
        this.songs=songs;
        this.context = context;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if(songs == null)
            return 0;
        else
            return songs.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // Positions outside 0 to size-1 give -1.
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

        // Only a freshly inflated row looks up its child views. The holder is stored in the view's
        // tag, so recycled rows skip the findViewById calls.
        if(convertView == null) {
            //inflate the song layout
            convertView = inflater.inflate(R.layout.list_item_song, null);

            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.txt1);
            holder.artistView = convertView.findViewById(R.id.txt2);
            holder.durationView = convertView.findViewById(R.id.txt4);
            holder.albumArt = convertView.findViewById(R.id.circle_img1);
            holder.frameLayout = convertView.findViewById(R.id.root);
            holder.menuLayout = convertView.findViewById(R.id.selector);
            holder.favoriteIcon = convertView.findViewById(R.id.menu_button);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        //get song using position
        final Song currSong = songs.get(position);

        //set title and album strings
        try {
            holder.titleView.setText(currSong.getTitle());
            holder.artistView.setText(currSong.getAlbum());
            // dateText records which song this row now shows. The art callback below compares
            // against it, because a recycled row can be rebound before its art arrives.
            holder.dateText = currSong.getPath();
            // The menu button is hidden in every multi-select row.
            holder.favoriteIcon.setVisibility(View.GONE);
        } catch (Exception e) {

        }
        try {
            // Each branch asks the host two things by song path: whether the song is playing,
            // which sets the frameLayout colour, and whether it is selected, which sets the
            // menuLayout colour.
            if(context instanceof ActivityMultiSelectArtistSongs) {
                holder.frameLayout.setBackgroundResource(((ActivityMultiSelectArtistSongs) context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
                holder.menuLayout.setBackgroundResource(((ActivityMultiSelectArtistSongs) context).isSelected(currSong.getPath()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }
            else if(context instanceof ActivityMultiSelectGenreSongs) {
                holder.frameLayout.setBackgroundResource(((ActivityMultiSelectGenreSongs) context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
                holder.menuLayout.setBackgroundResource(((ActivityMultiSelectGenreSongs) context).isSelected(currSong.getPath()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }
            else if(context instanceof ActivityMultiSelectFavoriteSongs) {
                holder.frameLayout.setBackgroundResource(((ActivityMultiSelectFavoriteSongs) context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
                holder.menuLayout.setBackgroundResource(((ActivityMultiSelectFavoriteSongs) context).isSelected(currSong.getPath()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }
            else if(context instanceof ActivityMultiSelectPlaylistSongs) {
                holder.frameLayout.setBackgroundResource(((ActivityMultiSelectPlaylistSongs) context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
                holder.menuLayout.setBackgroundResource(((ActivityMultiSelectPlaylistSongs) context).isSelected(currSong.getPath()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }
            else if(context instanceof ActivityMultiSelectFolderSongs) {
                holder.frameLayout.setBackgroundResource(((ActivityMultiSelectFolderSongs) context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
                holder.menuLayout.setBackgroundResource(((ActivityMultiSelectFolderSongs) context).isSelected(currSong.getPath()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }

            else if(context instanceof ActivityAddToPlaylist) {
                // This host names its playing check isCurrent rather than isCurrentSong.
                holder.frameLayout.setBackgroundResource(((ActivityAddToPlaylist) context).isCurrent(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
                holder.menuLayout.setBackgroundResource(((ActivityAddToPlaylist) context).isSelected(currSong.getPath()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }
            else if(context instanceof ActivityMultiSelectSearchSongs) {
                holder.frameLayout.setBackgroundResource(((ActivityMultiSelectSearchSongs) context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
                holder.menuLayout.setBackgroundResource(((ActivityMultiSelectSearchSongs) context).isSelected(currSong.getPath()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }
            else if(context instanceof ActivityMultiSelect) {
                holder.frameLayout.setBackgroundResource(((ActivityMultiSelect) context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
                holder.menuLayout.setBackgroundResource(((ActivityMultiSelect) context).isSelected(currSong.getPath()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }
            else{
                // For any other context this cast throws, and the catch leaves whatever
                // backgrounds the recycled row already had.
                holder.frameLayout.setBackgroundResource(((ActivityMultiSelect) context).isCurrentSong(currSong.getPath()) ? R.color.shuffleBkColor2 : R.color.multiUnselectedColor);
                holder.menuLayout.setBackgroundResource(((ActivityMultiSelect) context).isSelected(currSong.getPath()) ? R.color.multiSelectedColor : R.color.multiUnselectedColor);
            }
        } catch (Exception e) {

        }

        try {
            // Created inside getView, so it posts to the looper of the thread binding the rows.
            handler = new Handler();
            //load the art off the main thread; apply it only if the row still shows the same song
            AlbumArtLoader albumArtLoader = new AlbumArtLoader(context, currSong.getPath(), currSong.getArtist(), holder.albumArt, null){
                @Override
                public void run() {
                    // Runs on the loader's own thread, so file reads and decoding stay off the
                    // thread that binds rows.
                    albumArt = ImageUtils.loadAlbumArt(context, albumArtPath, albumName);
                    // The ImageView may only be touched on the binding thread, so the result is
                    // posted back through the handler instead of being set here.
                    handler.post(new AlbumArtHolder(albumArt, albumArtPath, albumName, 0, imageView, null){
                        @Override
                        public void run() {
                            try {
                                // Stale-result guard: if the row was rebound from song A to song B
                                // before A's art finished, holder.dateText holds B's path and A's
                                // bitmap is dropped.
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
            // Every bind starts a new loader, including rebinds of recycled rows. Earlier loads
            // keep running, and the path check simply ignores their results.
            albumArtLoader.start();
        }catch (Exception e){

        }

        return convertView;
    }
}
