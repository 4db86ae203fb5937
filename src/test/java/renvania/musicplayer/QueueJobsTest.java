/*
 * Runs the playing-queue screens end to end under Robolectric. Each test builds a four-song
 * folder, starts the app on it through AppHost, and drives activities by calling their click
 * handlers directly. It then checks both the service's queue and what the lists show. The helpers
 * rebuild rows from adapters, fire popup items and answer dialogs without real touches. Every step
 * that starts another screen is followed by host.follow and a short passTime so the new activity
 * can load. The service handle is set once in start() and used by the helpers, so start() must run
 * first.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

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

import com.mobeta.android.dslv.DragSortListView;

import renvania.music.audio.musicplayer.R;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing queue jobs (Q1–Q7), from the app's start on a folder of four songs. */
@RunWith(RobolectricTestRunner.class)
public class QueueJobsTest
{
    /**
     * Gives each test its own empty directory, so the scanned library holds exactly the four songs
     * made in start().
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    AppHost host;
    MainService service;

    /**
     * Delta is placed in the sub folder, so the folder group "sub" holds only Delta in the group
     * test. The songs tab then lists Alpha, Beta, Delta, Gamma, the order every expected list
     * below starts from.
     */
    ActivityMain start() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 3, "Alpha", "Ann", "Red", "Rock");
        Songs.mp3(music, "b", 3, "Beta", "Bob", "Blue", "Jazz");
        Songs.mp3(music, "c", 3, "Gamma", "Bob", "Blue", "Jazz");
        Songs.mp3(new File(music, "sub"), "d", 3, "Delta", "Dan", "Dark", "Folk");
        host = new AppHost(music);
        ActivityMain main = StartApp.startOnFolder(host);
        // The service is read only after the app has started on the folder, and titles(String[])
        // depends on it being set.
        service = host.service.get();
        return main;
    }

    /**
     * A DragSortListView is unwrapped to its input adapter so getView runs on the app's adapter,
     * not the list's wrapping one. Passing null as the convert view always inflates a fresh row,
     * independent of what is on screen.
     */
    static View row(ListView list, int position)
    {
        ListAdapter adapter = list instanceof DragSortListView ? ((DragSortListView) list).getInputAdapter() : list.getAdapter();
        return adapter.getView(position, null, list);
    }

    /**
     * Reads txt1 from a fresh view for every adapter position, so the result covers all entries
     * even where the list has not laid them out.
     */
    static List<String> titles(ListView list)
    {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list instanceof DragSortListView ? ((DragSortListView) list).getInputAdapter() : list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.txt1)).getText().toString());
        return out;
    }

    /**
     * Turns queued paths into titles through getSongByPath so queue order can be compared by name.
     * For example, the four paths after the drag in the first test read Alpha, Gamma, Beta, Delta.
     */
    List<String> titles(String[] paths)
    {
        List<String> out = new ArrayList<>();
        for (String path : paths)
            out.add(service.getSongByPath(path).getTitle());
        return out;
    }

    /**
     * Calls the latest popup's listener with the item of that id, as a tap would, without showing
     * the menu. The popup must have been opened by the step just before.
     */
    static void chooseMenuItem(int id)
    {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /**
     * Types the name into the latest dialog's edit_text and presses its positive button. It then
     * settles so the work this starts has finished before the caller asserts.
     */
    void answerDialog(String name)
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * Opens the queue screen from the main screen and gives it 300 ms of simulated time to fill
     * its list.
     */
    ActivityPlayingQueue openQueue(ActivityMain main)
    {
        main.queueButtonClicked(null);
        ActivityPlayingQueue queue = (ActivityPlayingQueue) host.follow(main);
        host.passTime(Duration.ofMillis(300));
        return queue;
    }

    @Test
    public void theQueueShowsTheOrderedQueuePlaysReordersAndRemoves() throws Exception
    {
        ActivityMain main = start();
        // Tapping the first song, Alpha, starts playback with the songs tab's order as the queue.
        main.songClicked(row(main.songsView, 0));
        ActivityPlayingQueue queue = openQueue(main);

        // Q1: the rows are the ordered queue (the songs tab's order)
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), titles(queue.listView));

        // Q3: dragging Gamma up under Alpha makes it the next track, and the player shows "(modified)"
        queue.listView.moveItem(3, 1);
        // moveItem(3, 1) takes Gamma from the last row to the second, so A,B,D,G becomes A,G,B,D.
        // Settling lets the service apply the change before the service queue and the list are
        // both checked.
        host.settle();
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta", "Delta"), titles(service.getOrderedQueue()));
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta", "Delta"), titles(queue.listView));
        // Waits until playback has moved on from Alpha; after the drag, the next song is Gamma,
        // not Beta.
        assertTrue(host.waitFor(() -> "Gamma".equals(service.getCurrentTitle()), Duration.ofSeconds(5)));
        queue.bottomClicked(null);
        Activity player = host.follow(queue);
        host.passTime(Duration.ofMillis(400));
        // The player screen, opened from the queue's bottom bar, must show the modified string in
        // brackets in its now_playing text.
        assertTrue(((TextView) player.findViewById(R.id.now_playing)).getText().toString().contains("(" + player.getString(R.string.modified) + ")"));

        // Q2: a tap on a row plays that song
        queue.listView.performItemClick(row(queue.listView, 3), 3, 3);
        // In the reordered queue, position 3 is Delta.
        assertEquals("Delta", service.getCurrentTitle());
        host.passTime(Duration.ofMillis(300));

        // Q4: the playing song is refused, another one leaves the queue
        queue.listView.removeItem(3);
        host.passTime(Duration.ofMillis(300));
        // Delta is now playing, so removing its row is refused with a toast and the queue keeps
        // all four songs.
        assertEquals(queue.getString(R.string.currently_playing_song_can_not_be_removed_from_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta", "Delta"), titles(service.getOrderedQueue()));
        // Row 2 is Beta, which is not playing, so it leaves both the service queue and the list.
        queue.listView.removeItem(2);
        host.passTime(Duration.ofMillis(300));
        assertEquals(Arrays.asList("Alpha", "Gamma", "Delta"), titles(service.getOrderedQueue()));
        assertEquals(Arrays.asList("Alpha", "Gamma", "Delta"), titles(queue.listView));
    }

    @Test
    public void theQueueIsSavedAsAPlaylistSharedAndThinnedByMultiSelect() throws Exception
    {
        ActivityMain main = start();
        main.songClicked(row(main.songsView, 0));
        ActivityPlayingQueue queue = openQueue(main);
        // The queue is captured before saving so the playlist can be compared against it
        // afterwards.
        String[] ordered = service.getOrderedQueue();

        // Q5: save as playlist
        queue.saveQueueAsPlaylistButtonClicked(null);
        answerDialog("Trip");
        assertEquals(Arrays.asList(ordered), service.getPlaylist("Trip").getTitles());

        // Q6: share the queue
        queue.shareQueueButtonClicked(null);
        // The share button starts a chooser. The real send intent is its EXTRA_INTENT, carrying
        // one stream per queued song: four here.
        Intent chooser = shadowOf(queue).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(4, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Q7: a long press opens multi-select on that song; the playing song is refused, others go
        queue.listView.getOnItemLongClickListener().onItemLongClick(queue.listView, row(queue.listView, 0), 0, 0);
        // The long press was on row 0, the playing Alpha, which opens multi-select with Alpha
        // chosen. Removing at once is therefore refused and the queue stays at four.
        Activity select = host.follow(queue);
        host.passTime(Duration.ofMillis(300));
        ((ActivityMultiSelectPlayingQueue) select).menuButtonClicked(select.findViewById(R.id.header));
        chooseMenuItem(R.id.remove_from_queue);
        assertEquals(select.getString(R.string.currently_playing_song_can_not_be_removed_from_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(4, service.getOrderedQueue().length);
        ActivityMultiSelectPlayingQueue multi = (ActivityMultiSelectPlayingQueue) select;
        // Tapping row 1 adds Beta to the selection and tapping row 0 drops Alpha, leaving only
        // Beta. Removing it turns A,B,D,G into A,D,G.
        multi.songClicked(row(multi.listView, 1));
        multi.songClicked(row(multi.listView, 0));
        multi.menuButtonClicked(multi.findViewById(R.id.header));
        chooseMenuItem(R.id.remove_from_queue);
        assertEquals(multi.getString(R.string.removed_from_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha", "Delta", "Gamma"), titles(service.getOrderedQueue()));
        // After the removal, the activity followed from the multi-select screen is the queue
        // screen.
        assertTrue(host.follow(multi) instanceof ActivityPlayingQueue);
    }

    @Test
    public void theQueueButtonOfTheQueueShowsTheShuffledOrderWhoseDragTheShufflePlayFollows() throws Exception
    {
        ActivityMain main = start();
        // Starts shuffled playback, so the service's play order differs from the ordered queue.
        main.shuffleButtonClicked(null);
        ActivityPlayingQueue queue = openQueue(main);
        queue.queueButtonClicked(null);
        // The queue screen's own queue button opens a second screen listing getQueueUris, the play
        // order, whose first row is the playing song.
        ActivityPlayingQueue2 shuffled = (ActivityPlayingQueue2) host.follow(queue);
        host.passTime(Duration.ofMillis(300));

        assertEquals(titles(service.getQueueUris()), titles(shuffled.listView));
        assertEquals(service.getCurrentTitle(), titles(shuffled.listView).get(0));
        List<String> order = titles(service.getQueueUris());
        // Moving row 3 to row 1 puts the last song straight after the playing one: order [0,1,2,3]
        // becomes [0,3,1,2]. The next button must therefore play what was order.get(3).
        shuffled.listView.moveItem(3, 1);
        host.settle();
        assertEquals(Arrays.asList(order.get(0), order.get(3), order.get(1), order.get(2)), titles(service.getQueueUris()));
        shuffled.nextButtonClicked(null);
        assertEquals(order.get(3), service.getCurrentTitle());
    }

    @Test
    public void songAndPlaylistMenusPutSongsNextOrLastInTheQueue() throws Exception
    {
        ActivityMain main = start();
        // Alpha plays with the queue A,B,D,G.
        main.songClicked(row(main.songsView, 0));

        // S7 for a song: play next, add to queue
        row(main.songsView, 3).findViewById(R.id.menu_button).performClick();
        // Play next on Gamma (row 3) moves it behind Alpha instead of adding a second copy, giving
        // A,G,B,D.
        chooseMenuItem(R.id.play_next);
        assertEquals(main.getString(R.string.added_to_queue_next), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta", "Delta"), titles(service.getOrderedQueue()));
        row(main.songsView, 1).findViewById(R.id.menu_button).performClick();
        // Add to queue on Beta moves it to the end, giving A,G,D,B; the queue stays at four
        // entries.
        chooseMenuItem(R.id.add_to_queue);
        assertEquals(main.getString(R.string.added_to_queue_last), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha", "Gamma", "Delta", "Beta"), titles(service.getOrderedQueue()));

        // S7 for a whole playlist (Beta, Delta): next after the playing song, then to the end
        service.createPlaylistWithSongs(new ArrayList<>(Arrays.asList(service.getOrderedQueue()[3], service.getOrderedQueue()[2])), "Mix");
        host.settle();
        row(main.playlistsView, 0).findViewById(R.id.menu_button).performClick();
        chooseMenuItem(R.id.play_next);
        // Play next places both playlist songs behind Alpha in playlist order, leaving Gamma last.
        // Add to queue then moves them behind Gamma.
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), titles(service.getOrderedQueue()));
        row(main.playlistsView, 0).findViewById(R.id.menu_button).performClick();
        chooseMenuItem(R.id.add_to_queue);
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta", "Delta"), titles(service.getOrderedQueue()));
    }

    /**
     * Scans the adapter rows for the one whose txt1 text equals the name. The test fails with an
     * AssertionError when no row has it.
     */
    static View groupRow(AbsListView list, String name)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            if (name.contentEquals(((TextView) row.findViewById(R.id.txt1)).getText()))
                return row;
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void groupMenusPutTheirSongsNextOrLastInTheQueue() throws Exception
    {
        ActivityMain main = start();
        // artists Ann, Bob (Beta, Gamma), Dan; albums alike; folders Music, sub (Delta); genres Folk, Jazz, Rock
        Object[][] groups = {{main.artistsView, "Bob"}, {main.albumsView, "Blue"}, {main.foldersView, "sub"}, {main.genresView, "Jazz"}};
        List<List<String>> next = Arrays.asList(Arrays.asList("Alpha", "Beta", "Gamma", "Delta"), Arrays.asList("Alpha", "Beta", "Gamma", "Delta"),
                Arrays.asList("Alpha", "Delta", "Beta", "Gamma"), Arrays.asList("Alpha", "Beta", "Gamma", "Delta"));
        List<List<String>> last = Arrays.asList(Arrays.asList("Alpha", "Delta", "Beta", "Gamma"), Arrays.asList("Alpha", "Delta", "Beta", "Gamma"),
                Arrays.asList("Alpha", "Beta", "Gamma", "Delta"), Arrays.asList("Alpha", "Delta", "Beta", "Gamma"));
        // Each action first taps Alpha again, so both menu actions start from A,B,D,G with Alpha
        // playing. For "sub", only Delta moves: play next gives A,D,B,G and add to queue gives
        // A,B,G,D.
        for (int g = 0; g < groups.length; g++)
        {
            main.songClicked(row(main.songsView, 0));
            groupRow((AbsListView) groups[g][0], (String) groups[g][1]).findViewById(R.id.menu_button).performClick();
            chooseMenuItem(R.id.play_next);
            assertEquals("group " + g, next.get(g), titles(service.getOrderedQueue()));
            main.songClicked(row(main.songsView, 0));
            groupRow((AbsListView) groups[g][0], (String) groups[g][1]).findViewById(R.id.menu_button).performClick();
            chooseMenuItem(R.id.add_to_queue);
            assertEquals("group " + g, last.get(g), titles(service.getOrderedQueue()));
        }
    }
}
