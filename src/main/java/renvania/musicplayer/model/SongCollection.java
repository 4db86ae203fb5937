/*
 * Holds a song bucket identified by path and name that only supports adding and counting. It
 * starts empty and appends songs in the order they are added.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class SongCollection {

    String path;
    String name;
    ArrayList<Song>songs;

    public SongCollection(String path,String name) {
      this.path=path;
      this.name=name;
      songs=new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void addSong(Song song) {
        songs.add(song);
    }


    public String getPath() {
        return path;
    }


    public int getSongCount() {
        return songs.size();
    }

}
