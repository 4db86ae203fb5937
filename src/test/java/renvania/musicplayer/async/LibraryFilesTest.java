/*
 * Saves a small library (songs, two queues, favourites, playlists and chosen folders) with
 * LibraryWriter into a temporary folder, then reads it back with a fresh MusicLibraryLoader. The
 * tests check the round trip, dropping of unknown paths, the duration filter and the rebuilding of
 * queues. save and load use the same file paths under the temporary root, so the writer and loader
 * must agree on them. load refreshes songs before playlists, favourites and queues, which are
 * checked against the loaded songs. Two tests store "queue_type" in the "my_settings" preferences
 * first, because it changes how the loader rebuilds queues.
 */
package renvania.musicplayer.async;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;

/** The library files LibraryWriter saves, read back by MusicLibraryLoader as MainService does. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFilesTest {

    /**
     * Each test gets a fresh empty root, so no test reads files written by another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Context context;
    String dir, playlistsDir;
    /**
     * Titles mix upper and lower case, and durations are 60, 90 and 120 seconds, so the sorting
     * and filtering checks can tell the songs apart.
     */
    Song a = song("alpha", 60000, "content://t/a.mp3");
    Song b = song("Beta", 90000, "content://t/b.mp3");
    Song c = song("gamma", 120000, "content://t/c.mp3");

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dir = tmp.getRoot().getPath();
        playlistsDir = dir + "/playlists";
        // Created before saving because every playlist path points inside it.
        new File(playlistsDir).mkdir();
    }

    /**
     * Only title, duration and path vary; every other field is fixed. The path is what queues,
     * favourites and playlists refer to.
     */
    static Song song(String title, long duration, String path) {
        return new Song(title, "album", "artist", duration, path, 0, 1, "genre", 2020, "folder", "");
    }

    static List<String> paths(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song s : songs) out.add(s.getPath());
        return out;
    }

    /**
     * A playlist's file is its name under playlistsDir; its songs are copied into a mutable
     * ArrayList.
     */
    Playlist playlist(String name, Song... songs) {
        return new Playlist(name, playlistsDir + "/" + name, new ArrayList<>(Arrays.asList(songs)));
    }

    /**
     * Every list is copied into a new ArrayList, so the writer gets mutable lists instead of the
     * fixed-size ones Arrays.asList returns. The chosen folders are always the same two tree URIs.
     */
    void save(List<Song> songs, List<String> queue, List<String> orgQueue, List<String> favorites, List<Playlist> playlists) {
        LibraryWriter w = new LibraryWriter(context, dir + "/shuffle_queue", dir + "/unshuffle_queue", dir + "/favorites",
                playlistsDir, dir + "/chosen_folders", dir + "/songs", new ArrayList<>(queue), new ArrayList<>(orgQueue),
                new ArrayList<>(favorites), new ArrayList<>(playlists), new ArrayList<>(Arrays.asList("content://tree/A", "content://tree/B")),
                new ArrayList<>(songs));
        w.saveQueues2();
        w.saveFavorites2();
        w.savePlaylists2();
        w.saveChosenFolders2();
        w.saveSongsToFile2();
    }

    /**
     * durationLimit is in seconds: with 30, a 30000 ms song is kept and a 29999 ms song is
     * dropped.
     */
    MusicLibraryLoader load(int durationLimit) {
        MusicLibraryLoader l = new MusicLibraryLoader(context, dir + "/songs", dir + "/chosen_folders", durationLimit,
                playlistsDir, dir + "/favorites", dir + "/shuffle_queue", dir + "/unshuffle_queue");
        l.refreshChosenFolders2();
        l.refreshSongs2();
        l.refreshPowerPlaylists2();
        l.refreshFavoriteSongs2();
        l.refreshQueues2();
        return l;
    }

    @Test
    public void savedLibraryIsReadBack() {
        // Songs are saved out of order (c, a, b), and the two queues differ, so mixing up queue
        // and orgQueue would fail the test.
        save(Arrays.asList(c, a, b), Arrays.asList(c.getPath(), a.getPath(), b.getPath()),
                Arrays.asList(b.getPath(), c.getPath(), a.getPath()), Arrays.asList(b.getPath()),
                Arrays.asList(playlist("rock", c, a), playlist("Jazz", b)));

        MusicLibraryLoader l = load(0);

        // The loader must sort songs by title ignoring case. A case-sensitive sort would put
        // "Beta" before "alpha".
        assertEquals(Arrays.asList(a.getPath(), b.getPath(), c.getPath()), paths(l.orgSongs));
        assertEquals(Arrays.asList("alpha", "Beta", "gamma"), Arrays.asList(l.orgSongs.get(0).getTitle(), l.orgSongs.get(1).getTitle(), l.orgSongs.get(2).getTitle()));
        assertEquals(60000, l.orgSongs.get(0).getDuration());
        assertEquals(Arrays.asList("content://tree/A", "content://tree/B"), l.chosenFolders);
        assertEquals(Arrays.asList(b.getPath()), l.favoriteSongs);
        // Playlists also come back sorted by name ignoring case, so "Jazz" comes before "rock"
        // although they were saved the other way round. getTitles holds song paths.
        assertEquals("Jazz", l.powerPlaylists.get(0).getName());
        assertEquals(Arrays.asList(b.getPath()), l.powerPlaylists.get(0).getTitles());
        assertEquals("rock", l.powerPlaylists.get(1).getName());
        assertEquals(Arrays.asList(c.getPath(), a.getPath()), l.powerPlaylists.get(1).getTitles());
        assertEquals(Arrays.asList(c.getPath(), a.getPath(), b.getPath()), l.queue);
        assertEquals(Arrays.asList(b.getPath(), c.getPath(), a.getPath()), l.orgQueue);
    }

    @Test
    public void pathsMissingFromTheLibraryAreDroppedOnReading() {
        String gone = "content://t/gone.mp3";
        // The path gone is missing from the saved songs but appears in both queues, the favourites
        // and a playlist. Reading must drop it everywhere and keep the order of the remaining
        // paths.
        save(Arrays.asList(a, b), Arrays.asList(gone, b.getPath(), a.getPath()), Arrays.asList(a.getPath(), gone, b.getPath()),
                Arrays.asList(gone, a.getPath()), Arrays.asList(playlist("p", song("x", 60000, gone), b)));

        MusicLibraryLoader l = load(0);

        assertEquals(Arrays.asList(a.getPath()), l.favoriteSongs);
        assertEquals(Arrays.asList(b.getPath()), l.powerPlaylists.get(0).getTitles());
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), l.queue);
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), l.orgQueue);
    }

    @Test
    public void songsShorterThanTheLimitInWholeSecondsAreFilteredOut() {
        // The two songs sit 1 ms either side of the 30 s limit. orgSongs keeps both; only
        // filteredSongs applies the limit.
        Song shorter = song("short", 29999, "content://t/s.mp3");
        Song exact = song("exact", 30000, "content://t/e.mp3");
        save(Arrays.asList(shorter, exact), Arrays.asList(), Arrays.asList(), Arrays.asList(), Arrays.asList());

        MusicLibraryLoader l = load(30);

        assertEquals(2, l.orgSongs.size());
        assertEquals(Arrays.asList(exact.getPath()), paths(l.filteredSongs));
    }

    @Test
    public void emptyQueuesAreRebuiltFromFilteredSongs() {
        // "playlist" is stored first to show that an empty queue is rebuilt anyway and the queue
        // type is reset to "All songs".
        context.getSharedPreferences("my_settings", 0).edit().putString("queue_type", "playlist").commit();
        save(Arrays.asList(c, song("short", 1000, "content://t/s.mp3"), a), Arrays.asList(), Arrays.asList(),
                Arrays.asList(), Arrays.asList());

        MusicLibraryLoader l = load(30);

        // orgQueue holds the filtered songs in title order (a, c) without the 1-second song. queue
        // only needs to hold the same two paths, in any order.
        assertEquals(Arrays.asList(a.getPath(), c.getPath()), l.orgQueue);
        assertEquals(new HashSet<>(l.orgQueue), new HashSet<>(l.queue));
        assertEquals(2, l.queue.size());
        assertEquals("All songs", l.queueType);
    }

    @Test
    public void queueOfOtherLengthThanTheSongsIsRebuiltOnlyInAllSongsMode() {
        // A one-path queue against two songs: with no queue_type stored, orgQueue is rebuilt from
        // both songs. Once "playlist" is stored, the saved queue is kept.
        save(Arrays.asList(a, b), Arrays.asList(b.getPath()), Arrays.asList(b.getPath()), Arrays.asList(), Arrays.asList());
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), load(0).orgQueue);

        context.getSharedPreferences("my_settings", 0).edit().putString("queue_type", "playlist").commit();
        MusicLibraryLoader l = load(0);
        assertEquals(Arrays.asList(b.getPath()), l.orgQueue);
        assertEquals("playlist", l.queueType);
    }
}
