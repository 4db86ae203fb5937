/*
 * Thread that holds a context, a SongTags listener and its own copy of a song list. Later changes
 * to the caller's list do not affect it.
 */
package renvania.musicplayer.async;

import android.content.Context;

import java.util.ArrayList;

import renvania.musicplayer.model.SongTags;
import renvania.musicplayer.model.Song;

public class SongListLoader extends Thread {

    public Context context;
    public ArrayList<Song>songs;
    public SongTags listener;

    public SongListLoader(Context context, SongTags listener, ArrayList<Song> songsList) {
      this.context=context;
      this.listener=listener;
      songs=new ArrayList<>();
      songs.addAll(songsList);
    }

}
