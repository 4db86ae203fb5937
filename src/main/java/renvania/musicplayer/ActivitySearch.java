/*
 * Searches the music library from MainService and shows matching songs, albums and artists in a
 * three-tab pager. Once the service connects, loadLibrary copies its visible songs, groups them
 * into albums and artists and runs a search. Typing only records searchQuery and sets
 * searchPending; a 300 ms timer then runs updateSearchResults on the UI thread when that flag is
 * set. A second timer, every 200 ms, mirrors play state and the current song into the bottom bar.
 * Taps, long presses and popup menus become service calls or intents to other screens, and file
 * deletions run in tasks that post results back via a Handler.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import androidx.documentfile.provider.DocumentFile;
import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetEnabledTask;
import renvania.musicplayer.async.UriLoaderThread;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Registered with the service as a UI listener and a queue listener in onServiceConnected, and
 * removed from both in onDestroy. onToggled reloads the library and onChanged closes the screen.
 */
public class ActivitySearch extends LocalizedActivity implements ToggleListener, ChangeListener {

    /**
     * Null until onServiceConnected. Calls made before then throw NullPointerException inside
     * their try blocks and are dropped, not queued. onServiceDisconnected leaves the old reference
     * here.
     */
    MainService musicService;
    Intent serviceIntent;
    ViewPagerAdapter pagerAdapter;
    AlertDialog loadingDialog;
    SharedPreferences preferences;
    LayoutInflater layoutInflater;
    SongAdapter songAdapter;
    AlbumAdapter albumAdapter;
    ArtistAdapter artistAdapter;
    EmptySearchAdapter emptyAdapter;
    /**
     * Current search results. Every updateSearchResults call replaces them with new lists, and the
     * adapters and long-click handlers read them.
     */
    ArrayList<Folder> filteredAlbums;
    ArrayList<Song> filteredSongs;
    ArrayList<Artist> filteredArtists;
    /**
     * The whole library: songs copied from the service and sorted by title, plus the albums and
     * artists loadLibrary derives from them. Searches read these lists and never change them.
     */
    ArrayList<Song> allSongs;
    ArrayList<Folder> allAlbums;
    ArrayList<Artist> allArtists;
    ImageView playPauseImage;
    ImageView albumArtImage;
    TextView songTitleText;
    TextView artistNameText;
    /**
     * Timer threads must not touch views, so each TimerTask only posts a Runnable to a Handler
     * made in onCreate on the UI thread, and the Runnable does the work.
     */
    Timer statusTimer;
    TimerTask statusTask;
    Handler statusHandler;
    Timer searchTimer;
    TimerTask searchTask;
    Handler searchHandler;
    /**
     * Paths of filteredSongs in display order, rebuilt after both song passes of each non-empty
     * search.
     */
    String[] songUris;
    /**
     * Compared with the service's current URI on every status tick. A difference refreshes title,
     * artist, art and the song rows, and isCurrentSong compares against this value.
     */
    String currentSongUri;
    ListView songListView;
    GridView albumGridView;
    ListView artistListView;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy. onResume binds
     * only while it is false and restores scroll only while it is true.
     */
    boolean serviceBound;
    /**
     * Last play state applied to the play/pause icon. playPauseButtonClicked uses it to choose
     * pause or resume, so it can trail the service by up to one 200 ms tick.
     */
    boolean playing;
    /**
     * Raised by the query listener and cleared by the search tick before it searches. A burst of
     * keystrokes within one 300 ms period therefore causes a single search with the latest text.
     */
    boolean searchPending;
    /**
     * Becomes true when the sleep-timer seek bar reports a progress change after the dialog is
     * built. Only then does OK restart the service's sleep timer.
     */
    boolean sleepTimerChanged;
    /**
     * False only until the first onResume, which expands the SearchView. Later resumes clear its
     * focus instead.
     */
    boolean resumedOnce;
    /**
     * Value of the "theme" preference. 0 or above selects a wallpaperResIds entry and -1 selects
     * the custom wallpaper file; applyWindowTheme handles both.
     */
    int themeIndex;
    int[] wallpaperResIds;
    /**
     * Sleep-timer minutes shown in the dialog. While the dialog is built it briefly holds the
     * remaining seconds, before they are converted.
     */
    int sleepMinutes;
    /**
     * Scroll states of the three page views. A search saves them just before it swaps adapters and
     * restores them right after.
     */
    Parcelable songListState;
    Parcelable albumListState;
    Parcelable artistListState;
    SearchView searchView;
    /**
     * Latest query text. The filters in updateSearchResults read this field, and it goes to the
     * multi-select screens as search_query.
     */
    String searchQuery;

    /**
     * Sets the starting state before onCreate: unbound, not playing, empty query, sleep timer off,
     * no saved scroll. wallpaperResIds has two entries, and entry 0 is also the fallback for
     * unknown theme values.
     */
    public ActivitySearch() {
        serviceBound = false;
        playing = false;
        currentSongUri = "";
        themeIndex = 0;
        searchPending = false;
        searchQuery = "";
        songListState = null;
        albumListState = null;
        artistListState = null;
        sleepMinutes = 0;
        sleepTimerChanged = false;
        resumedOnce = false;
        wallpaperResIds = new int[]{R.drawable.z_bk_1, 2131165412};
    }

    // When the Activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchView = (SearchView) findViewById(R.id.searchbox);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottomLayout = (LinearLayout) findViewById(org.videolan.R.id.bottom);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        try {
            // If getting the preferences fails, themeIndex keeps 0. applyTheme's later read then
            // throws inside its own try and leaves the window theme unchanged.
            preferences = getApplicationContext().getSharedPreferences("my_settings", 0);
            preferences.edit();
            themeIndex = preferences.getInt("theme", 0);
        } catch (Exception e) {
        }
        // Both callbacks only store the text and raise searchPending, and the search waits for the
        // next 300 ms tick. Returning false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                searchPending = true;
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                searchPending = true;
                return false;
            }
        });
        playPauseImage = (ImageView) findViewById(R.id.play_pause);
        albumArtImage = (ImageView) findViewById(R.id.album_art);
        songTitleText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        TextView headerText = (TextView) findViewById(R.id.header_txt);
        layoutInflater = LayoutInflater.from(this);
        // The three page views are inflated without a parent. These same objects later receive
        // every setAdapter, scroll save and restore, and long-click listener.
        songListView = (ListView) layoutInflater.inflate(R.layout.listview, null);
        albumGridView = (GridView) layoutInflater.inflate(R.layout.gridview, null);
        artistListView = (ListView) layoutInflater.inflate(R.layout.listview, null);
        // Page count 3 with two parallel arrays in tab order: songs, albums, artists.
        pagerAdapter = new ViewPagerAdapter(3,
                new String[]{getString(R.string.songs), getString(R.string.albums), getString(R.string.artists)},
                new View[]{songListView, albumGridView, artistListView});
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int value) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int value) {
            }
        });
        try {
            // With three pages and an offscreen limit of 3, every page stays attached, so adapters
            // and scroll positions survive tab switches.
            viewPager.setOffscreenPageLimit(3);
        } catch (Exception e) {
        }
        // Long clicks open the multi-select screens
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores the long press when there are no results, for example while the
                // one-entry EmptySearchAdapter is showing. The row's ViewHolder dateText is the
                // song path that playback also uses.
                if (filteredSongs.size() > 0) {
                    openSongMultiSelect(((ViewHolder) view.getTag()).dateText);
                }
                return true;
            }
        });
        albumGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (filteredAlbums.size() > 0) {
                    // Albums pass the cell's titleText and artistText, the same pair that
                    // albumClicked and openAlbumMenu read.
                    openMultiSelectAlbums(((ViewHolder) view.getTag()).titleText,
                            ((ViewHolder) view.getTag()).artistText);
                }
                return true;
            }
        });
        artistListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Artists pass only the row's artistText. The multi-select screen gets it as tmp3.
                if (filteredArtists.size() > 0) {
                    openArtistMultiSelect(((ViewHolder) view.getTag()).artistText);
                }
                return true;
            }
        });
        // Runs a pending search every 300 ms
        searchTimer = new Timer();
        searchHandler = new Handler();
        // Runs on the timer's own thread and only hands the check to searchHandler, so
        // updateSearchResults always runs on the UI thread.
        searchTask = new TimerTask() {
            @Override
            public void run() {
                searchHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The flag is cleared before the search. If updateSearchResults
                            // throws, later ticks then do not keep retrying the same query. A
                            // later edit raises the flag again.
                            if (searchPending) {
                                searchPending = false;
                                updateSearchResults(searchQuery);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First run 100 ms after onCreate, then every 300 ms until onDestroy cancels searchTimer.
        // Results therefore appear at most about 300 ms after the last keystroke.
        searchTimer.schedule(searchTask, 100L, 300L);
        // Keeps the play button and the current song info up to date
        statusTimer = new Timer();
        statusHandler = new Handler();
        statusTask = new TimerTask() {
            @Override
            public void run() {
                statusHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The two checks sit in separate try blocks, so a failure reading play
                            // state does not block the song-info update, or the other way round.
                            // Before binding, both throw and are skipped.
                            if (playing != musicService.isPlaying()) {
                                playing = musicService.isPlaying();
                                // The icon changes only when the state flips, not on every 200 ms
                                // tick.
                                playPauseImage.setImageResource(playing ? 2131165373 : R.drawable.play_1);
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // A new current URI refreshes title, artist and album art from the
                            // service and redraws the song rows. Example: when playback moves from
                            // song A to song B, the first tick after the switch sees B differ from
                            // A and runs this block once.
                            if (!currentSongUri.equals(musicService.getCurrentUri())) {
                                currentSongUri = musicService.getCurrentUri();
                                songTitleText.setText(musicService.getCurrentTitle());
                                artistNameText.setText(musicService.getCurrentArtist());
                                albumArtImage.setImageBitmap(musicService.getAlbumArt());
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First run 100 ms after onCreate, then every 200 ms until onDestroy cancels statusTimer.
        statusTimer.schedule(statusTask, 100L, 200L);
    }

    /**
     * Applies a scroll position carried by the activity's intent: tmp1 is the first visible
     * position and tmp2 the pixel offset of that row's top, the same keys the multi-select openers
     * send. intent_extra picks the view. multiselect_search_albums positions the grid by position
     * alone, multiselect_search_artists uses the artist list, and anything else uses the song
     * list.
     */
    public void restoreScrollPosition() {
        try {
            // A missing number reads as -1. Both must be present for anything to move.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            String extra = getIntent().getStringExtra("intent_extra");
            // The extras are removed right after reading, so one intent restores only once, even
            // across later resumes.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");
            // If both numbers are present but intent_extra is absent, equalsIgnoreCase on null
            // throws and the catch skips the restore.
            if (tmp1 != -1 && tmp2 != -1) {
                if (extra.equalsIgnoreCase("multiselect_search_albums")) {
                    albumGridView.setSelection(tmp1);
                } else {
                    if (extra.equalsIgnoreCase("multiselect_search_artists")) {
                        artistListView.setSelectionFromTop(tmp1, tmp2);
                    } else {
                        songListView.setSelectionFromTop(tmp1, tmp2);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onToggled(boolean toggled) {
        loadLibrary();
        dismissLoadingDialog();
    }

    @Override
    public void onChanged(boolean toggled) {
        finish();
    }

    // Normalizes spelling variants so that search matches loosely
    public String normalizeQuery(String text) {
        // Replacements run in the order listed, each on the output of the one before, so an
        // earlier rule can create or break a match for a later one. Example: "shaan" becomes
        // "shan" through aa→a, then "san" through sh→s. The query "shan" also ends as "san", so it
        // matches. The rules are lowercase, and callers lowercase first. A null input throws
        // inside the try and comes back as null.
        try {
            text = text.replace("-", " ");
            text = text.replace("_", " ");
            text = text.replace(".", "");
            text = text.replace("au", "o");
            text = text.replace("aa", "a");
            text = text.replace("ee", "i");
            text = text.replace("oo", "u");
            text = text.replace("ai", "e");
            text = text.replace("sh", "s");
            text = text.replace("q", "k");
            text = text.replace("gh", "g");
            text = text.replace("z", "j");
            text = text.replace("ph", "f");
            text = text.replace("chh", "ch");
            text = text.replace("kkh", "kh");
            // Only an n followed by a space is dropped, so it goes from every word except the
            // last. The trim comes afterwards. Example: "mein hun" becomes "mei hun" here and "me
            // hun" after the ei→e rule.
            text = text.replace("n ", " ");
            text = text.replace("aye", "ae");
            text = text.replace("ei", "e");
            text = text.replace("iya", "ia");
            text = text.replace("iyo", "io");
            text = text.replace("ah", "eh");
            text = text.replace("yeh", "ye");
            text = text.replace("in'", "ing");
            text = text.trim();
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Rebuilds the three result lists from the whole library and installs fresh adapters. Each
     * kind is matched in two passes. The first finds fields that start with the query, and the
     * second finds the query right after a space, so prefix hits come before mid-text hits. Each
     * test tries the raw lowercase text and then its normalizeQuery form. The second pass checks
     * by path (songs) or name (albums, artists) so it never re-adds an earlier item. An empty
     * query leaves all three lists empty.
     */
    public void updateSearchResults(String query) {
        // Save scroll positions
        try {
            // setAdapter puts a list back at the top. Saving here and restoring after the swap
            // keeps the user's place while the results change.
            songListState = songListView.onSaveInstanceState();
            albumListState = albumGridView.onSaveInstanceState();
            artistListState = artistListView.onSaveInstanceState();
        } catch (Exception e) {
        }
        // Create empty lists to store the search result
        filteredSongs = new ArrayList<Song>();
        filteredAlbums = new ArrayList<Folder>();
        filteredArtists = new ArrayList<Artist>();
        // Backing list for the EmptySearchAdapter. It gets a single blank entry further down.
        ArrayList<String> choices = new ArrayList<String>();
        // Find the results matching the search query
        if (!searchQuery.isEmpty() && searchQuery.length() > 0) {
            // One try covers every pass. An exception from any item, such as a null title, ends
            // the search there and keeps only what was found so far.
            try {
                // Find songs that start with the query
                for (int i = 0; i < allSongs.size(); i++) {
                    // Prefix pass over songs: title first, then album, then artist, and the first
                    // match adds the song. Example with query "lov": a song titled "Love Me" is
                    // added on its title, and "Tonight", whose getArtist() is "Lovebirds", is
                    // added on the artist test.
                    if (allSongs.get(i).getTitle().toLowerCase().startsWith(searchQuery.toLowerCase()) ||
                            normalizeQuery(allSongs.get(i).getTitle().toLowerCase()).startsWith(normalizeQuery(searchQuery.toLowerCase()))) {
                        // No duplicate check is needed here. The list was empty when this pass
                        // began, and each library entry is visited once.
                        filteredSongs.add(allSongs.get(i));
                    } else {
                        if ((allSongs.get(i).getAlbum().toLowerCase().startsWith(searchQuery.toLowerCase()) ||
                                normalizeQuery(allSongs.get(i).getAlbum().toLowerCase()).startsWith(normalizeQuery(searchQuery.toLowerCase())))
                                && !isSongInResults(allSongs.get(i).getPath())) {
                            filteredSongs.add(allSongs.get(i));
                        } else {
                            if ((allSongs.get(i).getArtist().toLowerCase().startsWith(searchQuery.toLowerCase()) ||
                                    normalizeQuery(allSongs.get(i).getArtist().toLowerCase()).startsWith(normalizeQuery(searchQuery.toLowerCase())))
                                    && !isSongInResults(allSongs.get(i).getPath())) {
                                filteredSongs.add(allSongs.get(i));
                            }
                        }
                    }
                }
                // Find songs that contain the query
                for (int i = 0; i < allSongs.size(); i++) {
                    // Word-start pass: the query must follow a space. "love" therefore matches
                    // "True Love" but not "Glove". Songs the prefix pass already added are skipped
                    // by path.
                    if ((allSongs.get(i).getTitle().toLowerCase().contains(" " + searchQuery.toLowerCase()) ||
                            normalizeQuery(allSongs.get(i).getTitle().toLowerCase()).contains(" " + normalizeQuery(searchQuery.toLowerCase())))
                            && !isSongInResults(allSongs.get(i).getPath())) {
                        filteredSongs.add(allSongs.get(i));
                    } else {
                        if ((allSongs.get(i).getAlbum().toLowerCase().contains(" " + searchQuery.toLowerCase()) ||
                                normalizeQuery(allSongs.get(i).getAlbum().toLowerCase()).contains(" " + normalizeQuery(searchQuery.toLowerCase())))
                                && !isSongInResults(allSongs.get(i).getPath())) {
                            filteredSongs.add(allSongs.get(i));
                        } else {
                            if ((allSongs.get(i).getArtist().toLowerCase().contains(" " + searchQuery.toLowerCase()) ||
                                    normalizeQuery(allSongs.get(i).getArtist().toLowerCase()).contains(" " + normalizeQuery(searchQuery.toLowerCase())))
                                    && !isSongInResults(allSongs.get(i).getPath())) {
                                filteredSongs.add(allSongs.get(i));
                            }
                        }
                    }
                }
                // Store all filtered songs' uris in the array
                songUris = new String[filteredSongs.size()];
                for (int i = 0; i < filteredSongs.size(); i++) {
                    songUris[i] = filteredSongs.get(i).getPath();
                }
                // Find albums that start with the query
                for (int i = 0; i < allAlbums.size(); i++) {
                    // Albums are tested on getName() first and getFolder() second. The duplicate
                    // check for the folder test compares only result names, ignoring case.
                    if (allAlbums.get(i).getName().toLowerCase().startsWith(searchQuery.toLowerCase()) ||
                            normalizeQuery(allAlbums.get(i).getName().toLowerCase()).startsWith(normalizeQuery(searchQuery.toLowerCase()))) {
                        filteredAlbums.add(allAlbums.get(i));
                    } else {
                        if ((allAlbums.get(i).getFolder().toLowerCase().startsWith(searchQuery.toLowerCase()) ||
                                normalizeQuery(allAlbums.get(i).getFolder().toLowerCase()).startsWith(normalizeQuery(searchQuery.toLowerCase())))
                                && !isAlbumInResults(allAlbums.get(i).getName(), allAlbums.get(i).getFolder())) {
                            filteredAlbums.add(allAlbums.get(i));
                        }
                    }
                }
                // Find albums that contain the query
                for (int i = 0; i < allAlbums.size(); i++) {
                    // Same word-start rule as for songs, applied to both Folder strings. Albums
                    // already listed by name are skipped.
                    if ((allAlbums.get(i).getName().toLowerCase().contains(" " + searchQuery.toLowerCase()) ||
                            normalizeQuery(allAlbums.get(i).getName().toLowerCase()).contains(" " + normalizeQuery(searchQuery.toLowerCase())))
                            && !isAlbumInResults(allAlbums.get(i).getName(), allAlbums.get(i).getFolder())) {
                        filteredAlbums.add(allAlbums.get(i));
                    } else {
                        if ((allAlbums.get(i).getFolder().toLowerCase().contains(" " + searchQuery.toLowerCase()) ||
                                normalizeQuery(allAlbums.get(i).getFolder().toLowerCase()).contains(" " + normalizeQuery(searchQuery.toLowerCase())))
                                && !isAlbumInResults(allAlbums.get(i).getName(), allAlbums.get(i).getFolder())) {
                            filteredAlbums.add(allAlbums.get(i));
                        }
                    }
                }
                // Find artists that start with the query
                for (int i = 0; i < allArtists.size(); i++) {
                    // Artists have one field, so the prefix pass adds without checks. The
                    // word-start pass below skips names already listed, ignoring case.
                    if (allArtists.get(i).getName().toLowerCase().startsWith(searchQuery.toLowerCase()) ||
                            normalizeQuery(allArtists.get(i).getName().toLowerCase()).startsWith(normalizeQuery(searchQuery.toLowerCase()))) {
                        filteredArtists.add(allArtists.get(i));
                    }
                }
                // Find artists that contain the query
                for (int i = 0; i < allArtists.size(); i++) {
                    if ((allArtists.get(i).getName().toLowerCase().contains(" " + searchQuery.toLowerCase()) ||
                            normalizeQuery(allArtists.get(i).getName().toLowerCase()).contains(" " + normalizeQuery(searchQuery.toLowerCase())))
                            && !isArtistInResults(allArtists.get(i).getName())) {
                        filteredArtists.add(allArtists.get(i));
                    }
                }
            } catch (Exception e) {
            }
        }
        // Set the array adapter with the filtered items
        try {
            // New adapters are built on every call, even for an empty query, so no rows from the
            // previous search remain.
            songAdapter = new SongAdapter(this, filteredSongs);
            albumAdapter = new AlbumAdapter(this, filteredAlbums);
            artistAdapter = new ArtistAdapter(this, filteredArtists);
            choices.add("");
            emptyAdapter = new EmptySearchAdapter(this, choices);
            // With an empty query, the real adapters go in over empty lists and the pages are
            // blank. With a non-empty query that has no hits, a page gets the EmptySearchAdapter
            // instead. Example: "zzz" with no matches shows that adapter in all three tabs, and
            // clearing the box blanks them again.
            songListView.setAdapter(searchQuery.length() == 0 || filteredSongs.size() > 0 ? songAdapter : emptyAdapter);
            albumGridView.setAdapter(searchQuery.length() == 0 || filteredAlbums.size() > 0 ? albumAdapter : emptyAdapter);
            artistListView.setAdapter(searchQuery.length() == 0 || filteredArtists.size() > 0 ? artistAdapter : emptyAdapter);
            // Two columns for album cells. One column otherwise, so the single EmptySearchAdapter
            // entry spans the page.
            albumGridView.setNumColumns(filteredAlbums.size() > 0 ? 2 : 1);
        } catch (Exception e) {
        }
        // Restore the scroll positions
        try {
            // Restores the states saved at the start, after the new adapters are installed, so the
            // lists stay near where the user was.
            songListView.onRestoreInstanceState(songListState);
            albumGridView.onRestoreInstanceState(albumListState);
            artistListView.onRestoreInstanceState(artistListState);
        } catch (Exception e) {
        }
    }

    /**
     * Exact, case-sensitive path comparison against the current results, one linear scan per call.
     * The second song pass uses it to avoid re-adding.
     */
    public boolean isSongInResults(String songUri) {
        for (int i = 0; i < filteredSongs.size(); i++) {
            if (filteredSongs.get(i).getPath().equals(songUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only result album names with albumName, ignoring case. Folders with the same name
     * therefore count as one.
     */
    public boolean isAlbumInResults(String albumName, String artistName) {
        for (int i = 0; i < filteredAlbums.size(); i++) {
            if (filteredAlbums.get(i).getName().equalsIgnoreCase(albumName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive name check against the current artist results, used by the word-start pass.
     */
    public boolean isArtistInResults(String artistName) {
        for (int i = 0; i < filteredArtists.size(); i++) {
            if (filteredArtists.get(i).getName().equalsIgnoreCase(artistName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first library Folder whose name equals albumName ignoring case, or null. A null
     * albumName throws. loadLibrary passes each song's getArtist() value as albumName, so that
     * value decides which Folder a song joins.
     */
    public Folder findAlbum(String albumName, String artistName) {
        for (int i = 0; i < allAlbums.size(); i++) {
            if (albumName.equalsIgnoreCase(allAlbums.get(i).getName())) {
                return allAlbums.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the first library Artist whose name equals artistName ignoring case, or null.
     * loadLibrary passes each song's getAlbum() value.
     */
    public Artist findArtist(String artistName) {
        for (int i = 0; i < allArtists.size(); i++) {
            if (artistName.equalsIgnoreCase(allArtists.get(i).getName())) {
                return allArtists.get(i);
            }
        }
        return null;
    }

    // Loads Music Library
    public void loadLibrary() {
        // Rebuilds the library in three separate try blocks and then reapplies the current query.
        // If one block fails, that list stays partly built, and the later blocks still run on
        // whatever allSongs holds. Before binding, addAll throws and allSongs stays a new empty
        // list.
        try {
            allSongs = new ArrayList<Song>();
            allSongs.addAll(musicService.getVisibleSongs());
            // Sort songs by title
            allSongs.sort(new Comparator<Song>() {
                          @Override
                          public int compare(Song s1, Song s2) {
                              // Comparing uppercase copies makes the order ignore case. Example:
                              // "apple" sorts before "Banana", while plain compareTo would put "B"
                              // first.
                              return s1.getTitle().toUpperCase().compareTo(s2.getTitle().toUpperCase());
                          }
                      }
            );
        } catch (Exception e) {
        }
        // Create albums array from Songs array
        try {
            allAlbums = new ArrayList<Folder>();
            // Each song either joins the Folder that findAlbum returns for its getArtist() value
            // or starts a new Folder built from getArtist(), getAlbum() and its own path. Every
            // lookup scans the growing album list, so n songs across m albums cost about n×m
            // comparisons.
            for (int i = 0; i < allSongs.size(); i++) {
                if (findAlbum(allSongs.get(i).getArtist(), allSongs.get(i).getAlbum()) != null) {
                    findAlbum(allSongs.get(i).getArtist(), allSongs.get(i).getAlbum()).addSong(allSongs.get(i));
                } else {
                    Folder tmpAlbum = new Folder(allSongs.get(i).getArtist(), allSongs.get(i).getAlbum(), allSongs.get(i).getPath());
                    tmpAlbum.addSong(allSongs.get(i));
                    allAlbums.add(tmpAlbum);
                }
            }
            // Sort albums alphabetically
            allAlbums.sort(new Comparator<Folder>() {
                               @Override
                               public int compare(Folder f1, Folder f2) {
                                   // Same case-insensitive ordering as the songs, applied to
                                   // Folder names.
                                   return f1.getName().toUpperCase().compareTo(f2.getName().toUpperCase());
                               }
                           }
            );
        } catch (Exception e) {
        }
        // Create artists array from Songs array
        try {
            allArtists = new ArrayList<Artist>();
            // Each song either joins the Artist that findArtist returns for its getAlbum() value
            // or starts a new Artist named by that value. Artists are then sorted by name,
            // ignoring case.
            for (int i = 0; i < allSongs.size(); i++) {
                if (findArtist(allSongs.get(i).getAlbum()) != null) {
                    findArtist(allSongs.get(i).getAlbum()).addSong(allSongs.get(i));
                } else {
                    Artist tmpArtist = new Artist(allSongs.get(i).getAlbum());
                    tmpArtist.addSong(allSongs.get(i));
                    allArtists.add(tmpArtist);
                }
            }
            // Sort artists alphabetically
            allArtists.sort(new Comparator<Artist>() {
                                @Override
                                public int compare(Artist a1, Artist a2) {
                                    return a1.getName().toUpperCase().compareTo(a2.getName().toUpperCase());
                                }
                            }
            );
        } catch (Exception e) {
        }
        // Update the Search Queries' display
        updateSearchResults(searchQuery);
    }

    // Finds out that if a songUri is the current song or not
    public boolean isCurrentSong(String songUri) {
        // Exact comparison with the URI the status timer last recorded, so the result can trail
        // the service by one 200 ms tick. A null songUri throws.
        return songUri.equals(currentSongUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Starts the Refreshing of Files in the Storage and Playlists
    public void refreshButtonClicked(View view) {
        try {
            // The rescan is requested before the dialog appears. If the call throws, for example
            // before binding, no dialog opens and nothing waits for onToggled. The view is not
            // read, which lets menuButtonClicked pass null.
            musicService.saveAndRescan();
            // Show the Loading Dialog
            showLoadingDialog();
        } catch (Exception e) {
        }
    }

    // When the app is resumed or started again
    @Override
    public void onResume() {
        // Start/Bind the service
        try {
            // Starts MainService as a foreground service before binding, so it keeps running after
            // onDestroy unbinds. serviceBound turns true only later, in onServiceConnected.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        // On Resume, Activate the SearchView
        try {
            // The first resume expands the SearchView so typing can begin at once. Later resumes,
            // such as coming back from another screen, clear its focus so the keyboard stays down.
            // Both actions are posted to run 100 ms later on the view's queue.
            if (!resumedOnce) {
                resumedOnce = true;
                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Expand the SearchView on launch
                        searchView.onActionViewExpanded();
                    }
                }, 100);
            } else {
                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clear the focus from SearchView and remove search Keyboard
                        searchView.clearFocus();
                    }
                }, 100);
            }
        } catch (Exception e) {
        }
        // Apply app theme
        applyTheme();
        // Restore the scroll position
        if (serviceBound) {
            // On the first resume the service is not bound yet and the lists are empty.
            // onServiceConnected does this restore after loadLibrary instead.
            restoreScrollPosition();
        }
        super.onResume();
    }

    // Saves activity's state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    // Restores activity's state
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // When the Activity starts
    @Override
    public void onStart() {
        super.onStart();
    }

    // When another Activity is involved
    @Override
    public void onPause() {
        super.onPause();
    }

    // Called when the activity is no longer visible to the user
    @Override
    public void onStop() {
        super.onStop();
    }

    // Called when a new intent is received
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent so that restoreScrollPosition, run at the next bound
            // onResume, reads the extras of the intent just delivered to this running instance.
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    // Before closing the activity
    @Override
    public void onDestroy() {
        // Stop/unBind the service
        try {
            if (serviceBound) {
                // Listeners are removed before unbinding, so the service no longer calls back into
                // this finished activity.
                musicService.removeUiListener((ToggleListener) this);
                musicService.removeQueueListener((ChangeListener) this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        // Cancelling both timers ends their threads, which otherwise go on posting to this
        // activity's handlers after it is destroyed.
        try {
            // Cancel the Timer
            statusTimer.cancel();
            searchTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    // Defines the service connection callback for Player
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service instance
            try {
                // The cast works only for the service's in-process LocalBinder. If it throws,
                // musicService stays null, no listeners are added, and the loadLibrary call below
                // leaves allSongs empty. loadLibrary must come before restoreScrollPosition so the
                // lists have rows to scroll to.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                musicService = binder.getService();
                serviceBound = true;
                musicService.addQueueListener((ChangeListener) ActivitySearch.this);
                musicService.addUiListener((ToggleListener) ActivitySearch.this);
            } catch (Exception e) {

            }
            // Load files from storage
            loadLibrary();
            // Restore scroll positions
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag. The next onResume binds again.
            serviceBound = false;
        }
    };

    // Open's Now Playing activity
    public void bottomClicked(View view) {
        openPlayer();
    }

    // Starts the Now Playing activity
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // Brings an existing player activity to the front instead of stacking a second
                // copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Changes activity's theme
    public void applyTheme() {
        try {
            // Re-reads the preference on every resume, so a theme chosen in ActivityThemes applies
            // on return.
            themeIndex = preferences.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    // Apply the selected Theme (Wallpaper + Navigation bar Color + StatusBar Color)
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            // The status and navigation bar colours set next take effect only when the window
            // draws the system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // Example: themeIndex 1 uses the second wallpaperResIds entry. -1 loads the custom
            // wallpaper file, and values such as 7 or -2 fall back to entry 0.
            if (themeIndex >= 0 && themeIndex < wallpaperResIds.length) {
                window.setBackgroundDrawableResource(wallpaperResIds[themeIndex]);
            } else if (themeIndex == -1) {
                // The file sits under the app's private files directory. If it does not exist, the
                // background is left unchanged.
                File file = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (file.exists()) {
                    Bitmap orgBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    BitmapDrawable orgBitmapDrawable = new BitmapDrawable(orgBitmap);
                    window.setBackgroundDrawable(orgBitmapDrawable);
                }
            } else {
                // Use the default wallpaper
                window.setBackgroundDrawableResource(wallpaperResIds[0]);
            }
        } catch (Exception e) {
        }
    }

    // Opens the wallpapers and themes Activity
    public void themesButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityThemes.class));
        } catch (Exception e) {
        }
    }

    // Opens the Settings Activity
    public void settingsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Show Favorites List Activity
    public void favoritesListButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Closes the activity
    public void backButtonClicked(View view) {
        finish();
    }

    // Open's the queue or playing list Activity
    public void queueButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Opens the songs of the clicked Genre
    public void genreClicked(View view) {
        try {
            // The genre name comes from the tapped row's ViewHolder albumText.
            String genreName = ((ViewHolder) view.getTag()).albumText;
            Intent intent = new Intent(getApplicationContext(), ActivityGenreSongs.class);
            intent.putExtra("genre_name", genreName);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Shows the popup-menu of a Song
    public void openSongMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_song, popup.getMenu());
            popup.show();
            // The anchor is two levels inside the row, and the row carries the ViewHolder whose
            // dateText is the song path. The path is read once when the menu opens, and every
            // action below uses that captured value.
            View relativeLayout = (View) view.getParent().getParent();
            final String songPath = ((ViewHolder) relativeLayout.getTag()).dateText;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem menuItem) {
                    try {
                        // Each menu id maps to one action. Returning false leaves the click
                        // unconsumed.
                        if (menuItem.getItemId() == R.id.play) {
                            playSong(songPath);
                        } else if (menuItem.getItemId() == R.id.play_next) {
                            playSongNext(songPath);
                        } else if (menuItem.getItemId() == R.id.add_to_queue) {
                            addSongToQueue(songPath);
                        } else if (menuItem.getItemId() == R.id.add_to_playlist) {
                            showSongPlaylistMenu(songPath, view);
                        } else if (menuItem.getItemId() == R.id.set_ringtone) {
                            setRingtone(songPath);
                        } else if (menuItem.getItemId() == R.id.share) {
                            shareSong(songPath);
                        } else if (menuItem.getItemId() == R.id.details) {
                            showSongDetails(songPath);
                        } else if (menuItem.getItemId() == R.id.delete) {
                            requestDeleteSong(songPath);
                        } else if (menuItem.getItemId() == R.id.edit_tags) {
                            editSongTags(songPath);
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    // Sets a Song's tags
    public void editSongTags(String path) {
        try {
            startEditTags(path);
        } catch (Exception e) {
        }
    }

    // Starts the Set Tags Activity
    public void startEditTags(String path) {
        try {
            // The editor receives the path as sent_song_uri and is reordered to the front if it is
            // already open.
            Intent intent = new Intent(this, ActivityEditTags.class);
            intent.putExtra("sent_song_uri", path);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Show Song details
    public void showSongDetails(String songPath) {
        try {
            // Looks the song up in the service. A null result shows no dialog.
            Song song = musicService.getSongByPath(songPath);
            if (song != null) {
                LinearLayout linear_layout1 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);
                TextView nameTextView = (TextView) linear_layout1.findViewById(R.id.name);
                TextView albumTextView = (TextView) linear_layout1.findViewById(R.id.album);
                TextView artistTextView = (TextView) linear_layout1.findViewById(R.id.artist);
                TextView durTextView = (TextView) linear_layout1.findViewById(R.id.dur);
                TextView filePathView = (TextView) linear_layout1.findViewById(R.id.file_path);
                TextView fileSizeView = (TextView) linear_layout1.findViewById(R.id.size);
                long durationMs = song.getDuration();
                // Splits milliseconds into hours, minutes and seconds. Example: 3,725,000 ms gives
                // 1 h, 62 min mod 60 = 2 and 3,725 s mod 60 = 5, shown as 01:02:05.
                String duration = String.format(
                        Locale.getDefault(),
                        "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(durationMs),
                        TimeUnit.MILLISECONDS.toMinutes(durationMs) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(durationMs) % TimeUnit.MINUTES.toSeconds(1));
                nameTextView.setText(song.getTitle());
                artistTextView.setText(song.getAlbum());
                albumTextView.setText(song.getArtist());
                durTextView.setText(duration);
                filePathView.setText(song.getPath());
                // Size in MiB from the document's length in bytes. The cast happens before the
                // divisions, so fractions are kept. Example: 5,242,880 bytes gives 5.0.
                float fileSize = (float) DocumentFile.fromSingleUri(this, Uri.parse(song.getPath())).length() / 1024 / 1024;
                fileSizeView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), fileSize));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(linear_layout1);
                builder.show();
            }
        } catch (Exception e) {
        }
    }

    // Plays a Song file directly
    public void playSong(String songPath) {
        try {
            // For the song already current, playback resumes if paused and is left alone if
            // playing. Any other song starts from the beginning.
            if (musicService.getCurrentUri().equals(songPath)) {
                if (!musicService.isPlaying()) {
                    musicService.resumePlayback();
                }
            } else {
                musicService.playSong(songPath);
            }
            // In every case the queue becomes the service's full sorted song list, not the search
            // results. It is labelled as all songs, with the title cleared and the modified and
            // selected flags reset.
            musicService.resetQueues(musicService.getSongUris(musicService.getSortedSongs()));
            musicService.setQueueTitle("");
            musicService.setQueueType(getString(R.string.all_songs));
            musicService.setQueueModified(false);
            musicService.setQueueSelected(false);
        } catch (Exception e) {
        }
    }

    // Plays a Song after the current one
    public void playSongNext(String songPath) {
        try {
            musicService.enqueueNextSong(songPath);
        } catch (Exception e) {
        }
    }

    // Adds a Song to the end of the current Playing Queue
    public void addSongToQueue(String songPath) {
        try {
            musicService.enqueueLastSong(songPath);
        } catch (Exception e) {
        }
    }

    // Shows Songs Playlists to the User and add the Song to the selected Playlist
    public void showSongPlaylistMenu(String songPath, View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            try {
                // Each playlist becomes item id i in group 1 at order i + 1, so the click handler
                // uses the id as an index into getPlaylists(). Example: three playlists get ids 0,
                // 1 and 2.
                for (int i = 0; i < musicService.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i + 1, ((Playlist) musicService.getPlaylists().get(i)).getName());
                }
            } catch (Exception e) {
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        // Only the XML item R.id.make_playlist is handled separately. Any other id
                        // is taken as a playlist index.
                        if (menuItem.getItemId() == R.id.make_playlist) {
                            addSongToNewPlaylist(songPath);
                        } else {
                            addSongToPlaylistAt(songPath, menuItem.getItemId());
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    // Adds a Song to an existing Playlist
    public void addSongToPlaylistAt(String songPath, final int index) {
        try {
            // Turns the index back into a playlist name when the item is clicked and adds the song
            // by that name. An out-of-range index throws and is ignored.
            musicService.addSongToPlaylist(((Playlist) musicService.getPlaylists().get(index)).getName(), songPath);
        } catch (Exception e) {
        }
    }

    // Sets the Ringtone
    public void setRingtone(String songPath) {
        try {
            // Setting the default ringtone needs the write-settings grant. Without it, the user
            // gets a toast and this app's grant screen, and must pick the menu item again
            // afterwards because nothing retries.
            if (Settings.System.canWrite(this)) {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(songPath));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                // The package: URI opens the grant screen for this app directly rather than the
                // general list.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    // Shares a song
    public void shareSong(String songPath) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            // Sends the song as an audio stream through the system chooser.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(songPath));
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {
        }
    }

    // Shows the popup-menu of an Artist
    public void openArtistMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_artist, popup.getMenu());
            popup.show();
            // Here the ViewHolder is on the anchor's direct parent, one level up, while songs use
            // two levels and albums three.
            View relativeLayout = (View) view.getParent();
            final String artistName = ((ViewHolder) relativeLayout.getTag()).artistText;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.play) {
                            // Play starts the artist's first song and queues all of the artist's
                            // songs under the artist's name. With no songs, get(0) throws and
                            // nothing changes. Each branch asks the service for the artist's songs
                            // again.
                            musicService.playSong(musicService.getSongsByArtist(artistName).get(0).getPath());
                            musicService.resetQueues(musicService.getSongUris(musicService.getSongsByArtist(artistName)));
                            musicService.setQueueTitle(artistName);
                            musicService.setQueueType(getString(R.string.artist));
                            musicService.setQueueModified(false);
                            musicService.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_artist), Toast.LENGTH_SHORT).show();
                        } else if (menuItem.getItemId() == R.id.play_next) {
                            // Play next and add to queue pass the artist's song URIs to the front
                            // or the end of the queue.
                            musicService.enqueueNext(musicService.getSongUris(musicService.getSongsByArtist(artistName)));
                        } else if (menuItem.getItemId() == R.id.add_to_queue) {
                            musicService.enqueueLast(musicService.getSongUris(musicService.getSongsByArtist(artistName)));
                        } else if (menuItem.getItemId() == R.id.add_to_playlist) {
                            showSongsPlaylistMenu(musicService.getSongPaths(musicService.getSongsByArtist(artistName)), view);
                        } else if (menuItem.getItemId() == R.id.rename) {
                            renameArtist(artistName);
                        } else if (menuItem.getItemId() == R.id.share) {
                            shareSongs(musicService.getSongPaths(musicService.getSongsByArtist(artistName)));
                        } else if (menuItem.getItemId() == R.id.delete) {
                            requestDeleteSongs(musicService.getSongPaths(musicService.getSongsByArtist(artistName)));
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    // Show Song Playlists to the User and add the Songs to the selected Playlist
    public void showSongsPlaylistMenu(ArrayList<String> songPaths, View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
            try {
                for (int i = 0; i < musicService.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i + 1, ((Playlist) musicService.getPlaylists().get(i)).getName());
                }
            } catch (Exception e) {
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    try {
                        // Same playlist menu as for one song, but a new playlist here goes through
                        // showCreatePlaylistDialog with every path.
                        if (menuItem.getItemId() == R.id.make_playlist) {
                            showCreatePlaylistDialog(songPaths);
                        } else {
                            addSongsToPlaylistAt(songPaths, menuItem.getItemId());
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    // Renames an Artist
    public void renameArtist(String artistName) {
        try {
            final ArrayList<String> songPaths = new ArrayList<String>();
            // The artist's song paths reach the editor through the service's setQueueSongs, not
            // through the intent, which carries only edit_type rename_artist. With no songs, a
            // toast appears and the editor does not open.
            songPaths.addAll(musicService.getSongPaths(musicService.getSongsByArtist(artistName)));
            if (songPaths.size() > 0) {
                musicService.setQueueSongs(songPaths);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_artist");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // Adds Songs to an existing Playlist
    public void addSongsToPlaylistAt(ArrayList<String> songPaths, final int index) {
        try {
            musicService.addSongsToPlaylist(((Playlist) musicService.getPlaylists().get(index)).getName(), songPaths);
        } catch (Exception e) {
        }
    }

    // Shows the popup-menu of an Album
    public void openAlbumMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_album, popup.getMenu());
            popup.show();
            // Album cells nest the anchor deeper, so the ViewHolder is three parents up. Its
            // titleText and artistText pick the album for every action.
            View relativeLayout = (View) view.getParent().getParent().getParent();
            final String albumName = ((ViewHolder) relativeLayout.getTag()).titleText;
            final String artistName = ((ViewHolder) relativeLayout.getTag()).artistText;
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem menuItem) {
                    try {
                        if (menuItem.getItemId() == R.id.play) {
                            // Play starts the album's first song and queues the whole album under
                            // its name. An album with no songs throws at get(0), and nothing
                            // changes.
                            musicService.playSong(musicService.getSongsByAlbum(albumName, artistName).get(0).getPath());
                            musicService.resetQueues(musicService.getSongUris(musicService.getSongsByAlbum(albumName, artistName)));
                            musicService.setQueueTitle(albumName);
                            musicService.setQueueType(getString(R.string.album));
                            musicService.setQueueModified(false);
                            musicService.setQueueSelected(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();
                        } else if (menuItem.getItemId() == R.id.play_next) {
                            musicService.enqueueNext(musicService.getSongUris(musicService.getSongsByAlbum(albumName, artistName)));
                        } else if (menuItem.getItemId() == R.id.add_to_queue) {
                            musicService.enqueueLast(musicService.getSongUris(musicService.getSongsByAlbum(albumName, artistName)));
                        } else if (menuItem.getItemId() == R.id.add_to_playlist) {
                            showSongsPlaylistMenu(musicService.getSongPaths(musicService.getSongsByAlbum(albumName, artistName)), view);
                        } else if (menuItem.getItemId() == R.id.rename) {
                            renameAlbum(albumName, artistName);
                        } else if (menuItem.getItemId() == R.id.change_cover) {
                            // Cover changes and renames both hand the songs over through
                            // setQueueSongs before opening their editor screens.
                            changeAlbumCover(albumName, artistName);
                        } else if (menuItem.getItemId() == R.id.share) {
                            shareSongs(musicService.getSongPaths(musicService.getSongsByAlbum(albumName, artistName)));
                        } else if (menuItem.getItemId() == R.id.delete) {
                            requestDeleteSongs(musicService.getSongPaths(musicService.getSongsByAlbum(albumName, artistName)));
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    // Sets an Album's cover Image
    public void changeAlbumCover(String albumName, String artistName) {
        try {
            final ArrayList<String> songPaths = new ArrayList<String>();
            // Same hand-off as renameArtist, but it opens ActivityEditTags3 with edit_type
            // change_cover. No songs means a toast.
            songPaths.addAll(musicService.getSongPaths(musicService.getSongsByAlbum(albumName, artistName)));
            if (songPaths.size() > 0) {
                musicService.setQueueSongs(songPaths);
                Intent intent = new Intent(this, ActivityEditTags3.class);
                intent.putExtra("edit_type", "change_cover");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // Renames an Album
    public void renameAlbum(String albumName, String artistName) {
        try {
            final ArrayList<String> songPaths = new ArrayList<String>();
            // The album's paths go to the service first, and then ActivityEditTags2 opens with
            // edit_type rename_album.
            songPaths.addAll(musicService.getSongPaths(musicService.getSongsByAlbum(albumName, artistName)));
            if (songPaths.size() > 0) {
                musicService.setQueueSongs(songPaths);
                Intent intent = new Intent(this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_album");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // Shares multiple files
    public void shareSongs(ArrayList<String> songPaths) {
        try {
            // Each path becomes a Uri in one list sent with ACTION_SEND_MULTIPLE. An empty list
            // still opens the chooser.
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < songPaths.size(); i++) {
                uris.add(Uri.parse(songPaths.get(i)));
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        } catch (Exception e) {
        }
    }

    // Opens the MultiSelect Activity for Search Songs
    public void openSongMultiSelect(String path) {
        try {
            // Records the first visible position and that row's top in pixels, so the multi-select
            // screen can open at the same scroll. Example: with item 12 first and scrolled 30 px
            // past the edge, tmp1 is 12 and tmp2 is -30. On an empty list getChildAt(0) is null,
            // and the exception cancels the launch.
            int tmp1 = songListView.getFirstVisiblePosition();
            int tmp2 = songListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectSearchSongs.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", path);
                intent.putExtra("intent_extra", "search_songs");
                intent.putExtra("search_query", searchQuery);
            } catch (Exception e) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Opens the MultiSelect Activity for Search Albums
    public void openMultiSelectAlbums(String albumName, String artistName) {
        try {
            // For the grid, tmp1 is the first visible cell. The album and artist names travel as
            // tmp3 and tmp4.
            int tmp1 = albumGridView.getFirstVisiblePosition();
            int tmp2 = albumGridView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectSearchAlbums.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", albumName);
                intent.putExtra("tmp4", artistName);
                intent.putExtra("intent_extra", "search_albums");
                intent.putExtra("search_query", searchQuery);
            } catch (Exception e) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Opens the MultiSelect Activity for Search Artists
    public void openArtistMultiSelect(String artistName) {
        try {
            // Same extras for the artist list, with the artist name as tmp3.
            int tmp1 = artistListView.getFirstVisiblePosition();
            int tmp2 = artistListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectSearchArtists.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("tmp3", artistName);
                intent.putExtra("intent_extra", "search_artists");
                intent.putExtra("search_query", searchQuery);
            } catch (Exception e) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Opens the songs of the clicked Artist
    public void artistClicked(View view) {
        try {
            // The artist name comes from the row's ViewHolder artistText.
            String artistName = ((ViewHolder) view.getTag()).artistText;
            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            intent.putExtra("artist_name", artistName);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Opens the songs of the clicked Album
    public void albumClicked(View view) {
        try {
            // The album is identified by both the cell's titleText and its artistText.
            String albumName = ((ViewHolder) view.getTag()).titleText;
            String artistName = ((ViewHolder) view.getTag()).artistText;
            Intent intent = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            intent.putExtra("album_name", albumName);
            intent.putExtra("artist_name", artistName);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Plays the selected item in the Searched List on click
    public void songClicked(View view) {
        try {
            // Same play-or-resume rule as playSong, using the path in the tapped row's ViewHolder
            // dateText.
            if (musicService.getCurrentUri().equals(((ViewHolder) view.getTag()).dateText)) {
                if (!musicService.isPlaying()) {
                    musicService.resumePlayback();
                }
            } else {
                musicService.playSong(((ViewHolder) view.getTag()).dateText);
            }
            // The queue is again the full sorted library, labelled as all songs.
            musicService.resetQueues(musicService.getSongUris(musicService.getSortedSongs()));
            musicService.setQueueTitle("");
            musicService.setQueueType(getString(R.string.all_songs));
            musicService.setQueueModified(false);
            musicService.setQueueSelected(false);
        } catch (Exception e) {
        }
    }

    // Opens up the Equalizer Activity
    public void eqButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityEqualizer.class));
        } catch (Exception e) {
        }
    }

    // Opens up the Lyrics Activity
    public void lyricsButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityLyrics.class));
        } catch (Exception e) {
        }
    }

    // Shows Sleep Timer Dialog
    public void sleepTimerButtonClicked(View view) {
        try {
            AlertDialog.Builder builder;
            final LinearLayout linear_layout1 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView sleepTimerTextView = (TextView) linear_layout1.findViewById(R.id.sleep_timer_txt);
            final SeekBar sleepTimerSetSeekBar = (SeekBar) linear_layout1.findViewById(R.id.sleep_timer_seekbar);
            sleepTimerChanged = false;
            // The remaining time comes in milliseconds. Dividing by 1000 gives seconds, and the
            // value is capped at 10,800 s (three hours) before ImageUtils.secondsToMinutes
            // converts it for the seek bar. Example: 2,700,000 ms becomes 2,700 s.
            sleepMinutes = (int) (musicService.getSleepTimerRemaining() / 1000);
            if (sleepMinutes > 60 * 60 * 3) {
                sleepMinutes = 60 * 60 * 3;
            }
            sleepMinutes = ImageUtils.secondsToMinutes(sleepMinutes);
            // The progress is set before the listener is attached, so this starting value does not
            // raise sleepTimerChanged.
            sleepTimerSetSeekBar.setProgress(sleepMinutes);
            if (sleepMinutes == 0) {
                sleepTimerTextView.setText(getString(R.string.off));
            } else {
                String timeDisplayValue = String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes);
                sleepTimerTextView.setText(timeDisplayValue);
            }
            sleepTimerSetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0) {
                        sleepTimerTextView.setText(getString(R.string.off));
                    } else {
                        String timeDisplayValue = String.format(
                                Locale.getDefault(),
                                getString(R.string.this_many_minutes),
                                sleepMinutes);
                        sleepTimerTextView.setText(timeDisplayValue);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Fires at each step of a drag and marks the value as changed. The label reads
                    // "off" at 0 and shows the formatted minute count otherwise.
                    sleepMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepMinutes == 0) {
                        sleepTimerTextView.setText(getString(R.string.off));
                    } else {
                        String timeDisplayValue = String.format(
                                Locale.getDefault(),
                                getString(R.string.this_many_minutes),
                                sleepMinutes);
                        sleepTimerTextView.setText(timeDisplayValue);
                    }
                }
            });
            builder = new AlertDialog.Builder(this);
            builder.setView(linear_layout1);
            // The dialog cannot be cancelled, so only OK or Cancel closes it.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK restarts the timer only if the bar moved, converting minutes to
                            // milliseconds: 15 gives 900,000. Moving the bar back to 0 still sends
                            // 0. The toast appears for any nonzero value, even an unchanged one.
                            if (sleepTimerChanged) {
                                musicService.startSleepTimer(sleepMinutes * 60 * 1000L);
                            }
                            if (sleepMinutes != 0) {
                                Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }

    // Shows up menu options
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_main_search, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem menuItem) {
                    try {
                        // Each item goes to its button handler with a null view, because none of
                        // these four handlers reads its view.
                        if (menuItem.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if (menuItem.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (menuItem.getItemId() == R.id.equalizer) {
                            eqButtonClicked(null);
                        } else if (menuItem.getItemId() == R.id.settings) {
                            settingsButtonClicked(null);
                        }
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    // Asks User to confirm deleting a Song
    public void requestDeleteSong(final String songPath) {
        try {
            confirmDeleteSong(songPath);
        } catch (Exception e) {
        }
    }

    // Let's the User confirm the Song's file deletion
    public void confirmDeleteSong(final String songPath) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.delete_song));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // This dialog closes before the delete starts, and deleteSongFile then
                            // opens its own blocking dialog.
                            dialog.cancel();
                            deleteSongFile(songPath);
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }

    // Asks for a name and creates an empty Playlist
    public void createPlaylistButtonClicked(View view) {
        try {
            final LinearLayout linear_layout1 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText nameEdittext = (EditText) linear_layout1.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(linear_layout1);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The name is trimmed, and a blank name only shows a toast. The dialog
                            // closes either way, so the user must reopen it to try again.
                            String name = nameEdittext.getText().toString().trim();
                            if (!name.isEmpty()) {
                                musicService.createPlaylist(name);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a name and creates a playlist that already holds songPaths. The multi-song playlist
     * menu uses it, with the same trimming and blank-name toast as createPlaylistButtonClicked.
     */
    public void showCreatePlaylistDialog(final ArrayList<String> songPaths) {
        try {
            AlertDialog.Builder builder;
            final LinearLayout linear_layout1 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText nameEdittext = (EditText) linear_layout1.findViewById(R.id.edit_text);
            builder = new AlertDialog.Builder(this);
            builder.setView(linear_layout1);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String name = nameEdittext.getText().toString().trim();
                            if (!name.isEmpty()) {
                                musicService.createPlaylistWithSongs(songPaths, name);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }

    // Asks User to confirm deleting some Song files
    public void requestDeleteSongs(final ArrayList<String> songPaths) {
        try {
            confirmDeleteSongs(songPaths);
        } catch (Exception e) {
        }
    }

    /**
     * Confirms, then hands the whole list to deleteSongs. Cancel leaves the files alone.
     */
    public void confirmDeleteSongs(final ArrayList<String> songPaths) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            deleteSongs(songPaths);
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }

    // Deletes the Song's file based on it's path
    public void deleteSongFile(final String path) {
        // Don't let the User to interact with the App
        LinearLayout linear_layout2 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(linear_layout2);
        builder.setCancelable(false);
        // The dialog cannot be cancelled, so it stays until SingleDeleteDone closes it.
        final AlertDialog ignoreActionDialog = builder.show();
        // This Handler is created here on the UI thread, so the posted result, its toast and the
        // service update run there.
        Handler handler = new Handler();
        new SingleFileDeleteTask(this, this, Uri.parse(path), null, "", handler, ignoreActionDialog, path).start();
    }

    // Adds song file to a new Playlist
    public void addSongToNewPlaylist(final String songPath) {
        try {
            // Wraps the single path in a list so createPlaylistWithSongs can be reused.
            final ArrayList<String> songPaths = new ArrayList<String>();
            songPaths.add(songPath);
            LinearLayout linear_layout1 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            EditText edittext1 = (EditText) linear_layout1.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(linear_layout1);
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String name = edittext1.getText().toString().trim();
                            if (!name.isEmpty()) {
                                musicService.createPlaylistWithSongs(songPaths, name);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (Exception e) {
        }
    }

    // Shows a Loading Dialog
    public void showLoadingDialog() {
        try {
            LinearLayout linear_layout3 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(linear_layout3);
            builder.setCancelable(false);
            // Kept in loadingDialog so dismissLoadingDialog can close it when onToggled arrives.
            loadingDialog = builder.show();
        } catch (Exception e) {
        }
    }

    // Dismisses the Loading Dialog
    public void dismissLoadingDialog() {
        try {
            // Null before any refresh, in which case there is nothing to close.
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        } catch (Exception e) {
        }
    }

    // Plays or Pause button clicked
    public void playPauseButtonClicked(View view) {
        try {
            // Chooses from the playing flag that the status timer refreshes every 200 ms.
            if (playing) {
                musicService.pausePlayback();
            } else {
                musicService.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    // Skip to Prev button clicked
    public void prevButtonClicked(View view) {
        try {
            musicService.restartOrPrevious();
        } catch (Exception e) {
        }
    }

    // Skip to Next button clicked
    public void nextButtonClicked(View view) {
        try {
            musicService.skipToNext();
        } catch (Exception e) {
        }
    }

    // Deletes the Song files based on their paths
    public void deleteSongs(final ArrayList<String> songPaths) {
        // Don't let the User to interact with the App
        LinearLayout linear_layout2 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(linear_layout2);
        builder.setCancelable(false);
        final AlertDialog ignoreActionDialog = builder.show();
        // Convert the paths to uris
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < songPaths.size(); i++) {
            uris.add(Uri.parse(songPaths.get(i)));
        }
        Handler handler = new Handler();
        // The task gets both the URIs to delete and the original paths. MultiDeleteDone later
        // removes those paths from the service.
        new MultiDeleteTask(this, this, uris, null, "", handler, ignoreActionDialog, songPaths).start();
    }

    /**
     * Deletes one document by URI, using the context and uri inherited from UriLoaderThread. Any
     * exception counts as a failure, and the result is posted to handler as a SingleDeleteDone.
     */
    class SingleFileDeleteTask extends UriLoaderThread {

        final ActivitySearch search;
        final Handler handler;
        final AlertDialog dialog;
        final String path;

        SingleFileDeleteTask(ActivitySearch search, Context context, Uri uri, String type, String coverPath,
                             Handler handler, AlertDialog dialog, String path) {
            super(context, uri, type, coverPath);
            this.search = search;
            this.handler = handler;
            this.dialog = dialog;
            this.path = path;
        }

        @Override
        public void run() {
            boolean res = false;
            try {
                res = DocumentFile.fromSingleUri(context, uri).delete();
            } catch (Exception e) {
            }
            // Posting sends the outcome back to the handler's thread, where the dialog and toast
            // are touched.
            handler.post(new SingleDeleteDone(this, res));
        }
    }

    /**
     * Carries the boolean delete result in SetEnabledTask's value field.
     */
    class SingleDeleteDone extends SetEnabledTask {

        final SingleFileDeleteTask task;

        SingleDeleteDone(SingleFileDeleteTask task, boolean result) {
            super(result);
            this.task = task;
        }

        @Override
        public void run() {
            // Runs on the handler's thread. The blocking dialog closes first; then, only if the
            // delete succeeded, the toast shows and the song is removed from the service.
            task.dialog.cancel();
            if (value) {
                Toast.makeText(task.search.getApplicationContext(), task.search.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                task.search.musicService.removeSong(task.path);
            }
        }
    }
}
