/*
 * Checks how multi-select screens select rows, share songs, remove items and return the parent at
 * its scroll position, using the fixture library and helpers of MultiSelectScreens. The selection
 * and return tests cover both SONG_SCREENS and QUEUE_SCREENS; for queue screens the queue is
 * refilled first so their parent lists have rows. The share and removal tests work from screens
 * opened with two rows selected. Every iteration ends with closeAllButMain so the next screen is
 * reached from main again.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.Playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Multi-select screens: selection (X1), share (X6), return at the scroll position (X8) and the screens' own removals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MultiSelectJobsTest extends MultiSelectScreens
{
    @Test
    public void x1TappingRowsTogglesTheirSelectionWithTheCountInTheHeaderAndAnEmptySelectionGoesBack() throws Exception
    {
        start();
        // The list is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and addAll would fail on it.
        List<Screen> all = new ArrayList<>(Arrays.asList(SONG_SCREENS));
        all.addAll(Arrays.asList(QUEUE_SCREENS));
        for (Screen s : all)
        {
            // Queue parents list svc's queue, so it is refilled with a to e to give at least two
            // rows to press and tap.
            if (s.via.startsWith("queue"))
                svc.resetQueues(paths("abcde").toArray(new String[0]));
            Activity parent = openParent(s);
            // The parent's first visible row text is taken before the long press so it can be
            // compared with the new screen's first row.
            String pressed = texts(list(parent, s.list).getChildAt(0));
            Activity screen = longPress(parent, s);
            // With a null name, list returns the first non-null AbsListView field of the screen.
            AbsListView list = list(screen, null);
            assertEquals(s + " lists what its parent lists", pressed, texts(list.getChildAt(0)));
            assertEquals(s.toString(), "1 selected", header(screen));
            assertTrue(s + " pressed row highlighted", highlighted(list.getChildAt(0)));
            assertTrue(s.toString(), !highlighted(list.getChildAt(1)));
            list.getChildAt(1).performClick();
            idle();
            assertEquals(s.toString(), "2 selected", header(screen));
            assertTrue(s.toString(), highlighted(list.getChildAt(1)));
            list.getChildAt(1).performClick();
            idle();
            assertEquals(s.toString(), "1 selected", header(screen));
            assertTrue(s.toString(), !highlighted(list.getChildAt(1)));
            // Tapping the one remaining selected row empties the selection, which must finish the
            // screen and lead back to an activity of the parent's class.
            list.getChildAt(0).performClick();
            idle();
            assertTrue(s + " leaves when nothing is selected", screen.isFinishing());
            assertEquals(s.toString(), parent.getClass(), back(screen).getClass());
            closeAllButMain();
        }
    }

    @Test
    public void x6ShareTheSelectedSongs() throws Exception
    {
        start();
        for (Screen s : SONG_SCREENS)
        {
            Activity screen = openWithTwo(s);
            menu(screen, R.id.share_selected);
            assertBack(s, screen);
            // chooser is filled by back(), which assertBack has just called, so this check must
            // come after assertBack.
            assertNotNull(s + " shares", chooser);
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(s.toString(), Intent.ACTION_SEND_MULTIPLE, send.getAction());
            List<String> uris = new ArrayList<>();
            // Each shared stream URI ends in the song's file name, so letters reads the letter
            // just before ".mp3".
            for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM))
                uris.add(uri.toString());
            assertEquals(s.toString(), s.songs, letters(uris));
            closeAllButMain();
        }
    }

    @Test
    public void removeSelectedPlaylistsAndSongsFromAPlaylistAndFromTheFavourites() throws Exception
    {
        start();
        // SONG_SCREENS[0] lists playlists; its first two rows are PL and PL2. Confirming the
        // delete leaves only the six empty "Zed list" playlists.
        Activity screen = openWithTwo(SONG_SCREENS[0]);
        menu(screen, R.id.delete_selected);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        for (Playlist playlist : svc.getPlaylists())
            assertTrue(playlist.getName().startsWith("Zed list"));
        assertEquals(6, svc.getPlaylists().size());
        assertBack(SONG_SCREENS[0], screen);
        closeAllButMain();

        // PL is made again with a, b and c so the playlist-songs screen (index 12) has rows a and
        // b to remove, leaving c.
        svc.createPlaylistWithSongs(paths("abc"), "PL");
        idle();
        screen = openWithTwo(SONG_SCREENS[12]);
        menu(screen, R.id.remove_selected_from_playlist);
        assertEquals("c", letters(playlist("PL")));
        assertBack(SONG_SCREENS[12], screen);
        closeAllButMain();

        // Index 13 is the favourites screen; start made a, b and c favourites, so removing the
        // first two rows leaves c.
        screen = openWithTwo(SONG_SCREENS[13]);
        menu(screen, R.id.remove_selected_from_favorites);
        assertEquals("c", letters(svc.getFavorites()));
        assertBack(SONG_SCREENS[13], screen);
    }

    @Test
    public void x8BackReturnsToTheParentAtItsScrollPosition() throws Exception
    {
        start();
        List<Screen> all = new ArrayList<>(Arrays.asList(SONG_SCREENS));
        all.addAll(Arrays.asList(QUEUE_SCREENS));
        for (Screen s : all)
        {
            if (s.via.startsWith("queue"))
                svc.resetQueues(paths("abcde").toArray(new String[0]));
            Activity parent = openParent(s);
            AbsListView list = list(parent, s.list);
            // Lists are scrolled to row 2 with its top 30 pixels above the list edge; grids are
            // moved by selection only, and below only their first position is compared.
            if (list instanceof android.widget.GridView)
                list.setSelection(2);
            else
                list.setSelectionFromTop(2, -30);
            idle();
            // The first visible position and its pixel top are recorded after layout, to compare
            // once the parent is shown again.
            int first = list.getFirstVisiblePosition();
            int top = list.getChildAt(0).getTop();
            Activity screen = longPress(parent, s);
            call(screen, "backButtonClicked", null);
            idle();
            assertTrue(s + " closes", screen.isFinishing());
            // The parent must be the same instance, brought to the front rather than created
            // again; only then can its list keep its scroll state.
            assertTrue(s.toString(), parent == back(screen));
            // A second idle lets the resumed parent lay out before its positions are read.
            idle();
            assertEquals(s + " position", first, list.getFirstVisiblePosition());
            if (!(list instanceof android.widget.GridView))
                assertEquals(s + " top", top, list.getChildAt(0).getTop());
            closeAllButMain();
        }
    }
}
