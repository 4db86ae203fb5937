/*
 * Deletes songs through every screen that offers a delete and checks that each delete removes the
 * file from disk, drops the song from the service and shows the success toast. Each of 26 songs
 * sits alone in folder F<i>, and 17 to 19 each hold a second file t<i>, so every screen deletes
 * only its own song and cannot reach another screen's song. The test deletes 20 to 26 through row
 * menus, 1 to 16 through multi-select menus and 17 to 19 as whole lists, and checks the library
 * count between the phases (29, then 6, then 0). It ends by deleting the playlist through its
 * multi-select screen. The helpers read the music, host and main fields, which the test sets
 * before calling any of them.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deleting files, each screen through its own delete task: one song from the song menu of every list screen, X7 the
 * selection of every multi-select screen (started as its list screen starts it), D4 the whole list of a group.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDeleteJobsTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by the test before any helper runs; the helpers take paths, uris and the service from
     * them.
     */
    File music;
    AppHost host;
    ActivityMain main;

    File file(int i)
    {
        // Song i is always F<i>/s<i>.mp3 under the music folder, e.g. i = 3 gives Music/F3/s3.mp3.
        return new File(new File(music, "F" + i), "s" + i + ".mp3");
    }

    String uri(int i)
    {
        // The service looks songs up by this document uri, so every getSongByPath check uses it
        // rather than the file path.
        return host.documentUri(file(i)).toString();
    }

    String folder(int i)
    {
        // Each song is tagged with its folder's uri as its genre, so the genre screens take this
        // same string as genre_name.
        return host.documentUri(file(i).getParentFile()).toString();
    }

    /** Opens the screen with extras (item selected in tmp3/tmp4), deletes through its menu and checks song i is gone. */
    void deleteThrough(Class<? extends Activity> screen, int i, String... extras)
    {
        Intent intent = new Intent(host.app, screen);
        // Extras come as name and value pairs: k steps by 2, so the count passed must be even.
        for (int k = 0; k < extras.length; k += 2)
            intent.putExtra(extras[k], extras[k + 1]);
        Activity activity = host.start(intent);
        host.passTime(Duration.ofMillis(300));
        try
        {
            // Reflection lets this one helper call the menu handler of any of the multi-select
            // classes; the decor view is passed as the clicked view.
            activity.getClass().getMethod("menuButtonClicked", View.class).invoke(activity, activity.getWindow().getDecorView());
        } catch (Exception e)
        {
            // Wrapping the checked exception in an AssertionError fails the test when the method
            // is missing or the handler throws, without every caller having to declare the
            // exception.
            throw new AssertionError(e);
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item, as a tap on that item
        // would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete_selected));
        SongFileJobsTest.ok();
        String what = screen.getSimpleName();
        // The file and the service entry are polled for up to five seconds; the screen's class
        // name labels any failure.
        assertTrue(what, host.waitFor(() -> !file(i).exists() && main.service.getSongByPath(uri(i)) == null, Duration.ofSeconds(5)));
        assertEquals(what, main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        // A multi-select screen must close once its delete is done.
        assertTrue(what, activity.isFinishing() || activity.isDestroyed());
        host.settle();
    }

    /** Opens the list screen and deletes song i from its row's menu. */
    void deleteOne(Intent intent, String list, int i) throws Exception
    {
        Activity activity = host.start(intent);
        host.passTime(Duration.ofMillis(300));
        // the search screen searches on a timer (real time) after the query changes
        if (activity instanceof ActivitySearch)
            ((ActivitySearch) activity).searchView.setQuery(String.format("Song%02d", i), false);
        // Each screen keeps its list in a field with its own name, passed in as list;
        // setAccessible lets a non-public field be read.
        java.lang.reflect.Field field = activity.getClass().getDeclaredField(list);
        field.setAccessible(true);
        android.widget.AbsListView view = (android.widget.AbsListView) field.get(activity);
        String what = activity.getClass().getSimpleName();
        // Rows fill in later; until the adapter is set and holds the song's title, rowOf gives a
        // negative row and the wait goes on.
        assertTrue(what, host.waitFor(() -> view.getAdapter() != null && SongFileJobsTest.rowOf(view, String.format("Song%02d", i)) >= 0, Duration.ofSeconds(5)));
        SongFileJobsTest.menu(view, SongFileJobsTest.rowOf(view, String.format("Song%02d", i)), R.id.delete);
        SongFileJobsTest.ok();
        assertTrue(what, host.waitFor(() -> !file(i).exists() && main.service.getSongByPath(uri(i)) == null, Duration.ofSeconds(5)));
        assertEquals(what, main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        // A list screen stays open after a row delete, so it is closed here before the next screen
        // starts.
        activity.finish();
        host.settle();
    }

    /** Opens the list screen and deletes its whole list with its button (its layout's android:onClick). */
    void deleteWholeList(Intent intent, int i) throws Exception
    {
        Activity activity = host.start(intent);
        host.passTime(Duration.ofMillis(300));
        // The handler is looked up by name because each group screen declares its own, and it is
        // called with a null view.
        activity.getClass().getMethod("deleteWholeList", View.class).invoke(activity, (View) null);
        SongFileJobsTest.ok();
        // Only songs 17 to 19 have a second file, so each whole-list delete here must remove two
        // files.
        File second = new File(file(i).getParentFile(), "t" + i + ".mp3");
        String what = activity.getClass().getSimpleName();
        // Both files and both library entries must be gone, so a delete that stopped after the
        // first song fails the wait.
        assertTrue(what, host.waitFor(() -> !file(i).exists() && !second.exists() && main.service.getSongByPath(uri(i)) == null
                && main.service.getSongByPath(host.documentUri(second).toString()) == null, Duration.ofSeconds(5)));
        assertEquals(what, main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(what, activity.isFinishing() || activity.isDestroyed());
    }

    @Test
    public void theDeletesOfEveryScreenRemoveTheirSongs() throws Exception
    {
        music = temp.newFolder("Music");
        AppHost folders = null;
        for (int i = 1; i <= 26; i++)
        {
            // each song alone in its folder, its album named as its artist and its genre as its folder: the group
            // screens find it whichever way the library pairs album with artist and genre with folder
            File dir = new File(music, "F" + i);
            dir.mkdirs();
            // A single host is made, on the first pass; its documentUri gives each folder's uri,
            // which is written into the genre tag.
            if (folders == null)
                folders = new AppHost(music);
            Songs.mp3(dir, "s" + i, 2, String.format("Song%02d", i), "G" + i, "G" + i, folders.documentUri(dir).toString());
            if (i > 16 && i < 20)
                Songs.mp3(dir, "t" + i, 2, String.format("Song%02dt", i), "G" + i, "G" + i, folders.documentUri(dir).toString());
        }
        host = folders;
        host.registerTags();
        main = StartApp.startOnFolder(host);
        // 26 songs plus t17, t18 and t19 make 29.
        assertEquals(29, main.service.getVisibleSongs().size());
        // Songs 12 and 25 go into the playlist and 13 and 24 into favorites, to match the playlist
        // and favorite screens that delete them below.
        main.service.createPlaylist("List");
        main.service.addSongToPlaylist("List", uri(12));
        main.service.addSongToPlaylist("List", uri(25));
        main.service.addFavorite(uri(13));
        main.service.addFavorite(uri(24));

        // one song from the song menu of every list screen
        deleteOne(new Intent(host.app, ActivityAlbumSongs.class).putExtra("album_name", "G20").putExtra("artist_name", "G20"), "listView", 20);
        deleteOne(new Intent(host.app, ActivityArtistSongs.class).putExtra("artist_name", "G21"), "songListView", 21);
        deleteOne(new Intent(host.app, ActivityFolderSongs.class).putExtra("folder_path", folder(22)), "listView", 22);
        deleteOne(new Intent(host.app, ActivityGenreSongs.class).putExtra("genre_name", folder(23)), "songListView", 23);
        deleteOne(new Intent(host.app, ActivityFavoriteSongs.class), "listView", 24);
        deleteOne(new Intent(host.app, ActivityPlaylistSongs.class).putExtra("playlist_name", "List"), "songList", 25);
        deleteOne(new Intent(host.app, ActivitySearch.class), "songListView", 26);

        // tmp3 names the selected item, and album screens also pass tmp4, both G<i> here; the
        // remaining extras are what each screen needs to build its list.
        deleteThrough(ActivityMultiSelect.class, 1, "tmp3", uri(1));
        deleteThrough(ActivityMultiSelectArtists.class, 2, "tmp3", "G2");
        deleteThrough(ActivityMultiSelectFolders.class, 3, "tmp3", folder(3));
        deleteThrough(ActivityMultiSelectAlbums.class, 4, "tmp3", "G4", "tmp4", "G4");
        deleteThrough(ActivityMultiSelectGenres.class, 5, "tmp3", folder(5));
        deleteThrough(ActivityMultiSelectAlbumSongs.class, 6, "tmp3", uri(6), "album_name", "G6", "artist_name", "G6");
        deleteThrough(ActivityMultiSelectArtistSongs.class, 7, "tmp3", uri(7), "artist_name", "G7");
        deleteThrough(ActivityMultiSelectArtistAlbums.class, 8, "tmp3", "G8", "tmp4", "G8", "artist_name", "G8");
        deleteThrough(ActivityMultiSelectGenreSongs.class, 9, "tmp3", uri(9), "genre_name", folder(9));
        deleteThrough(ActivityMultiSelectGenreAlbums.class, 10, "tmp3", "G10", "tmp4", "G10", "genre_name", folder(10));
        deleteThrough(ActivityMultiSelectFolderSongs.class, 11, "tmp3", uri(11), "folder_path", folder(11));
        deleteThrough(ActivityMultiSelectPlaylistSongs.class, 12, "tmp3", uri(12), "playlist_name", "List");
        deleteThrough(ActivityMultiSelectFavoriteSongs.class, 13, "tmp3", uri(13));
        deleteThrough(ActivityMultiSelectSearchSongs.class, 14, "tmp3", uri(14), "search_query", "Song14");
        deleteThrough(ActivityMultiSelectSearchAlbums.class, 15, "tmp3", "G15", "tmp4", "G15", "search_query", "G15");
        deleteThrough(ActivityMultiSelectSearchArtists.class, 16, "tmp3", "G16", "search_query", "G16");
        // Songs 1 to 16 and 20 to 26 are gone: 29 - 23 = 6, the two songs in each of F17, F18 and
        // F19.
        assertEquals(6, main.service.getVisibleSongs().size());

        // D4: the whole list of an album, an artist and a genre
        deleteWholeList(new Intent(host.app, ActivityAlbumSongs.class).putExtra("album_name", "G17").putExtra("artist_name", "G17"), 17);
        deleteWholeList(new Intent(host.app, ActivityArtistSongs.class).putExtra("artist_name", "G18"), 18);
        deleteWholeList(new Intent(host.app, ActivityGenreSongs.class).putExtra("genre_name", folder(19)), 19);
        // Each whole-list delete removed two songs, so none remain.
        assertEquals(0, main.service.getVisibleSongs().size());

        // The playlist is deleted last, after its songs are gone; the only check is that the
        // service no longer has it.
        Intent playlists = new Intent(host.app, ActivityMultiSelectPlaylists.class).putExtra("tmp3", "List");
        Activity screen = host.start(playlists);
        host.passTime(Duration.ofMillis(300));
        screen.getClass().getMethod("menuButtonClicked", View.class).invoke(screen, screen.getWindow().getDecorView());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete_selected));
        SongFileJobsTest.ok();
        host.settle();
        assertNull(main.service.getPlaylist("List"));
    }
}
