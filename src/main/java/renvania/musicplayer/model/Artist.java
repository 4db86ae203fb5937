/*
 * Groups songs under a name and tracks the distinct artist names among them, so getArtistCount
 * reports how many different artists contributed.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Artist {

    String name;
    ArrayList<Song>songs;
    ArrayList<String>artists;

    public Artist(String name) {
      this.name=name;
      songs=new ArrayList<>();
      artists=new ArrayList<>();
    }

    public int getArtistCount() {
       return artists.size();
    }

    /**
     * Adds an artist only when it is new ignoring case; the first spelling met is the one kept.
     */
    public void addSong(Song song) {
      songs.add(song);
      if(!containsArtist(song.getArtist()))
          artists.add(song.getArtist());
    }

    /**
     * Case-insensitive linear search; a null argument throws because equalsIgnoreCase is called on
     * it.
     */
    public boolean containsArtist(String artist) {
        for(int i=0;i<artists.size();i++)
            if(artist.equalsIgnoreCase(artists.get(i)))
                return true;
        return false;
    }


    public int getSongCount() {
        return songs.size();
    }


    public String getName() {
        return name;
    }

}
