/*
 * Checks the actions a multi-select screen runs once two rows are selected: play, shuffle, play
 * next, add to queue, and add to an existing or a new playlist. Each test builds the library with
 * start() from MultiSelectScreens and loops over SONG_SCREENS. For each screen it opens the screen
 * with openWithTwo and triggers the action through menu or a reflective call. It then compares
 * svc's queue or playlist with Screen.songs by song letters. assertBack checks the screen finished
 * and returned to the parent that openWithTwo recorded, and closeAllButMain leaves only main, so
 * the next screen starts from the same place.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import renvania.music.audio.musicplayer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Multi-select screens: play and shuffle (X2, X3), play next and add to queue (X4), add to a playlist (X5). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MultiSelectActionsJobsTest extends MultiSelectScreens
{
    @Test
    public void x2x3PlayAndShuffleTheSelectedItemsSongs() throws Exception
    {
        start();
        for (Screen s : SONG_SCREENS)
        {
            Activity screen = openWithTwo(s);
            menu(screen, R.id.play_selected);
            // letters sorts and drops duplicates, so this checks which songs are queued, not their
            // order. For MultiSelectArtists the two selected artists cover songs a, c, d and e,
            // giving "acde".
            assertEquals(s.toString(), s.songs, letters(svc.getOrderedQueue()));
            assertTrue(s + " plays " + svc.getCurrentUri(), s.songs.contains(letter(svc.getCurrentUri())) && svc.isPlaying());
            assertTrue(s.toString(), svc.isQueueSelected());
            assertBack(s, screen);
            closeAllButMain();

            // The repeat mode goes to 0 and the queue is refilled with all five songs first. The 3
            // asserted below must then come from the shuffle button, not from an earlier
            // iteration.
            svc.setRepeatMode(0);
            svc.resetQueues(paths("abcde").toArray(new String[0]));
            screen = openWithTwo(s);
            // shuffleButtonClicked is reached by name through call; the View argument is null
            // because the handler is not given a clicked view here.
            call(screen, "shuffleButtonClicked", null);
            idle();
            assertEquals(s.toString(), s.songs, letters(svc.getOrderedQueue()));
            assertTrue(s + " plays " + svc.getCurrentUri(), s.songs.contains(letter(svc.getCurrentUri())));
            assertEquals(s.toString(), 3, svc.getRepeatMode());
            assertBack(s, screen);
            closeAllButMain();
        }
    }

    @Test
    public void x4PlayNextAndAddToQueue() throws Exception
    {
        start();
        for (Screen s : SONG_SCREENS)
        {
            // other is the first of the five letters not among the selected songs. For "bd", the
            // regex "[bd]" leaves "ace", so other is "a"; for "abce" it is "d".
            String other = "abcde".replaceAll("[" + s.songs + "]", "").substring(0, 1);
            for (int item : new int[]{R.id.play_selected_next, R.id.add_selected_to_queue})
            {
                // The queue holds only other, which is playing, so both actions must leave other
                // first and the selected songs after it.
                svc.resetQueues(paths(other).toArray(new String[0]));
                svc.playSong(paths(other).get(0));
                Activity screen = openWithTwo(s);
                menu(screen, item);
                String[] after = svc.getOrderedQueue();
                assertEquals(s.toString(), other, letter(after[0]));
                assertEquals(s.toString(), s.songs, letters(Arrays.copyOfRange(after, 1, after.length)));
                assertBack(s, screen);
                closeAllButMain();
            }
            // the playing song among them keeps its place and takes none: the others follow it, before the rest
            String playing = s.songs.substring(0, 1);
            svc.resetQueues(paths(playing + other).toArray(new String[0]));
            svc.playSong(paths(playing).get(0));
            menu(openWithTwo(s), R.id.play_selected_next);
            String[] after = svc.getOrderedQueue();
            // Before the action the queue is playing+other, e.g. "ba" for "bd". All but the last
            // entry are compared as a sorted set and the last entry on its own, so "bd" then "a"
            // gives "bda" and equals s.songs + other.
            assertEquals(s.toString(), s.songs + other, letters(Arrays.copyOf(after, after.length - 1)) + letter(after[after.length - 1]));
            closeAllButMain();
        }
    }

    @Test
    public void x5AddTheSelectedSongsToAPlaylistOrANewOne() throws Exception
    {
        start();
        // One playlist named Target serves every screen; it is emptied after each check so the
        // next screen starts from no songs.
        svc.createPlaylist("Target");
        int n = 0;
        for (Screen s : SONG_SCREENS)
        {
            if (s.name.equals("MultiSelectPlaylists") || s.name.equals("MultiSelectPlaylistSongs"))
                continue; // no add-to-playlist on these two
            Activity screen = openWithTwo(s);
            menu(screen, R.id.add_selected_to_playlist);
            PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
            MenuItem target = null;
            // The chooser item is found by its title; if several match, the last one wins.
            for (int i = 0; i < chooser.getMenu().size(); i++)
                if (chooser.getMenu().getItem(i).getTitle().toString().equals("Target"))
                    target = chooser.getMenu().getItem(i);
            assertNotNull(s.toString(), target);
            // The item is handed straight to the popup's click listener, as a tap on it would be.
            shadowOf(chooser).getOnMenuItemClickListener().onMenuItemClick(target);
            idle();
            assertEquals(s.toString(), s.songs, letters(playlist("Target")));
            assertBack(s, screen);
            closeAllButMain();
            // Target is emptied so the next screen's check sees only the songs that screen added.
            svc.removeSongsFromPlaylist("Target", paths("abcde"));

            screen = openWithTwo(s);
            menu(screen, R.id.add_selected_to_playlist);
            click(ShadowPopupMenu.getLatestPopupMenu(), R.id.make_playlist);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text)).setText("New " + ++n);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(s.toString(), s.songs, letters(playlist("New " + n)));
            assertBack(s, screen);
            closeAllButMain();
        }
    }
}
