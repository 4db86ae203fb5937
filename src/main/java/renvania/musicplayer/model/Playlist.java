/*
 * Keeps a named playlist with its file path and two parallel lists: the Song objects and their
 * paths (titles). Each method that changes the lists updates both, so index i in one matches index
 * i in the other.
 */
package renvania.musicplayer.model;

import java.util.ArrayList;

public class Playlist {

    String path,name;
    ArrayList<Song>songs;
    ArrayList<String>titles;

    /**
     * Copies newSongs into its own list and fills titles from each song's path.
     */
    public Playlist(String name, String path, ArrayList<Song> newSongs) {
        this.name=name;
        this.path=path;
        songs=new ArrayList<>();
        songs.addAll(newSongs);
        titles=new ArrayList<>();
        for(int i=0;i<newSongs.size();i++)
            titles.add(newSongs.get(i).getPath());
    }

    public String getPath() {
        return path;
    }

    /**
     * oldIndex refers to the list before the move, and newIndex is applied after the item is
     * removed. For example, [A,B,C] with moveSong(0,2) becomes [B,C] and then [B,C,A].
     */
    public void moveSong(int oldIndex,int newIndex) {

       try {
           Song s=songs.get(oldIndex);
           songs.remove(oldIndex);
           songs.add(newIndex,s);

           String t=titles.get(oldIndex);
           titles.remove(oldIndex);
           titles.add(newIndex,t);
       }
       catch (Exception ex){}

    }

    public void setNameAndPath(String newName,String newPath) {
        this.name=newName;this.path=newPath;
    }

    public void addSong(Song song) {
       try {
           songs.add(song);
           titles.add(song.getPath());
       }
       catch(Exception ex){}
    }

    public boolean containsTitle(String title) {
        try {
            return titles.contains(title);
        }
        catch (Exception ex){return false;}
    }

    /**
     * Despite the name, this returns the first song's path, or null for an empty playlist.
     */
    public String getFirstSongTitle() {
        if(songs.size()>0) {
            return songs.get(0).getPath();
        }
        return null;
    }

    /**
     * Removes the song object from songs and the first matching path from titles.
     */
    public void removeSong(Song song) {
        try {
            songs.remove(song);
            titles.remove(song.getPath());
        }
        catch (Exception ex){}
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the internal list, not a copy, so changing it directly can break the pairing with
     * songs.
     */
    public ArrayList<String> getTitles() {
        return titles;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public int getSongCount() {
        return songs.size();
    }
}
