/*
 * Thread that holds a context, a cover bitmap, artist, album and path, plus its own copy of a song
 * list.
 */
package renvania.musicplayer.async;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import renvania.musicplayer.model.Song;

public class CoverSaver extends Thread {

    public Context context;
    public Bitmap bitmap;
    public String artist,album,path;
    public ArrayList<Song>songs;

    public CoverSaver(Context context, Bitmap bitmap, String artist, String album, String path, ArrayList<Song> songsList) {
       this.context=context;
       this.bitmap=bitmap;
       this.artist=artist;
       this.album=album;
       this.path=path;
        // The list is copied, so later changes to the caller's list do not reach this thread,
        // though the Song objects are shared.
        songs=new ArrayList<>();
        songs.addAll(songsList);
    }

}
