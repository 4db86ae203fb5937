/*
 * Drives the search screen of a started app under Robolectric. start() scans four songs, opens
 * search from the main screen, and keeps the service and the screen in fields shared by every
 * helper. type() feeds a query and waits for the screen's timed search to finish. rows() and
 * texts() read what the lists have laid out, and click() fires popup items. Each test types, reads
 * or taps rows, then checks the service's queue and the intents the screen started. Song files are
 * named by one letter, which letters() and assertEdit() rely on to print a queue as a short
 * string.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.Song;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search screen (R jobs), opened from the main screen's search button on a scanned folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SearchJobsTest
{
    /**
     * Gives each test its own empty folder, so the library holds only the songs made in start()
     * (plus e in the last test).
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    AppHost host;
    MainService svc;
    ActivitySearch search;

    /**
     * Ann Lee has three songs on two albums and Bob one. The artist row "3 songs • 2 albums" and
     * the matches on "lee" and "sky" rely on this.
     */
    private void start() throws Exception
    {
        File music = temp.newFolder("Music");
        Songs.mp3(music, "a", 3, "Phool Song", "Ann Lee", "Red Album", "Rock");
        Songs.mp3(music, "b", 3, "Beta", "Bob", "Bob Hits", "Jazz");
        Songs.mp3(music, "c", 3, "Gamma", "Ann Lee", "Blue Sky", "Jazz");
        Songs.mp3(music, "d", 3, "Delta", "Ann Lee", "Blue Sky", "Jazz");
        host = new AppHost(music);
        ActivityMain main = StartApp.startOnFolder(host);
        svc = host.service.get();
        main.searchButtonClicked(null);
        search = (ActivitySearch) host.follow(main);
        // 300 ms of simulated time lets the search screen load before typing.
        host.passTime(Duration.ofMillis(300));
    }

    /** Types text into the search box and lets the screen's 300 ms search timer run. */
    private void type(String text)
    {
        // Submit is false, so this only changes the text, like typing, and the screen's own timer
        // runs the search. The wait is for searchPending to clear with searchQuery equal to the
        // text, and then 100 ms more passes before rows are read.
        search.searchView.setQuery(text, false);
        assertTrue(host.waitFor(() -> !search.searchPending && text.equals(search.searchQuery), Duration.ofSeconds(5)));
        host.passTime(Duration.ofMillis(100));
    }

    /**
     * Joins the visible, non-empty TextView texts under a view depth first, with " | " between
     * children. Only each TextView's own visibility is checked. A song row titled Delta by Ann Lee
     * reads "Delta | Ann Lee".
     */
    private static String texts(View view)
    {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
            b.append(b.length() > 0 ? " " : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                String inner = texts(((ViewGroup) view).getChildAt(i));
                if (!inner.isEmpty())
                    b.append(b.length() > 0 ? " | " : "").append(inner);
            }
        return b.toString();
    }

    /** The rows a list shows, as text. */
    private static List<String> rows(AbsListView list)
    {
        // Only laid-out children are read, so how many rows appear depends on the screen size
        // fixed by the class's @Config.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    /**
     * Takes the character five from the end of each URI, the letter before ".mp3". So ".../c.mp3"
     * gives 'c', and a queue of b, d, c, a reads "bdca".
     */
    private String letters(String[] uris)
    {
        StringBuilder b = new StringBuilder();
        for (String uri : uris)
            b.append(uri.charAt(uri.length() - 5));
        return b.toString();
    }

    private void click(int item)
    {
        // Fails early through assertNotNull when the latest popup lacks the item, and settles
        // after the click.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem menuItem = popup.getMenu().findItem(item);
        assertNotNull(menuItem);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
        host.settle();
    }

    @Test
    public void r1TypingFiltersSongsAlbumsAndArtistsByFoldedWordStartsAndNoMatchShowsTheEmptyRow() throws Exception
    {
        start();
        // "ful" must find "Phool Song" through folded word starts, while no other title matches.
        type("ful");
        assertEquals(Arrays.asList("Phool Song | Ann Lee"), rows(search.songListView));

        // "lee" matches the word Lee in Ann Lee, so her songs (in title order), both her albums
        // and her artist row are listed; Bob's song is not.
        type("lee");
        assertEquals(Arrays.asList("Delta | Ann Lee", "Gamma | Ann Lee", "Phool Song | Ann Lee"), rows(search.songListView));
        assertEquals(Arrays.asList("Blue Sky | Ann Lee", "Red Album | Ann Lee"), rows(search.albumGridView));
        assertEquals(Arrays.asList("Ann Lee | 3 songs • 2 albums"), rows(search.artistListView));

        // "sky" matches only the album Blue Sky and its two songs. No artist name has a word
        // starting with it, so that list shows only the empty row.
        type("sky");
        assertEquals(Arrays.asList("Delta | Ann Lee", "Gamma | Ann Lee"), rows(search.songListView));
        assertEquals(Arrays.asList("Blue Sky | Ann Lee"), rows(search.albumGridView));
        assertEquals(Arrays.asList("No match found"), rows(search.artistListView));

        type("zzz");
        for (AbsListView list : new AbsListView[]{search.songListView, search.albumGridView, search.artistListView})
            assertEquals(Arrays.asList("No match found"), rows(list));
    }

    @Test
    public void r2ClickingAResultPlaysItWithTheWholeLibraryAsQueueAndMarksItsRow() throws Exception
    {
        start();
        type("lee");
        // Child 1 of the "lee" results is Gamma, stored as c.mp3.
        search.songListView.getChildAt(1).performClick();
        host.settle();
        assertTrue(svc.isPlaying());
        assertTrue(svc.getCurrentUri().endsWith("c.mp3"));
        // The queue is the whole library in title order (Beta, Delta, Gamma, Phool Song), not just
        // the search results.
        assertEquals("bdca", letters(svc.getOrderedQueue()));
        assertEquals(search.getString(R.string.all_songs), svc.getQueueType());
        int current = search.getColor(R.color.shuffleBkColor2);
        // Waits for the played row to take the current-song colour, then checks that row 0 has
        // another colour.
        assertTrue(host.waitFor(() -> ((ColorDrawable) search.songListView.getChildAt(1).getBackground()).getColor() == current, Duration.ofSeconds(3)));
        assertTrue(((ColorDrawable) search.songListView.getChildAt(0).getBackground()).getColor() != current);
    }

    @Test
    public void r3ResultPopupsActOnTheSongTheAlbumOrTheArtist() throws Exception
    {
        start();
        type("lee");
        // The queue is reset to Beta alone, so adding row 0 (Delta) gives "bd".
        svc.resetQueues(new String[]{host.documentUri(new File(host.folder, "b.mp3")).toString()});
        search.songListView.getChildAt(0).findViewById(R.id.menu_button).performClick();
        click(R.id.add_to_queue);
        assertEquals("bd", letters(svc.getOrderedQueue()));
        View song = search.songListView.getChildAt(0).findViewById(R.id.menu_button);
        song.performClick();
        click(R.id.details);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Delta", ((TextView) details.findViewById(R.id.name)).getText().toString());
        // The expected size is the file length in bytes divided by 1024 twice, formatted through
        // this_many_megabytes.
        assertEquals(String.format(search.getString(R.string.this_many_megabytes), new File(host.folder, "d.mp3").length() / 1024f / 1024f),
                ((TextView) details.findViewById(R.id.size)).getText().toString());
        song.performClick();
        click(R.id.edit_tags);
        Intent edit = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityEditTags.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getStringExtra("sent_song_uri").endsWith("d.mp3"));

        // Album row 0 is Blue Sky, holding Gamma and Delta. Playing it makes them the queue;
        // letters are sorted because their order is not fixed.
        View album = search.albumGridView.getChildAt(0).findViewById(R.id.menu_button);
        album.performClick();
        click(R.id.play);
        assertEquals("Blue Sky", svc.getQueueTitle());
        assertEquals("cd", sorted(letters(svc.getOrderedQueue())));
        assertTrue(svc.getCurrentUri().endsWith("c.mp3") || svc.getCurrentUri().endsWith("d.mp3"));

        album.performClick();
        click(R.id.rename);
        assertEdit(ActivityEditTags2.class, "rename_album", "cd");
        album.performClick();
        click(R.id.change_cover);
        assertEdit(ActivityEditTags3.class, "change_cover", "cd");

        View artist = search.artistListView.getChildAt(0).findViewById(R.id.menu_button);
        artist.performClick();
        // Adding Ann Lee's songs to a queue of c, d gives a, c, d: three entries, because songs
        // already queued are not doubled.
        click(R.id.add_to_queue);
        assertEquals("acd", sorted(letters(svc.getOrderedQueue())));
        artist.performClick();
        click(R.id.rename);
        assertEdit(ActivityEditTags2.class, "rename_artist", "acd");
    }

    /**
     * Sorts the letters so queues compare regardless of order; for example, "dc" becomes "cd".
     */
    private static String sorted(String letters)
    {
        char[] chars = letters.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    /**
     * Checks the next started intent's class and edit_type, then the service's queue songs by
     * letter, sorted.
     */
    private void assertEdit(Class<? extends Activity> screen, String type, String songs)
    {
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("edit_type"));
        StringBuilder b = new StringBuilder();
        for (Song song : svc.getQueueSongs())
            b.append(song.getPath().charAt(song.getPath().length() - 5));
        assertEquals(songs, sorted(b.toString()));
    }

    @Test
    public void r4ResultsOpenTheirAlbumOrArtist() throws Exception
    {
        start();
        type("lee");
        // Album child 1 is Red Album, whose only song is Phool Song.
        search.albumGridView.getChildAt(1).performClick();
        Activity album = host.follow(search);
        assertTrue(album instanceof ActivityAlbumSongs);
        assertEquals("Red Album", album.getIntent().getStringExtra("album_name"));
        assertEquals("Ann Lee", album.getIntent().getStringExtra("artist_name"));
        host.passTime(Duration.ofMillis(300));
        assertEquals(Arrays.asList("Phool Song | Ann Lee"), rows(((ActivityAlbumSongs) album).listView));
        // Finishing the album screen returns to search, so the next follow starts from it.
        album.finish();
        host.settle();

        search.artistListView.getChildAt(0).performClick();
        Activity artist = host.follow(search);
        assertTrue(artist instanceof ActivityArtistSongs);
        assertEquals("Ann Lee", artist.getIntent().getStringExtra("artist_name"));
        host.passTime(Duration.ofMillis(300));
        assertEquals(3, ((ActivityArtistSongs) artist).songListView.getAdapter().getCount());
    }

    @Test
    public void r5TheMenuRefreshesAndOpensTheSleepTimerEqualizerAndSettings() throws Exception
    {
        start();
        search.menuButtonClicked(search.findViewById(R.id.header_txt));
        click(R.id.sleep_timer);
        androidx.appcompat.app.AlertDialog timer = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) timer.findViewById(R.id.sleep_timer_seekbar)).setProgress(10);
        timer.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // Seekbar progress 10 is expected as ten minutes, 600000 ms, with one minute's tolerance
        // either way.
        assertEquals(10 * 60 * 1000L, svc.getSleepTimerRemaining(), 60 * 1000L);

        search.menuButtonClicked(search.findViewById(R.id.header_txt));
        click(R.id.equalizer);
        assertEquals(ActivityEqualizer.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        search.menuButtonClicked(search.findViewById(R.id.header_txt));
        click(R.id.settings);
        assertEquals(ActivitySettings.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // A fifth song, Echo, is written and its tags are registered. It must not turn up until
        // refresh has rescanned.
        Songs.mp3(host.folder, "e", 3, "Echo", "Bea", "Green", "Pop");
        host.registerTags();
        search.menuButtonClicked(search.findViewById(R.id.header_txt));
        click(R.id.refresh);
        assertNotNull(search.loadingDialog);
        // Waits up to 30 s for the service to stop loading and the loading dialog to close before
        // searching for the new song.
        assertTrue(host.waitFor(() -> !svc.loading && !search.loadingDialog.isShowing(), Duration.ofSeconds(30)));
        type("echo");
        assertEquals(Arrays.asList("Echo | Bea"), rows(search.songListView));
    }
}
