/*
 * Holds a named copy of a song list together with the distinct artist names among its songs,
 * compared ignoring case. The constructor copies the list and builds the artist list.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class SongGroup {

    String name;
    ArrayList<Song>songs;
    ArrayList<String>artists;

    public SongGroup(String name, ArrayList<Song>songsList) {
      this.name=name;
      songs=new ArrayList<>();
      songs.addAll(songsList);
      rebuildArtists();
    }



    public int getArtistCount() {
        return artists.size();
    }

    /**
     * Exceptions are swallowed, so a failed add can leave the song added without its artist.
     */
    public void addSong(Song song) {
        try {
            songs.add(song);
            if (!containsArtist(song.getArtist()))
                artists.add(song.getArtist());
        }
        catch (Exception ex){}
    }

    public boolean containsArtist(String artist) {
        for (int i = 0; i < artists.size(); i++)
            if (artist.equalsIgnoreCase(artists.get(i)))
                return true;
        return false;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songs.size();
    }

    /**
     * Replaces artists with a fresh list built from the songs; "ABBA" and "Abba" count as one
     * artist, and the first spelling is kept.
     */
    public void rebuildArtists() {
        try {
            artists = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++)
                if (!containsArtist(songs.get(i).getArtist()))
                    artists.add(songs.get(i).getArtist());
        }
        catch(Exception ex){}
    }

}
