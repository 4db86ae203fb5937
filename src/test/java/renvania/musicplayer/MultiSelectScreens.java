/*
 * Base class for the two multi-select test classes. It builds a library of mp3 files in a
 * temporary folder, starts the app on it through AppHost, and reaches each multi-select screen as
 * a user does. start() must run first in every test: it sets host, main and svc, which every other
 * helper reads. openWithTwo chains openParent, longPress and a tap on the second row, and stores
 * parent, which assertBack then compares with what back() returns; back also fills chooser. Songs
 * are named by one letter, and results are compared through letters, which reads that letter from
 * the end of each path or URI.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.stub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The multi-select screens (X jobs) for MultiSelectJobsTest and MultiSelectActionsJobsTest: each is reached as a user
 * does (long press on a row of its parent list), the pressed row and the next one are selected, and the screen's action
 * runs from its menu or buttons. Long lists let the return to the parent be checked at its scroll position.
 */
public abstract class MultiSelectScreens
{
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so every test builds its
     * own library.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by start(); openParent, back and closeAllButMain go through it to follow, start and
     * settle activities.
     */
    AppHost host;
    ActivityMain main;
    /** The screen the last multi-select screen opened by {@link #openWithTwo} came from. */
    Activity parent;
    /**
     * Taken from host.service once the app has started; every queue, playlist and favourite read
     * goes through it.
     */
    MainService svc;

    /** A multi-select screen: its parent (how a user opens it), the parent's list and the songs of its first two rows. */
    static final class Screen
    {
        final String name;
        /**
         * How the parent is opened: "main", "tab/method" (a list field of main and the click
         * handler for its first row), "favorites", "queue", "queue2", or anything else for search.
         */
        final String via;
        /**
         * The name of the AbsListView field in the parent that list() reads by reflection.
         */
        final String list;
        /**
         * The sorted letters of the songs behind the parent's first two visible rows, in the form
         * letters returns.
         */
        final String songs;

        Screen(String name, String via, String list, String songs)
        {
            this.name = name;
            this.via = via;
            this.list = list;
            this.songs = songs;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    // a: Phool Song / Ann Lee / Red Album / Rock / F1     b: Beta / Bob / Bob Hits / Jazz / F1
    // c: Gamma / Ann Lee / Blue Sky / Jazz / F2           d: Delta / Ann Lee / Blue Sky / Jazz / F2
    // e: Echo / Bea / Green / Pop / F3                    playlists PL = a b c, PL2 = e; favourites a b c
    // z1..z6: Zulu n / Zed n / Zed B-sides n / Zouk n / Zn, and empty playlists Zed list n: long lists, last in every
    // order ("B-sides" starts a word with b, so the search for "b" lists them too)
    static final Screen[] SONG_SCREENS = {
            new Screen("MultiSelectPlaylists", "main", "playlistsView", "abce"),
            new Screen("MultiSelect", "main", "songsView", "bd"),
            new Screen("MultiSelectArtists", "main", "artistsView", "acde"),
            new Screen("MultiSelectFolders", "main", "foldersView", "abcd"),
            new Screen("MultiSelectAlbums", "main", "albumsView", "bcd"),
            new Screen("MultiSelectGenres", "main", "genresView", "bcde"),
            new Screen("MultiSelectAlbumSongs", "albumsView/albumClicked", "listView", "cd"),
            new Screen("MultiSelectArtistSongs", "artistsView/artistClicked", "songListView", "cd"),
            new Screen("MultiSelectArtistAlbums", "artistsView/artistClicked", "albumGrid", "acd"),
            new Screen("MultiSelectGenreSongs", "genresView/genreClicked", "songListView", "bd"),
            new Screen("MultiSelectGenreAlbums", "genresView/genreClicked", "albumGridView", "bcd"),
            new Screen("MultiSelectFolderSongs", "foldersView/folderClicked", "listView", "ab"),
            new Screen("MultiSelectPlaylistSongs", "playlistsView/playlistClicked", "songList", "ab"),
            new Screen("MultiSelectFavoriteSongs", "favorites", "listView", "ab"),
            new Screen("MultiSelectSearchSongs", "search", "songListView", "bd"),
            new Screen("MultiSelectSearchAlbums", "search", "albumGridView", "bcd"),
            new Screen("MultiSelectSearchArtists", "search", "artistListView", "be"),
    };
    /**
     * Both queue screens expect a and b because openWithTwo and the selection test fill the queue
     * with a to e in that order.
     */
    static final Screen[] QUEUE_SCREENS = {
            new Screen("MultiSelectPlayingQueue", "queue", "listView", "ab"),
            new Screen("MultiSelectPlayingQueue2", "queue2", "listView", "ab"),
    };

    void start() throws Exception
    {
        // a user's finger is on the screen: lists keep a position set while their data changes (touch mode)
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        File music = temp.newFolder("Music");
        Songs.mp3(new File(music, "F1"), "a", 3, "Phool Song", "Ann Lee", "Red Album", "Rock");
        Songs.mp3(new File(music, "F1"), "b", 3, "Beta", "Bob", "Bob Hits", "Jazz");
        Songs.mp3(new File(music, "F2"), "c", 3, "Gamma", "Ann Lee", "Blue Sky", "Jazz");
        Songs.mp3(new File(music, "F2"), "d", 3, "Delta", "Ann Lee", "Blue Sky", "Jazz");
        Songs.mp3(new File(music, "F3"), "e", 3, "Echo", "Bea", "Green", "Pop");
        // Each Z song has its own folder, artist, album and genre, so every parent list gains six
        // trailing rows.
        for (int i = 1; i <= 6; i++)
            Songs.mp3(new File(music, "Z" + i), "z" + i, 3, "Zulu " + i, "Zed " + i, "Zed B-sides " + i, "Zouk " + i);
        host = new AppHost(music);
        main = StartApp.startOnFolder(host);
        svc = host.service.get();
        svc.createPlaylistWithSongs(paths("abc"), "PL");
        svc.createPlaylistWithSongs(paths("e"), "PL2");
        for (int i = 1; i <= 6; i++)
            svc.createPlaylist("Zed list " + i);
        for (String path : paths("abc"))
            svc.addFavorite(path);
        host.passTime(Duration.ofMillis(300));
    }

    ArrayList<String> paths(String songs)
    {
        // For each letter in turn, this keeps the visible songs whose path ends with "%2F" plus
        // the letter plus ".mp3". The encoded slash makes the file name exactly that letter. The
        // result follows the letters' order: paths("ba") gives b then a, and a letter with no song
        // adds nothing.
        ArrayList<String> paths = new ArrayList<>();
        for (char c : songs.toCharArray())
            for (Song song : svc.getVisibleSongs())
                if (song.getPath().endsWith("%2F" + c + ".mp3"))
                    paths.add(song.getPath());
        return paths;
    }

    /** The letters of the songs behind these URIs, sorted. */
    static String letters(Iterable<String> uris)
    {
        // The TreeSet sorts and drops repeats, and charAt(length - 5) is the character before
        // ".mp3". URIs for c, a and c give "ac"; a Z song gives its digit, which sorts before the
        // letters.
        TreeSet<Character> set = new TreeSet<>();
        for (String uri : uris)
            set.add(uri.charAt(uri.length() - 5));
        StringBuilder b = new StringBuilder();
        for (char c : set)
            b.append(c);
        return b.toString();
    }

    static String letters(String[] uris)
    {
        return letters(Arrays.asList(uris));
    }

    static AbsListView list(Activity activity, String name) throws Exception
    {
        // Walks the class and its superclasses up to Activity. It returns the first non-null
        // AbsListView field whose name matches, or any such field when name is null, and null if
        // none is found.
        for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (AbsListView.class.isAssignableFrom(f.getType()) && (name == null || f.getName().equals(name)))
                {
                    f.setAccessible(true);
                    if (f.get(activity) != null)
                        return (AbsListView) f.get(activity);
                }
        return null;
    }

    static void call(Activity activity, String method, View view) throws Exception
    {
        // getMethod finds only public methods with a single View parameter; anything the method
        // throws arrives wrapped in InvocationTargetException.
        activity.getClass().getMethod(method, View.class).invoke(activity, view);
    }

    /** Opens the parent screen of s as a user does, returns it. */
    Activity openParent(Screen s) throws Exception
    {
        // Lets work from the previous step run before main's lists are read.
        idle();
        if (s.via.equals("main"))
            return main;
        Activity parent;
        if (s.via.contains("/"))
        {
            // For "tab/method", the tab list is scrolled to its top and the handler is called with
            // its first child, as a tap on that row would; host.follow returns the activity that
            // main started.
            String[] how = s.via.split("/");
            AbsListView tab = list(main, how[0]);
            tab.setSelection(0);
            idle();
            call(main, how[1], tab.getChildAt(0));
            parent = host.follow(main);
        } else if (s.via.equals("favorites"))
        {
            main.favoritesListButtonClicked(null);
            parent = host.follow(main);
        } else if (s.via.equals("queue"))
        {
            main.queueButtonClicked(null);
            parent = host.follow(main);
        } else if (s.via.equals("queue2"))
        {
            // no screen opens this pair; the host starts it
            parent = host.start(new Intent(host.app, ActivityPlayingQueue2.class));
        } else
        {
            main.searchButtonClicked(null);
            ActivitySearch search = (ActivitySearch) host.follow(main);
            host.passTime(Duration.ofMillis(300));
            // Searches for "b" and waits up to five seconds until the search has finished and two
            // artists match, so the result lists are filled before a row is pressed.
            search.searchView.setQuery("b", false);
            assertTrue(host.waitFor(() -> !search.searchPending && search.filteredArtists.size() == 2, Duration.ofSeconds(5)));
            parent = search;
        }
        idle();
        return parent;
    }

    /** Long-presses the first visible row of the parent's list; returns the multi-select screen it opened. */
    Activity longPress(Activity parent, Screen s) throws Exception
    {
        AbsListView list = list(parent, s.list);
        idle();
        // The first visible child is pressed, not adapter position 0; the scroll test moves the
        // list first, so these can differ.
        list.getChildAt(0).performLongClick();
        Activity screen = host.follow(parent);
        assertNotNull(s + " opens", screen);
        // The opened screen's class must be named "Activity" followed by the Screen's name, which
        // ties each Screen entry to one class.
        assertEquals(s.toString(), "Activity" + s.name, screen.getClass().getSimpleName());
        idle();
        return screen;
    }

    /** Opens s from its parent with the first two rows selected. */
    Activity openWithTwo(Screen s) throws Exception
    {
        // Queue screens need a known queue, a to e, so their first two rows are a and b.
        if (s.via.equals("queue") || s.via.equals("queue2"))
            svc.resetQueues(paths("abcde").toArray(new String[0]));
        parent = openParent(s);
        Activity screen = longPress(parent, s);
        // Tapping the second row adds it to the selection, which the header must then count as "2
        // selected".
        list(screen, null).getChildAt(1).performClick();
        idle();
        assertEquals(s.toString(), "2 selected", header(screen));
        return screen;
    }

    static String header(Activity screen)
    {
        return ((TextView) screen.findViewById(R.id.header_txt)).getText().toString();
    }

    /** Clicks the item of the screen's menu (menuButtonClicked, as the layout's menu button does). */
    void menu(Activity screen, int item) throws Exception
    {
        // The header text view is passed as the clicked view; the popup that opens is then taken
        // as the latest one shown.
        call(screen, "menuButtonClicked", screen.findViewById(R.id.header_txt));
        click(ShadowPopupMenu.getLatestPopupMenu(), item);
    }

    void click(PopupMenu popup, int item)
    {
        // findItem returns null for an id not in this menu, and the assertion fails the test
        // there.
        MenuItem menuItem = popup.getMenu().findItem(item);
        assertNotNull(menuItem);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
        idle();
    }

    /** The share chooser the last screen left by {@link #back} asked for, if any. */
    Intent chooser;

    /** The screen the app goes back to: a started activity already open is brought to the front (REORDER_TO_FRONT). */
    Activity back(Activity from)
    {
        Intent next = null;
        chooser = null;
        // Reading drains every intent the screen started, so a later call sees only new ones.
        // Chooser intents are kept in chooser, and the first intent that names a component is
        // where the screen goes.
        for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null; intent = shadowOf(from).getNextStartedActivity())
            if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
                chooser = intent;
            else if (next == null && intent.getComponent() != null)
                next = intent;
        assertNotNull(from.getClass().getSimpleName() + " goes back", next);
        // An unfinished activity of that class is paused, given the intent and resumed, as happens
        // when an activity is brought to the front. If there is none, a new one is started.
        for (ActivityController<? extends Activity> controller : host.activities)
            if (controller.get().getClass().getName().equals(next.getComponent().getClassName()) && !controller.get().isFinishing())
            {
                controller.pause().newIntent(next).resume();
                idle();
                return controller.get();
            }
        return host.start(next);
    }

    @After
    public void leaveTouchMode()
    {
        // Switches off the touch mode that start() switched on.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /** Runs what is due on the main thread within 100 ms of the device's clock (messages, layout). */
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Closes every screen above the main one. */
    void closeAllButMain()
    {
        // Every activity except main is finished; host.settle then lets those finishes complete.
        for (ActivityController<? extends Activity> controller : host.activities)
            if (controller.get() != main)
                controller.get().finish();
        host.settle();
    }

    /** The texts a row shows. */
    static String texts(View view)
    {
        // Walks the view depth-first and joins the non-empty texts of visible TextViews with " |
        // ". A row showing a title and an artist gives "Title | Artist".
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
            b.append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                String inner = texts(((ViewGroup) view).getChildAt(i));
                if (!inner.isEmpty())
                    b.append(b.length() > 0 ? " | " : "").append(inner);
            }
        return b.toString();
    }

    static boolean highlighted(View view)
    {
        // A row counts as highlighted when it, or any view inside it, has a plain colour
        // background equal to either multi-selected colour.
        if (view.getBackground() instanceof ColorDrawable)
        {
            int color = ((ColorDrawable) view.getBackground()).getColor();
            if (color == view.getContext().getColor(R.color.multiSelectedColor) || color == view.getContext().getColor(R.color.multiSelectedColor2))
                return true;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (highlighted(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    /** After an action the screen goes back to the one it came from. */
    void assertBack(Screen s, Activity screen)
    {
        assertTrue(s + " closes", screen.isFinishing());
        // Compared by reference with the parent that openWithTwo stored; back also sets chooser
        // for the share test.
        assertTrue(s + " goes back to the screen it came from", back(screen) == parent);
    }

    static String letter(String uri)
    {
        return letters(Arrays.asList(uri));
    }

    List<String> playlist(String name)
    {
        // Returns the paths of the first playlist with this exact name, so letters can compare
        // them; a missing playlist fails with its name.
        for (Playlist playlist : svc.getPlaylists())
            if (playlist.getName().equals(name))
                return svc.getSongPaths(playlist.getSongs());
        throw new AssertionError("no playlist " + name);
    }
}
