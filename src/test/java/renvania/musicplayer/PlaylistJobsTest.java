/*
 * Robolectric tests that drive the music app through its main, playlist, add-to-playlist, player
 * and favourites screens, starting from a temporary folder of four tagged three-second songs. Each
 * test first calls start(), which fills the host and service fields that every helper relies on,
 * then clicks views, popup menus and dialogs and checks both the visible lists and MainService's
 * own state. Between steps, host.settle, passTime and waitFor let queued work, delayed list
 * actions and wall-clock timers finish. Helpers map song paths to titles through the service so
 * that assertions read as titles. The last test reads the files under files/app that are saved at
 * a track's end and at the service's stop, then has a fresh service load them back.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.Playlist;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renvania.musicplayer.QueueJobsTest.chooseMenuItem;
import static renvania.musicplayer.QueueJobsTest.row;
import static renvania.musicplayer.QueueJobsTest.titles;

/** Playlist, favourite and saved-state jobs (M13, M5, M11, D11, D13, P4, D12, S8), from the app's start on a folder of four songs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest
{
    /**
     * A new folder for each test, deleted afterwards, so songs and saved files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Both fields are null until start() runs, so every helper below needs start() to have been
     * called first.
     */
    AppHost host;
    MainService service;

    /**
     * The assertions expect the visible songs in title order (Alpha, Beta, Delta, Gamma), not in
     * file order a, b, c, d.
     */
    ActivityMain start() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 3, "Alpha", "Ann", "Red", "Rock");
        Songs.mp3(music, "b", 3, "Beta", "Bob", "Blue", "Jazz");
        Songs.mp3(music, "c", 3, "Gamma", "Bob", "Blue", "Jazz");
        Songs.mp3(music, "d", 3, "Delta", "Dan", "Dark", "Folk");
        host = new AppHost(music);
        ActivityMain main = StartApp.startOnFolder(host);
        // The service is read only after the app has started, when the host's service controller
        // holds a created instance.
        service = host.service.get();
        return main;
    }

    /**
     * Pass null for dialogs that only confirm, such as delete; the text field is then left as it
     * is.
     */
    void answerDialog(String name)
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null)
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        // The positive button is clicked and then settle runs, so the resulting service work and
        // toast finish before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * Titles are compared exactly and case-sensitively; every match is clicked, and if nothing
     * matches, nothing happens and a later assertion fails.
     */
    static void chooseMenuTitle(String title)
    {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
    }

    List<String> songTitles(String playlist)
    {
        return pathTitles(service.getPlaylist(playlist).getTitles());
    }

    @Test
    public void playlistsAreCreatedRenamedAndDeletedFromTheMainScreen() throws Exception
    {
        ActivityMain main = start();

        // M13: an empty name and an existing one are refused
        main.createPlaylistButtonClicked(null);
        // A name of only spaces counts as empty, so no playlist is made.
        answerDialog("  ");
        assertEquals(main.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getPlaylists().size());
        main.createPlaylistButtonClicked(null);
        answerDialog("Road");
        assertEquals(main.getString(R.string.playlist_created), ShadowToast.getTextOfLatestToast());
        main.createPlaylistButtonClicked(null);
        // "road" is refused because "Road" exists, so the duplicate check ignores case.
        answerDialog("road");
        assertEquals(main.getString(R.string.playlist_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Road"), titles(main.playlistsView));

        // M11: rename, then delete
        row(main.playlistsView, 0).findViewById(R.id.menu_button).performClick();
        chooseMenuItem(R.id.rename);
        answerDialog("Trip");
        assertEquals(Arrays.asList("Trip"), titles(main.playlistsView));
        assertNull(service.getPlaylist("Road"));
        row(main.playlistsView, 0).findViewById(R.id.menu_button).performClick();
        chooseMenuItem(R.id.delete);
        // The delete confirmation has no name to type, hence null.
        answerDialog(null);
        assertEquals(main.getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getPlaylists().size());
    }

    @Test
    public void songsAndListsGoToTheChosenPlaylistOrToANewOne() throws Exception
    {
        ActivityMain main = start();
        main.createPlaylistButtonClicked(null);
        answerDialog("Zed");
        main.createPlaylistButtonClicked(null);
        answerDialog("Ace");

        // M5: a song to the playlist picked by name (the menu lists them sorted), and to a new one
        row(main.songsView, 0).findViewById(R.id.menu_button).performClick();
        chooseMenuItem(R.id.add_to_playlist);
        // Picked by title, so the test does not depend on where "Ace" sits in the sorted menu.
        chooseMenuTitle("Ace");
        assertEquals(main.getString(R.string.added_to_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha"), songTitles("Ace"));
        assertEquals(0, service.getPlaylist("Zed").getSongCount());
        row(main.songsView, 1).findViewById(R.id.menu_button).performClick();
        chooseMenuItem(R.id.add_to_playlist);
        chooseMenuItem(R.id.make_playlist);
        answerDialog("New");
        assertEquals(Arrays.asList("Beta"), songTitles("New"));

        // M5: a list of songs (as a group's menu hands it over) to a picked playlist and to a new one
        ArrayList<String> list = new ArrayList<>(Arrays.asList(service.getSongUris(service.getVisibleSongs())).subList(2, 4));
        main.showAddListToPlaylistMenu(list, main.playlistsView);
        chooseMenuTitle("Zed");
        assertEquals(pathTitles(list), songTitles("Zed"));
        main.showAddListToPlaylistMenu(list, main.playlistsView);
        chooseMenuItem(R.id.make_playlist);
        answerDialog("Pair");
        assertEquals(songTitles("Zed"), songTitles("Pair"));
        // The main screen lists playlists in name order, whatever order they were created in.
        assertEquals(Arrays.asList("Ace", "New", "Pair", "Zed"), titles(main.playlistsView));
    }

    @Test
    public void thePlaylistScreenReordersRemovesAndAddsSongs() throws Exception
    {
        ActivityMain main = start();
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(service.getSongUris(service.getVisibleSongs())));
        // The first three visible songs are Alpha, Beta and Delta, which make up the "Mix"
        // playlist.
        main.showAddListToPlaylistMenu(new ArrayList<>(paths.subList(0, 3)), main.playlistsView);
        chooseMenuItem(R.id.make_playlist);
        answerDialog("Mix");
        main.playlistClicked(row(main.playlistsView, 0));
        ActivityPlaylistSongs screen = (ActivityPlaylistSongs) host.follow(main);
        // Gives the new screen time to fill its list before rows are read.
        host.passTime(Duration.ofMillis(300));
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), titles(screen.songList));

        // D11: drag, swipe and menu remove
        screen.songList.moveItem(2, 0);
        host.settle();
        assertEquals(Arrays.asList("Delta", "Alpha", "Beta"), songTitles("Mix"));
        assertEquals(Arrays.asList("Delta", "Alpha", "Beta"), titles(screen.songList));
        // A swipe removes index 1 (Alpha); the service reflects it only after the passTime below.
        screen.songList.removeItem(1);
        host.passTime(Duration.ofMillis(300));
        assertEquals(Arrays.asList("Delta", "Beta"), songTitles("Mix"));
        // Row 0 is Delta, so the menu removal leaves only Beta.
        row(screen.songList, 0).findViewById(R.id.menu_button).performClick();
        chooseMenuItem(R.id.remove_from_playlist);
        assertEquals(screen.getString(R.string.removed_from_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Beta"), titles(screen.songList));

        // D13: songs picked in ActivityAddToPlaylist join the playlist; none picked is refused
        screen.addSongsButtonClicked(null);
        ActivityAddToPlaylist add = (ActivityAddToPlaylist) host.follow(screen);
        host.passTime(Duration.ofMillis(300));
        // With nothing picked, OK only shows a toast and the screen stays open.
        add.okClicked(null);
        assertEquals(add.getString(R.string.no_song_selected), ShadowToast.getTextOfLatestToast());
        // Gamma (row 3) is picked before Alpha (row 0), yet the playlist gains Alpha then Gamma,
        // so added songs follow list order, not click order.
        add.songClicked(row(add.songList, 3));
        add.songClicked(row(add.songList, 0));
        add.okClicked(null);
        host.settle();
        assertEquals(add.getString(R.string.added_to_playlist), ShadowToast.getTextOfLatestToast());
        // A successful OK closes the add screen, and the playlist screen shows the new songs.
        assertTrue(add.isDestroyed());
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), songTitles("Mix"));
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), titles(screen.songList));
    }

    @Test
    public void favouritesAreToggledInThePlayerAndReorderedAndRemovedOnTheirScreen() throws Exception
    {
        ActivityMain main = start();
        main.songClicked(row(main.songsView, 0));
        main.bottomClicked(null);
        ActivityPlayer player = (ActivityPlayer) host.follow(main);
        // The player learns of the current song by polling, so the test waits until it matches the
        // service.
        host.waitFor(() -> player.currentSongPath.equals(service.getCurrentUri()), Duration.ofSeconds(5));

        // P4: toggle on and off, then favour three songs
        player.addToFavoritesButtonClicked(null);
        assertEquals(player.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertTrue(service.isFavorite(service.getCurrentUri()));
        assertEquals(R.drawable.fav_on, shadowOf(player.favButton.getDrawable()).getCreatedFromResId());
        player.addToFavoritesButtonClicked(null);
        assertEquals(player.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());
        assertFalse(service.isFavorite(service.getCurrentUri()));
        assertEquals(R.drawable.fav_off, shadowOf(player.favButton.getDrawable()).getCreatedFromResId());
        // Starting from Alpha in title order, the loop favours the current song and then skips
        // ahead: Alpha, then Beta, then Delta; Gamma is never favoured.
        for (int i = 0; i < 3; i++)
        {
            player.addToFavoritesButtonClicked(null);
            player.nextButtonClicked(null);
            // the player learns the new song from its poll, a timer that runs on the wall clock
            host.waitFor(() -> player.currentSongPath.equals(service.getCurrentUri()), Duration.ofSeconds(5));
        }
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), pathTitles(service.getFavorites()));

        // D12: drag, swipe and menu remove
        player.openFavoritesButtonClicked(null);
        ActivityFavoriteSongs favourites = (ActivityFavoriteSongs) host.follow(player);
        host.passTime(Duration.ofMillis(300));
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), titles(favourites.listView));
        // Moving index 0 to 2 gives [Beta, Delta, Alpha].
        favourites.listView.moveItem(0, 2);
        host.settle();
        assertEquals(Arrays.asList("Beta", "Delta", "Alpha"), pathTitles(service.getFavorites()));
        assertEquals(Arrays.asList("Beta", "Delta", "Alpha"), titles(favourites.listView));
        // Swiping index 1 removes Delta and leaves [Beta, Alpha] once time has passed.
        favourites.listView.removeItem(1);
        host.passTime(Duration.ofMillis(300));
        assertEquals(Arrays.asList("Beta", "Alpha"), pathTitles(service.getFavorites()));
        // Row 1 is now Alpha, so the menu removal leaves Beta.
        row(favourites.listView, 1).findViewById(R.id.menu_button).performClick();
        chooseMenuItem(R.id.remove_from_favorites);
        assertEquals(Arrays.asList("Beta"), titles(favourites.listView));
    }

    /** The host's part: the intents the app started MainService with reach its onStartCommand. */
    void deliverServiceStarts(MainService to)
    {
        Intent intent;
        // Robolectric only records startService calls, so this loop drains the recorded intents
        // and hands each one to the service, with flags 0 and start id 1.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null)
            to.onStartCommand(intent, 0, 1);
    }

    List<String> lines(String file) throws Exception
    {
        // Returns null rather than failing when the file is absent, so the caller can tell a file
        // that was never written from an empty one.
        File f = new File(host.app.getFilesDir(), "app/" + file);
        return f.exists() ? Files.readAllLines(f.toPath()) : null;
    }

    List<String> playlistFiles()
    {
        String[] names = new File(host.app.getFilesDir(), "app/playlists").list();
        // File.list gives no fixed order, so the names are sorted to compare with a sorted list;
        // each playlist is one file named after it.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void theStateIsWrittenAfterATrackAndAtTheStopAndReadByTheNextStart() throws Exception
    {
        ActivityMain main = start();
        main.songClicked(row(main.songsView, 0));
        String[] songs = service.getOrderedQueue();
        // Assuming the queue is in title order, the new order is Alpha, Gamma, Beta, Delta, so the
        // track after the playing Alpha is Gamma.
        service.setOrderedQueue(new String[]{songs[0], songs[3], songs[1], songs[2]});
        service.addFavorite(songs[0]);
        service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(songs[1], songs[0])), "Old");
        service.createPlaylist("Gone");
        service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(songs[2])), "Keep");

        // S8: the end of a track saves
        File songsFile = new File(host.app.getFilesDir(), "app/songs");
        // Deleting the file first means its return proves that a new save happened.
        assertTrue(songsFile.delete());
        // Alpha lasts three seconds, so Gamma should be current within the six-second wait.
        assertTrue(host.waitFor(() -> "Gamma".equals(service.getCurrentTitle()), Duration.ofSeconds(6)));
        deliverServiceStarts(service);
        assertTrue(host.waitFor(songsFile::exists, Duration.ofSeconds(5)));
        // The songs file can appear before the others, so extra time passes before they are read.
        host.passTime(Duration.ofMillis(300));
        assertEquals(Arrays.asList("Gone", "Keep", "Old"), playlistFiles());
        assertEquals(Arrays.asList(songs[0], songs[3], songs[1], songs[2]), lines("unshuffle_queue"));
        // shuffle_queue holds the play order as it is now, and unshuffle_queue holds the order set
        // above.
        assertEquals(Arrays.asList(service.getQueueUris()), lines("shuffle_queue"));
        assertEquals(Arrays.asList(songs[0]), lines("favorites"));
        assertEquals(Arrays.asList(songs[1], songs[0]), lines("playlists/Old"));
        assertEquals(Arrays.asList(host.tree.toString()), lines("chosen_folders"));

        // S8: the stop saves, renamed and deleted playlists take their files along
        service.renamePlaylist("Old", "Trip");
        service.removePlaylist("Gone");
        service.addFavorite(songs[2]);
        // Destroying the service has to save the rename, the removal and the new favourite; a null
        // mediaPlayer shows the stop has finished.
        host.service.destroy();
        assertTrue(host.waitFor(() -> service.mediaPlayer == null, Duration.ofSeconds(5)));
        assertEquals(Arrays.asList("Keep", "Trip"), playlistFiles());
        assertEquals(Arrays.asList(songs[0], songs[2]), lines("favorites"));

        // S8: a new start reads it all back
        MainService next = Robolectric.buildService(MainService.class).create().get();
        assertTrue(host.waitFor(() -> !next.loading, Duration.ofSeconds(10)));
        assertEquals(Arrays.asList(songs[0], songs[3], songs[1], songs[2]), Arrays.asList(next.getOrderedQueue()));
        assertEquals(4, next.getQueueUris().length);
        assertEquals(Arrays.asList(songs[0], songs[2]), next.getFavorites());
        assertEquals(Arrays.asList(songs[1], songs[0]), next.getPlaylist("Trip").getTitles());
        assertEquals(Arrays.asList(songs[2]), next.getPlaylist("Keep").getTitles());
        assertEquals(2, next.getPlaylists().size());
        assertEquals(Arrays.asList(host.tree.toString()), next.getChosenFolders());
        assertEquals(4, next.getVisibleSongs().size());
        // The song that was playing at the stop, Gamma, is current again after the reload.
        assertEquals("Gamma", next.getSongByPath(next.getCurrentUri()).getTitle());
    }

    /**
     * Uses the service field, so after a stop it still resolves paths through the old instance; an
     * unknown path throws.
     */
    List<String> pathTitles(List<String> paths)
    {
        List<String> out = new ArrayList<>();
        for (String path : paths)
            out.add(service.getSongByPath(path).getTitle());
        return out;
    }
}
