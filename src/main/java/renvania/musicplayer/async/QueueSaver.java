/*
 * Abstract Runnable that copies the library state into its own new lists at construction: current
 * songs, all songs, folders, playlists, favorites, and both queues, together with the queue type.
 * The caller can keep changing its lists while run() works on the snapshot.
 */
package renvania.musicplayer.async;

import java.util.ArrayList;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;

public abstract class QueueSaver implements Runnable {

    public ArrayList<Song> allSongs, songs;
    public ArrayList<String>folders,favorites,shuffleQueue,unShuffleQueue;
    public ArrayList<Playlist>playlists;
    public String queueType;

    public QueueSaver(ArrayList<Song> songs, ArrayList<Song> allSongs, ArrayList<String> folders, ArrayList<Playlist> mySweetPlaylists, ArrayList<String> favoriteSongs, ArrayList<String> shuffleQueue, ArrayList<String> unShuffleQueue, String queueType) {
        // Copies are shallow: the Song and Playlist objects are shared and only the lists are new.
        // A null list argument makes addAll throw, so construction fails.
        this.songs = new ArrayList<>();
        this.songs.addAll(songs);
        this.allSongs = new ArrayList<>();
        this.allSongs.addAll(allSongs);
        this.folders = new ArrayList<>();
        this.folders.addAll(folders);
        playlists = new ArrayList<>();
        playlists.addAll(mySweetPlaylists);
        favorites = new ArrayList<>();
        favorites.addAll(favoriteSongs);
        this.shuffleQueue = new ArrayList<>();
        this.shuffleQueue.addAll(shuffleQueue);
        this.unShuffleQueue = new ArrayList<>();
        this.unShuffleQueue.addAll(unShuffleQueue);
        this.queueType = queueType;
    }


}
