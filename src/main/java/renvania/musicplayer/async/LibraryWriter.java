/*
 * Persists the music library's queues, favourites, playlists, chosen folders and song list to
 * storage from a Thread subclass. The constructor copies each list it is given, so the save
 * methods write a fixed snapshot even if the caller later changes its own lists. Each save method
 * deletes its target first and rewrites it, with text stores as one entry per line followed by the
 * platform line separator and the song list as Java-serialized objects. Every save method catches
 * and logs its own exceptions, so a failure leaves that store missing or partly written and never
 * reaches the caller.
 */
package renvania.musicplayer.async;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;

public class LibraryWriter extends Thread
{
    ArrayList<String> queuePaths;
    ArrayList<String> queueFolders;
    ArrayList<String> favorites;
    ArrayList<Playlist> playlists;
    ArrayList<String> chosenFolders;
    ArrayList<Song> songs;

    String queueFile;
    String queueFolderFile;
    String favoritesFile;
    String playlistsDir;
    String chosenFoldersFile;
    String songsFile;

    public LibraryWriter(Context context,
                         String queueFile,
                         String queueFolderFile,
                         String favoritesFile,
                         String playlistsDir,
                         String chosenFoldersFile,
                         String songsFile,
                         ArrayList<String> queuePaths,
                         ArrayList<String> queueFolders,
                         ArrayList<String> favorites,
                         ArrayList<Playlist> playlists,
                         ArrayList<String> chosenFolders,
                         ArrayList<Song> songs)
    {
        this.queueFile = queueFile;
        this.queueFolderFile = queueFolderFile;
        this.favoritesFile = favoritesFile;
        this.playlistsDir = playlistsDir;
        this.chosenFoldersFile = chosenFoldersFile;
        this.songsFile = songsFile;

        // These are shallow copies: the lists are new, but Playlist and Song objects are still
        // shared with the caller.
        this.queuePaths = new ArrayList<>();
        this.queuePaths.addAll(queuePaths);

        this.queueFolders = new ArrayList<>();
        this.queueFolders.addAll(queueFolders);

        this.favorites = new ArrayList<>();
        this.favorites.addAll(favorites);

        this.playlists = new ArrayList<>();
        this.playlists.addAll(playlists);

        this.chosenFolders = new ArrayList<>();
        this.chosenFolders.addAll(chosenFolders);

        this.songs = new ArrayList<>();
        this.songs.addAll(songs);
    }

    /**
     * Writes chosenFolders one per line; a null entry is written as the text null.
     */
    public void saveChosenFolders2()
    {
        try {
            Log.e("XXX", "SDT -> saveChosenFolders()...");

            // Deleting first means a write failure after this point leaves the file missing rather
            // than holding the old list.
            File fileDelete = new File(chosenFoldersFile);
            fileDelete.delete();

            FileWriter fstream = new FileWriter(chosenFoldersFile);
            FileWriter out = fstream;
            String sep = System.getProperty("line.separator");

            for (int i = 0; i < chosenFolders.size(); i++) {
                out.write(chosenFolders.get(i) + "" + sep);
            }
            out.close();
        }catch (Exception e)
        {
            Log.e("XXX", "SDT -> Error saveChosenFolders()..."+e.getMessage());
        }
    }

    /**
     * Same scheme as saveChosenFolders2, applied to favorites and favoritesFile.
     */
    public void saveFavorites2()
    {
        try {
            Log.e("XXX", "SDT -> saveFavorites()...");

            File fileDelete = new File(favoritesFile);
            fileDelete.delete();

            FileWriter fstream = new FileWriter(favoritesFile);
            FileWriter out = fstream;
            String sep = System.getProperty("line.separator");

            for (int i = 0; i < favorites.size(); i++) {
                out.write(favorites.get(i) + "" + sep);
            }

            out.close();
        }catch (Exception e)
        {
            Log.e("XXX", "SDT -> Error saveFavorites()... "+e.getMessage());
        }
    }

    /**
     * Clears playlistsDir before writing, so playlists no longer in the list lose their files;
     * each remaining playlist is then written to its own getPath() with one title per line.
     */
    public void savePlaylists2()
    {
        try {
            Log.e("XXX", "SDT -> savePlaylists()...");

            File d = new File(playlistsDir);
            // listFiles returns null when playlistsDir is missing or not a directory; the loop
            // then throws, the catch logs it and no playlist is written.
            File[] listFiles = d.listFiles(); //list all files in dir

            for (File file : listFiles)
            {
                file.delete();
            }

            for (int i = 0; i < playlists.size(); i++) {
                ArrayList<String> temp = playlists.get(i).getTitles();

                FileWriter fstream = new FileWriter(playlists.get(i).getPath());
                FileWriter out = fstream;
                String sep = System.getProperty("line.separator");

                for (int j = 0; j < temp.size(); j++) {
                    out.write(temp.get(j) + "" + sep);
                }

                out.close();
            }

        }catch (Exception e)
        {
            Log.e("XXX", "SDT -> Error savePlaylists()..."+e.getMessage());
        }
    }

    /**
     * Writes queuePaths and then queueFolders to separate files; if the first file fails, the
     * exception skips the second file too.
     */
    public void saveQueues2()
    {
        try {
            Log.e("XXX", "SDT -> saveQueues()...");

            File fileDelete1 = new File(queueFile);
            fileDelete1.delete();

            FileWriter fstream1 = new FileWriter(queueFile);
            FileWriter out1 = fstream1;
            String sep1 = System.getProperty("line.separator");

            for (int i = 0; i < queuePaths.size(); i++) {
                out1.write(queuePaths.get(i) + "" + sep1);
            }
            out1.close();

            File fileDelete2 = new File(queueFolderFile);
            fileDelete2.delete();

            FileWriter fstream2 = new FileWriter(queueFolderFile);
            FileWriter out2 = fstream2;
            String sep2 = System.getProperty("line.separator");

            for (int i = 0; i < queueFolders.size(); i++) {
                out2.write(queueFolders.get(i) + "" + sep2);
            }
            out2.close();

        }catch (Exception e)
        {
            Log.e("XXX", "SDT -> Error saveQueues()..."+e.getMessage());
        }
    }

    /**
     * The format is an int count followed by that many Song objects, the same layout
     * SongScanner.loadOldSongs reads back; each Song must be Serializable or writeObject throws
     * and the file stays truncated.
     */
    public void saveSongsToFile2()
    {
        try {
            Log.e("XXX", "SDT -> saveSongsToFile()...");

            File file = new File(songsFile);
            file.delete();

            FileOutputStream fos = new FileOutputStream(songsFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeInt(songs.size());

            for (int i=0;i<songs.size();i++) {
                oos.writeObject(songs.get(i));
            }

            oos.flush();
            oos.close();

        }catch (Exception e)
        {
            Log.e("XXX", "SDT -> Error saveSongsToFile()... "+e.getMessage());
        }
    }
}
