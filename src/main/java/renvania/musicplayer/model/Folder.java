/*
 * Holds one folder's name, folder string and path, with the songs appended to it in order.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Folder {

    String path,name,folder;
    ArrayList<Song>songs;

    public Folder(String name,String folder,String path) {
      this.name=name;
      this.folder=folder;
      this.path=path;
      songs=new ArrayList<>();
    }

    public String getFolder() {
        return folder;
    }

    /**
     * Returns null instead of throwing for an index outside 0..size-1, e.g. index 3 in a folder of
     * three songs.
     */
    public Song getSong(int songIndex) {
        if (songIndex >= 0 && songIndex < songs.size())
            return songs.get(songIndex);
        else return null;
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

    public String getName() {
        return name;
    }
}
