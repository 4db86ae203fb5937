/*
 * Carries one edit of a song's tags as plain public fields, set once by the constructor and read
 * directly by the code that writes them.
 */
package renvania.musicplayer.model;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The tags ActivityEditTags hands to TagWriteTask and MainService.updateSongTags. Track number and
 * year stay text as typed; artwork is null when no new image was picked. originalAlbum is the
 * album before the edit.
 */
public class SongTags {

    public String title,album,artist,trackNumber,year,genre,lyrics,originalAlbum;
    public Bitmap artwork;
    public Uri uri;

    /**
     * The constructor stores the references it is given, so artwork is the caller's own Bitmap
     * object.
     */
    public SongTags(String title, String album, String artist, String trackNumber, String year, String genre, String lyrics, String originalAlbum, Bitmap artwork, Uri uri) {
        this.title=title;
        this.album=album;
        this.artist=artist;
        this.trackNumber=trackNumber;
        this.year=year;
        this.genre=genre;
        this.lyrics=lyrics;
        this.originalAlbum=originalAlbum;
        this.artwork=artwork;
        this.uri=uri;
    }
}
