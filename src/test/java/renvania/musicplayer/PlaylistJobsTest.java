package renvania.musicplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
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

/** Playlist and favourite jobs (M13, M5, M11, D11, D13, P4, D12), from the app's start on a folder of four songs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    AppHost host;
    MainService service;

    ActivityMain start() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 3, "Alpha", "Ann", "Red", "Rock");
        Songs.mp3(music, "b", 3, "Beta", "Bob", "Blue", "Jazz");
        Songs.mp3(music, "c", 3, "Gamma", "Bob", "Blue", "Jazz");
        Songs.mp3(music, "d", 3, "Delta", "Dan", "Dark", "Folk");
        host = new AppHost(music);
        ActivityMain main = StartApp.startOnFolder(host);
        service = host.service.get();
        return main;
    }

    void answerDialog(String name)
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null)
            ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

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
        answerDialog("  ");
        assertEquals(main.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getPlaylists().size());
        main.createPlaylistButtonClicked(null);
        answerDialog("Road");
        assertEquals(main.getString(R.string.playlist_created), ShadowToast.getTextOfLatestToast());
        main.createPlaylistButtonClicked(null);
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
        assertEquals(Arrays.asList("Ace", "New", "Pair", "Zed"), titles(main.playlistsView));
    }

    List<String> pathTitles(List<String> paths)
    {
        List<String> out = new ArrayList<>();
        for (String path : paths)
            out.add(service.getSongByPath(path).getTitle());
        return out;
    }
}
