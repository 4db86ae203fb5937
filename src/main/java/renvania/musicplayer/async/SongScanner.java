/*
 * Rebuilds the serialized song list from the folders the user chose, reusing entries from the
 * previous list where it can. writeSongsToFile2 drives the whole pass: it loads the old list,
 * walks each folder tree through the Storage Access Framework collecting three index-aligned lists
 * of file URI, containing directory and directory name, then turns each URI into a Song from the
 * cache or from its embedded tags. Newly read songs are dropped when a match already sits in
 * scannedSongs, and the result overwrites songsFile as a count followed by serialized Song
 * objects. Progress is pushed to the context, which must be a MainService.
 */
package renvania.musicplayer.async;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.MainService;
import renvania.musicplayer.model.Song;

public class SongScanner extends Thread
{
    public Context context;

    /**
     * Parallel lists filled by scanDirectory: index i in each describes the same audio file.
     */
    public ArrayList<String> songPaths;
    public ArrayList<String> songFolders;
    public ArrayList<String> songParents;

    public ArrayList<String> folders;
    public String songsFile;

    /**
     * oldSongs is the cache read from songsFile; scannedSongs is the list being built and later
     * written back.
     */
    public ArrayList<Song> oldSongs;
    public ArrayList<Song> scannedSongs;

    public SongScanner(Context c, String file, ArrayList<String> folders2)
    {
        this.context = c;
        this.songsFile = file;
        this.folders = new ArrayList<>();
        this.folders.addAll(folders2);
    }

    /**
     * Linear search by exact path; returns null when nothing matches or when a lookup throws.
     */
    public Song findOldSongByPath(String p)
    {
        try {
            for (int i = 0; i < oldSongs.size(); i++) {
                if (oldSongs.get(i).getPath().equals(p)) {
                    return oldSongs.get(i);
                }
            }
        }catch (Exception ignored) {}

        return null;
    }

    /**
     * Matches t against each scanned song's title and a against its album, both ignoring case, and
     * returns the first hit; an exception, such as from a null title or album, ends the search and
     * returns null.
     */
    public Song findSongByTitleAndArtist(String t,String a)
    {
        try {
            for (int i = 0; i < scannedSongs.size(); i++) {
                if (scannedSongs.get(i).getTitle().equalsIgnoreCase(t) && scannedSongs.get(i).getAlbum().equalsIgnoreCase(a)) {
                    return scannedSongs.get(i);
                }
            }
        }catch (Exception ignored) {}

        return null;
    }

    /**
     * oldSongs is emptied before the file is opened, so a missing or unreadable file leaves an
     * empty cache and every file gets its tags re-read. A Song that fails to deserialize is logged
     * and skipped while the loop still runs the stored count of times.
     */
    public void loadOldSongs()
    {
        try {
            Log.e("XXX", "SMT -> readOldSongs()...");

            oldSongs = new ArrayList<>();

            FileInputStream fis = new FileInputStream(songsFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            int lengthFile = ois.readInt();

            Log.e("XXX", "SMT -> readOldSongs()... Read SongsCount Int From File : "+lengthFile);

            for (int i=0;i<lengthFile;i++)
            {
                try {
                    Song temp = (Song) ois.readObject();

                    oldSongs.add(temp);
                }catch (Exception e)
                {
                    Log.e("XXX", "SMT -> readOldSongs()...Error Adding Song : "+e.getMessage());
                }
            }

            ois.close();

            Log.e("XXX", "SMT -> readOldSongs()... orgSongs Size : "+oldSongs.size());

        }catch (Exception e)
        {
            Log.e("XXX", "SMT -> Error readOldSongs()... "
                    +e.getMessage());
        }
    }

    /**
     * Depth-first walk of a document tree URI: subdirectories recurse, and each audio file adds
     * its URI to aa, the directory URI to ff and the directory's display name to pp, keeping the
     * three lists aligned. An exception stops only the directory where it occurs, since every
     * recursive call catches its own.
     */
    public void scanDirectory(Context context, String directory, ArrayList<String> aa, ArrayList<String> ff, ArrayList<String> pp)
    {
        try {
            Log.e("XXX", "SMT -> searchForAudioFiles() -> Directory... "+directory);
            androidx.documentfile.provider.DocumentFile f = androidx.documentfile.provider.DocumentFile.fromTreeUri(this.context, Uri.parse(directory));
            androidx.documentfile.provider.DocumentFile[] files = f.listFiles();

            Log.e("XXX", "SMT -> searchForAudioFiles() -> Files Size... "+files.length);

            for (int i=0;i<files.length;i++)
            {
                Log.e("XXX", "SMT -> searchForAudioFiles() -> for loop... value of i : "+i);

                if (files[i].isDirectory()){

                    Log.e("XXX", "SMT -> searchForAudioFiles() -> isDirectory true for "+files[i].getName());

                    scanDirectory(context,files[i].getUri().toString(),aa,ff,pp);
                }
                else
                {
                    // The extension check runs on the lowercased URI string, since isAudioFile
                    // compares lowercase suffixes.
                    if (isAudioFile(files[i].getUri().toString().toLowerCase())) {

                        aa.add(files[i].getUri().toString());
                        ff.add(directory);
                        pp.add(f.getName());


                        Log.e("XXX", "SMT -> searchForAudioFiles() -> Added Song... "+files[i].getUri().toString());

                    }
                }

                ((MainService) this.context).setLastStatus(""+files[i].getUri().toString());
            }
        }catch (Exception e)
        {
            Log.e("XXX", "SMT -> searchForAudioFiles() -> Error... "+e.getMessage());
        }
    }

    public void writeSongsToFile2()
    {
        try{
            // Loaded first so findOldSongByPath can answer during the loop below.
            loadOldSongs();

            Log.e("XXX", "SMT -> writeSongsToFile() -> Scanning started...");
            songPaths = new ArrayList<>();
            songFolders = new ArrayList<>();
            songParents = new ArrayList<>();

            for (int j=0;j< folders.size();j++)
            {
                scanDirectory(context,folders.get(j),songPaths,songFolders,songParents);
            }
            Log.e("XXX", "SMT -> writeSongsToFile() -> Scanning complete... Found Songs Size... "+songPaths.size());

            scannedSongs = new ArrayList<>();

            // Progress after each file reads the reading_tags text plus i and the total, with
            // zero-based i, so 10 files end at 9/10.
            for (int i=0;i< songPaths.size();i++)
            {
                Log.e("XXX", "SMT -> writeSongsToFile() -> Media fetching loop... "+i);


                // A cached Song with the same path is reused without opening the file, unless
                // scannedSongs already holds one with its title and album; then the file is read
                // again and the new result goes through its own duplicate check.
                Song tempSong = findOldSongByPath(songPaths.get(i));

                if (tempSong != null) {
                    if (findSongByTitleAndArtist(tempSong.getTitle(), tempSong.getAlbum()) == null) {
                        scannedSongs.add(tempSong);

                        Log.e("XXX", "SMT -> writeSongsToFile() -> Found old song, continuing... " + i);

                        continue;
                    }
                }

                try {
                    MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                    metaRetriver.setDataSource(context, Uri.parse(songPaths.get(i)));

                    androidx.documentfile.provider.DocumentFile f = androidx.documentfile.provider.DocumentFile.fromSingleUri(context,Uri.parse(songPaths.get(i)));

                    String path = songPaths.get(i);
                    String name = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String artist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

                    // These stay 0 when a tag is missing or not numeric, because parseLong and
                    // parseInt throw on null or bad text and each parse has its own catch.
                    long duration = 0;
                    int number = 0;
                    int year = 0;
                    long date = 0;

                    try {
                        duration = Long.parseLong(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    }catch (Exception ignored){}
                    try {
                        number = Integer.parseInt(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
                    }catch (Exception ignored){}
                    try {
                        year = Integer.parseInt(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                    }catch (Exception ignored){}

                    // An untitled file falls back to its document name; empty artist, album and
                    // genre become the localized unknown string.
                    if (name == null || name.isEmpty()) {
                        name = f.getName();
                    }
                    if (artist == null || artist.isEmpty()) {
                        artist = context.getString(R.string.unknown);
                    }
                    if (album == null || album.isEmpty()) {
                        album = context.getString(R.string.unknown);
                    }
                    if (genre == null || genre.isEmpty()) {
                        genre = context.getString(R.string.unknown);
                    }

                    try {
                        // lastModified is in milliseconds since the epoch and stays 0 if the
                        // provider cannot supply it.
                        date = f.lastModified();
                    }catch (Exception ignored){}

                    // name is trimmed first, so a null name, possible when the document has no
                    // name, throws and leaves all four fields untrimmed.
                    try {
                        name = name.trim();
                        artist = artist.trim();
                        album = album.trim();
                        genre = genre.trim();
                    }catch (Exception ignored){}

                    Log.e("XXX", "SMT -> writeSongsToFile() -> Media fetching loop... title : "+name+" artist : "+artist+" duration : "+duration);
                    // songFolders and songParents are read at i, relying on scanDirectory having
                    // added one entry to each list per file.
                    Song temp = new Song(name,
                            artist,
                            album,
                            duration,
                            path,
                            date,
                            number,
                            genre,
                            year,
                            songFolders.get(i),
                            songParents.get(i));

                    // Only a song with no earlier match in scannedSongs is kept, so the first file
                    // seen wins among duplicates.
                    if (findSongByTitleAndArtist(name,artist) == null)
                    {
                        scannedSongs.add(temp);
                    }

                }catch (Exception e)
                {
                    Log.e("XXX", "SMT -> writeSongsToFile() -> Error Media fetching loop... "+e.getMessage());

                    // Fall back to the file name with unknown tags
                    try {
                        // When the tags cannot be read at all, the song is still listed with its
                        // document name, unknown text fields and zero numbers; if even this fails
                        // the file is left out.
                        androidx.documentfile.provider.DocumentFile f = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, Uri.parse(songPaths.get(i)));

                        Song temp = new Song(f.getName(),context.getString(R.string.unknown), context.getString(R.string.unknown),0,songPaths.get(i),0,0,context.getString(R.string.unknown),0,songFolders.get(i),songParents.get(i));

                        if (findSongByTitleAndArtist(f.getName(),context.getString(R.string.unknown)) == null)
                        {
                            scannedSongs.add(temp);
                        }

                    }catch (Exception ignored)
                    {
                    }
                }

                ((MainService) context).setLastStatus(""+context.getString(R.string.reading_tags)+i+"/"+songPaths.size());
            }

            // Written as an int count then each Song, the layout loadOldSongs reads back. Reached
            // only when the loop finishes; a context that is not a MainService fails its cast in
            // the loop whenever a file was found, leaving the old file untouched.
            File fileDelete = new File(songsFile);
            fileDelete.delete();

            FileOutputStream fos = new FileOutputStream(songsFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeInt(scannedSongs.size());

            for (int i=0;i<scannedSongs.size();i++) {

                oos.writeObject(scannedSongs.get(i));
            }

            oos.flush();
            oos.close();

            Log.e("XXX", "SMT -> writeSongsToFile() -> Writing songs objects to file... success ");

        }catch (Exception e)
        {
            Log.e("XXX", "SMT -> writeSongsToFile() -> Error Writing songs objects to file..."+e.getMessage());
        }
    }

    /**
     * Compares suffixes case-sensitively, so callers pass a lowercased name; a null name throws
     * inside the try and yields false.
     */
    public boolean isAudioFile(String name)
    {
        try {
            if (name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".aac") || name.endsWith(".flac") || name.endsWith(".ogg") || name.endsWith(".wav") || name.endsWith(".amr") || name.endsWith(".wma") || name.endsWith(".mp1") || name.endsWith(".mp2") || name.endsWith(".ac3") || name.endsWith(".dts") || name.endsWith(".caf") || name.endsWith(".spx") || name.endsWith(".mpc") || name.endsWith(".wv") || name.endsWith(".tta") || name.endsWith(".ape") || name.endsWith(".ra") || name.endsWith(".au") || name.endsWith(".oga")
                    || name.endsWith(".gsm") || name.endsWith(".opus") || name.endsWith(".aiff") || name.endsWith(".m4r") || name.endsWith(".adts") || name.endsWith(".aifc")  || name.endsWith(".aif")  || name.endsWith(".m4b") || name.endsWith(".mka"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }catch (Exception ignored)
        {
        }

        return false;
    }
}
