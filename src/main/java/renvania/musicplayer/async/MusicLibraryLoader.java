/*
 * Loads the saved music library into public fields, on a Thread subclass. Songs come from a
 * serialized file; chosen folders, favorites, playlists and the two play queues come from text
 * files with one entry per line. Call order matters: refreshSongs2 must run first, because
 * findSongByPath searches orgSongs and it also builds filteredSongs, which refreshQueues2 and
 * fillEmptyQueues2 read. Each method catches its own exceptions (most log them), so a failure
 * leaves that field empty or partly filled instead of propagating.
 */
package renvania.musicplayer.async;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;
import java.util.Scanner;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;

public class MusicLibraryLoader extends Thread {

    /**
     * orgSongs is the full title-sorted library; filteredSongs is the subset that meets
     * durationLimit.
     */
    public ArrayList<Song> filteredSongs, orgSongs;
    public ArrayList<String> chosenFolders, favoriteSongs;
    public ArrayList<Playlist> powerPlaylists;
    /**
     * playlistsPath names a directory; the other paths name single files.
     */
    public String folderPath, songsPath, playlistsPath, favoritesPath, queuePath, orgQueuePath;
    public String queueType = "";
    /**
     * queue is the play order, shuffled whenever it is rebuilt; orgQueue keeps the same paths
     * unshuffled.
     */
    public ArrayList<String> queue, orgQueue;
    public Context context;
    /**
     * Minimum song length in seconds; see filterSongs2.
     */
    public int durationLimit;

    public MusicLibraryLoader(Context context, String songsPath, String folderPath, int durationLimit, String playlistsPath, String favoritesPath, String queuePath, String orgQueuePath) {
        this.context = context;
        this.songsPath = songsPath;
        this.folderPath = folderPath;
        this.durationLimit = durationLimit;
        this.playlistsPath = playlistsPath;
        this.favoritesPath = favoritesPath;
        this.queuePath = queuePath;
        this.orgQueuePath = orgQueuePath;
        // Reads the queue type from the "my_settings" preferences in mode 0 (private), defaulting
        // to the all-songs string; if this throws, queueType keeps its initial value.
        try {
            queueType = context.getSharedPreferences("my_settings", 0).getString("queue_type", this.context.getString(R.string.all_songs));
        } catch (Exception ex) {}
    }

    /**
     * Linear scan by exact path that returns the first match. It returns null when nothing matches
     * or when orgSongs is not loaded yet, because the exception is swallowed.
     */
    public Song findSongByPath(String path) {
        try {
            for (int i = 0; i < orgSongs.size(); i++)
                if (orgSongs.get(i).getPath().equals(path))
                    return orgSongs.get(i);
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Rebuilds both queues from filteredSongs. For example, filtered songs A, B, C give orgQueue
     * [A,B,C] and a shuffled copy such as [C,A,B], and queueType is reset to all songs.
     */
    public void fillEmptyQueues2() {
        try {
            Log.e("XXX", "LMT -> fillEmptyQueues()...");
            orgQueue = new ArrayList<>();
            for (int i = 0; i < filteredSongs.size(); i++)
                orgQueue.add(filteredSongs.get(i).getPath());
            queue = new ArrayList<>();
            queue.addAll(orgQueue);
            shuffleQueueItems();
            queueType = context.getString(R.string.all_songs);
            Log.e("XXX", "LMT -> fillEmptyQueues()... uShuffleQueue Size : " + orgQueue.size());
        } catch (Exception ex) {
            Log.e("XXX", "LMT -> Error fillEmptyQueues()... " + ex.getMessage());
        }
    }

    /**
     * Keeps songs whose duration divided by 1000 (integer division) is at least durationLimit.
     * With a limit of 30, 29999 gives 29 and is dropped, while 30000 gives 30 and is kept. If
     * orgSongs is null, the result is empty.
     */
    public void filterSongs2() {
        Log.e("XXX", "LMT -> filterSongs()...");
        filteredSongs = new ArrayList<>();
        try {
            for (int i = 0; i < orgSongs.size(); i++) {
                if ((orgSongs.get(i).getDuration() / 1000) >= durationLimit)
                    filteredSongs.add(orgSongs.get(i));
            }
            Log.e("XXX", "LMT -> filterSongs()... Songs Size after filter : " + filteredSongs.size());
        } catch (Exception ex) {
            Log.e("XXX", "LMT -> Error filterSongs()..." + ex.getMessage());
        }
    }

    /**
     * Each line becomes one folder entry, blank lines included; a missing file is created empty.
     */
    public void refreshChosenFolders2() {
        try {
            Log.e("XXX", "LMT -> refreshChosenFolders()...");
            chosenFolders = new ArrayList<>();
            File file = new File(folderPath);
            if (file.exists()) {
                Scanner scanner = new Scanner(file);
                while (scanner.hasNextLine())
                    chosenFolders.add(scanner.nextLine());
                scanner.close();
            } else
                file.createNewFile();
            Log.e("XXX", "LMT -> refreshChosenFolders()...Folders Size : " + chosenFolders.size());
        } catch (Exception ex) {
            Log.e("XXX", "LMT -> Error refreshChosenFolders()... " + ex.getMessage());
        }
    }

    /**
     * Keeps only paths that resolve to a loaded song, so this must follow refreshSongs2 or every
     * favorite is dropped.
     */
    public void refreshFavoriteSongs2() {
        try {
            Log.e("XXX", "LMT -> refreshFavoriteSongs()...");
            favoriteSongs = new ArrayList<>();
            File file = new File(favoritesPath);
            if (file.exists()) {
                Scanner scanner = new Scanner(file);
                while (scanner.hasNextLine()) {
                    String title = scanner.nextLine();
                    if (findSongByPath(title) != null)
                        favoriteSongs.add(title);
                }
                scanner.close();
            } else file.createNewFile();
            Log.e("XXX", "LMT -> refreshFavoriteSongs()... FavSongs Size : " + favoriteSongs.size());
        } catch (Exception ex) {
            Log.e("XXX", "LMT -> Error refreshFavoriteSongs()... " + ex.getMessage());
        }
    }

    /**
     * Each file in the directory becomes a Playlist named after the file, holding the songs its
     * lines resolve to; unknown paths are skipped. If the directory cannot be listed, listFiles
     * returns null and the caught exception leaves powerPlaylists empty.
     */
    public void refreshPowerPlaylists2() {
        try {
            Log.e("XXX", "LMT -> refreshPowerPlaylists()...");
            powerPlaylists = new ArrayList<>();
            File folder = new File(playlistsPath);
            File[] files = folder.listFiles();
            for (int i = 0; i < files.length; i++) {
                ArrayList<String> titles = new ArrayList<>();
                ArrayList<Song> candidateSongs = new ArrayList<>();
                Scanner scanner = new Scanner(files[i]);
                while (scanner.hasNextLine())
                    titles.add(scanner.nextLine());
                scanner.close();
                for (int j = 0; j < titles.size(); j++) {
                    Song song = findSongByPath(titles.get(j));
                    if (song != null)
                        candidateSongs.add(song);
                }
                powerPlaylists.add(new Playlist(files[i].getName(), files[i].getAbsolutePath(), candidateSongs));
            }
            Log.e("XXX", "LMT -> refreshPowerPlaylists()... Playlists Size : " + powerPlaylists.size());
            // Compares upper-cased names so case is ignored, e.g. "rock" sorts before "Summer".
            powerPlaylists.sort(new Comparator<Playlist>() {
                @Override
                public int compare(Playlist playlist, Playlist t1) {
                    return playlist.getName().toUpperCase().compareTo(t1.getName().toUpperCase());
                }
            });
        } catch (Exception ex) {
            Log.e("XXX", "LMT -> Error refreshPowerPlaylists()... " + ex.getMessage());
        }
    }

    /**
     * Keeps only paths found in orgSongs, not filteredSongs, so queued songs may be shorter than
     * durationLimit.
     */
    public void refreshQueues2() {
        try {
            Log.e("XXX", "LMT -> refreshQueues()...");
            queue = new ArrayList<>();
            File file = new File(queuePath);
            if (file.exists() && file.isFile()) {
                Scanner scanner = new Scanner(file);
                while (scanner.hasNextLine()) {
                    String path = scanner.nextLine();
                    if (findSongByPath(path) != null)
                        queue.add(path);
                }
                scanner.close();
            } else file.createNewFile();
            Log.e("XXX", "LMT -> refreshQueues()... shuffleQueue Size : " + queue.size());
            orgQueue = new ArrayList<>();
            File file2 = new File(orgQueuePath);
            if (file2.exists() && file2.isFile()) {
                Scanner scanner = new Scanner(file2);
                while (scanner.hasNextLine()) {
                    String path = scanner.nextLine();
                    if (findSongByPath(path) != null)
                        orgQueue.add(path);
                }
                scanner.close();
            } else file2.createNewFile();
            Log.e("XXX", "LMT -> refreshQueues()... unShuffleQueue Size : " + orgQueue.size());
            // Rebuilds when orgQueue is empty, or when the type is all songs and the counts
            // differ, e.g. 120 filtered songs against 118 saved paths.
            if (orgQueue.size() == 0 || (orgQueue.size() != filteredSongs.size() && queueType.equals(context.getString(R.string.all_songs)))) fillEmptyQueues2();
            removeDuplicateQueueItems();
        } catch (Exception ex) {
            Log.e("XXX", "LMT -> Error refreshQueues()... " + ex.getMessage());
        }
    }

    /**
     * orgSongs is created before the file is opened, so a missing file leaves it empty rather than
     * null.
     */
    public void refreshSongs2() {
        try {
            Log.e("XXX", "LMT -> refreshSongs()...");
            orgSongs = new ArrayList<>();
            FileInputStream fis = new FileInputStream(songsPath);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Layout is an int count followed by that many serialized Song objects; a song that
            // fails to read is logged and skipped.
            int songsTotal = ois.readInt();
            Log.e("XXX", "LMT -> refreshSongs()... Read SongsCount Int From File : " + songsTotal);
            for (int i = 0; i < songsTotal; i++) {
                Song song = null;
                try {
                    song = (Song) ois.readObject();
                    orgSongs.add(song);
                } catch (Exception ex) {
                    Log.e("XXX", "LMT -> refreshSongs()...Error Adding Song : " + ex.getMessage());
                }
            }
            ois.close();
            Log.e("XXX", "LMT -> refreshSongs()... orgSongs Size : " + orgSongs.size());
        } catch (Exception ex) {
            Log.e("XXX", "LMT -> Error refreshSongs()... " + ex.getMessage());
        }
        // Sorting has its own try, so a failure there still lets filterSongs2 run.
        try {
            orgSongs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song song, Song t1) {
                    return song.getTitle().toUpperCase().compareTo(t1.getTitle().toUpperCase());
                }
            });
        } catch (Exception ex) {}
        filterSongs2();
    }

    /**
     * Keeps the first occurrence of each path in order, e.g. [a,b,a,c] becomes [a,b,c]. Each list
     * is refilled in place, so references held elsewhere see the result.
     */
    public void removeDuplicateQueueItems() {
        try {
            Log.e("XXX", "LMT -> removeDuplicateItemsFromQueues()...");
            ArrayList<String>temp=new ArrayList<>();
            for (int i = 0; i < orgQueue.size(); i++)
                if (!temp.contains(orgQueue.get(i))) {
                    temp.add(orgQueue.get(i));
                }
            orgQueue.clear();
            orgQueue.addAll(temp);
            Log.e("XXX", "LMT -> removeDuplicateItemsFromQueues()... uShuffleQueueSize : " + orgQueue.size());
            ArrayList<String>temp2=new ArrayList<>();
            for (int i = 0; i < queue.size(); i++)
                if (!temp2.contains(queue.get(i)))
                    temp2.add(queue.get(i));
            queue.clear();
            queue.addAll(temp2);
            Log.e("XXX", "LMT -> removeDuplicateItemsFromQueues()... shuffleQueueSize : " + queue.size());
        } catch (Exception ex) {
            Log.e("XXX", "LMT -> Error removeDuplicateItemsFromQueues()... " + ex.getMessage());
        }
    }

    /**
     * Fisher–Yates shuffle of queue only: from the last index down, each item swaps with a random
     * index in 0..i. For three items, i=2 picks from 0..2 and i=1 picks from 0..1, and lists of
     * zero or one item stay unchanged.
     */
    public void shuffleQueueItems() {
        try {
            Random rn = new Random();
            int n = queue.size();
            for (int i = n - 1; i > 0; i--) {
                int j = rn.nextInt(i + 1);
                String temp = queue.get(j);
                queue.set(j, queue.get(i));
                queue.set(i, temp);
            }
        } catch (Exception ex) {
        }
    }

}
