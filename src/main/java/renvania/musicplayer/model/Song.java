/*
 * Serializable record of one track's metadata. MusicLibraryLoader reads these objects back from a
 * file with ObjectInputStream. No serialVersionUID is declared, so the runtime derives one from
 * the class structure, and changing fields or members can make files written earlier unreadable.
 * The path acts as the identity key for lookups, queues, favorites and playlists.
 */
package renvania.musicplayer.model;

import java.io.Serializable;

public class Song implements Serializable {

    String title,album,artist,path,genre,folder,cover;
    /**
     * The loader divides duration by 1000 and compares the result with a limit in seconds.
     */
    long duration,dateAdded;
    int year,trackNumber;

    /**
     * The argument order differs from the field order: duration comes fourth, between artist and
     * path, and year comes after genre.
     */
    public Song(String title, String album, String artist, long duration, String path, long dateAdded, int trackNumber, String genre, int year, String folder, String cover) {
    this.title=title;this.album=album;
    this.artist=artist;this.duration=duration;
    this.path=path; this.dateAdded=dateAdded;
    this.trackNumber=trackNumber;this.genre=genre;
    this.year=year;this.folder=folder;this.cover=cover;
    }

    public String getArtist() {
        return artist;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenre() {
        return genre;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public String getFolder() {
        return folder;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public int getYear() {
        return year;
    }

}
