package renvania.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.Artist;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongCollection;
import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Registered with the service in onServiceConnected as both a UI listener (onToggled, which
 * reloads the lists once a library load ends) and a queue listener (onChanged, which closes this
 * screen). Both are removed again in onDestroy before unbinding.
 */
public class ActivityMain extends LocalizedActivity implements ToggleListener, ChangeListener {

    // Declaring variables
    SharedPreferences settings; // handle storage for settings
    /**
     * Editor used by onCreate (launch counter) and rateApp (ratings flag); both call commit(),
     * which writes synchronously, so the value is on disk before the next step runs.
     */
    SharedPreferences.Editor settingsEditor;
    // UI Variables
    LinearLayout root, header;
    LinearLayout bottom;
    TextView songNameView, artistNameView;
    ImageView playPauseButton, albumArtView;
    ImageView shuffleButton, createPlaylistButton, favoritesButton;
    /**
     * These list views are not part of the activity layout; onCreate inflates them on their own
     * and hands them to the ViewPagerAdapter as pages in the order playlists, songs, artists,
     * folders, albums, genres, the same order used for currentTab.
     */
    ListView playlistsView, songsView, artistsView, foldersView, genresView;
    GridView albumsView;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TabLayout tabLayout;

    LayoutInflater inflater;

    /**
     * Rebuilt from scratch on every reloadLibrary call, so a reference held from before a reload
     * points to the previous data.
     */
    PlaylistAdapter playlistAdapter;
    SongAdapter songAdapter;
    ArtistAdapter artistAdapter;
    FolderAdapter folderAdapter;
    AlbumAdapter albumAdapter;
    GenreAdapter genreAdapter;
    /**
     * Placeholder adapters backed by a one-element list holding an empty string, so an empty tab
     * shows exactly one placeholder row instead of nothing; emptyListAdapter is shared by five of
     * the six views.
     */
    EmptySearchAdapter emptyPlaylistAdapter;
    EmptyFoldersAdapter emptyListAdapter;

    /**
     * Assigned by showScanningDialog and closed by dismissScanDialog; the reference is kept after
     * cancel, so dismissScanDialog may cancel an already closed dialog.
     */
    androidx.appcompat.app.AlertDialog scanDialog;

    // Parcelable for saving and restoring Listview scroll positions
    Parcelable songsScroll;
    /**
     * Filled at the start of reloadLibrary and restored at its end, so replacing the adapters does
     * not jump each list back to its first row.
     */
    Parcelable playlistsScroll;
    Parcelable artistsScroll;
    Parcelable foldersScroll;
    Parcelable albumsScroll;
    Parcelable genresScroll;

    // Player-Related variables
    Intent serviceIntent;
    /**
     * Last playback state the UI poll saw; the play/pause icon is only reset when
     * service.isPlaying() differs from it, and playPauseButtonClicked decides between pause and
     * resume from this cached value, which can lag the service by up to one 200 ms tick.
     */
    boolean playing = false;
    /**
     * Starts empty, so the first poll that sees any current URI treats it as a song change and
     * fills in title, artist and cover.
     */
    String currentSongPath = "";
    /**
     * Set from the start_screen preference in onCreate, updated by onPageSelected, and re-applied
     * by reloadLibrary so a reload never switches the visible tab.
     */
    int currentTab = 1; // keeps track of current visible tab .. 0 = playlists, 1 = all songs, 2 = artists, 3 = folders, 4 = albums, 5 = genres

    // Timer
    Timer uiTimer, scanTimer;
    /**
     * Both handlers are created on the main thread; TimerTask.run executes on the Timer's own
     * thread, so the tasks only post Runnables here and every view update happens on the main
     * thread.
     */
    Handler uiHandler, scanHandler;
    TimerTask uiTask, scanTask;

    // Handle to service
    MainService service;
    /**
     * True from onServiceConnected until onDestroy unbinds or the system reports a disconnect;
     * onResume and startAndBindService check it so the service is not started and bound twice.
     */
    boolean serviceBound = false;

    // Lists
    ArrayList<Song> songs; // songs
    /**
     * Same order as songs after sorting; songClicked, playSongFromList and shuffleButtonClicked
     * pass it to resetQueues, so the play queue follows the order shown on the songs tab.
     */
    String[] allSongPaths; // paths of all songs

    ArrayList<Artist> artists; // artists
    ArrayList<SongGroup> genres; // genres
    ArrayList<Playlist> playlists; // playlists
    ArrayList<Folder> albums; // albums
    ArrayList<SongCollection> folders; // folders

    /**
     * Non-null only while the scanning dialog is open; updateScanProgress tests this field, so
     * polls that arrive after dismissScanDialog cleared it change nothing.
     */
    TextView scanSongsText = null;
    TextView scanFilesText = null;
    androidx.appcompat.app.AlertDialog permissionDialog;
    /**
     * Working value for the sleep timer dialog; sleepTimerButtonClicked holds seconds in it
     * briefly and then converts it to minutes, and the seek bar callbacks keep it in minutes.
     */
    int sleepTimerMinutes = 0;
    /**
     * Reset to false each time the dialog opens and set only by the seek bar's onProgressChanged,
     * so pressing OK without touching the bar leaves the running timer alone.
     */
    boolean sleepTimerChanged = false;
    /**
     * Starts true so the first onResume binds the service straight away; only onActivityResult
     * sets it to false, when read permission is still missing after the settings screen returns.
     */
    boolean permissionGranted = true;
    /**
     * Incremented and committed on every onCreate; onBackPressed offers the rating screen once it
     * reaches 20 and ratings_given is still false.
     */
    long appStartCount = 0;
    boolean ratingsGiven = false;


    // wallpapers & themes
    int theme8 = 0;
    int startScreen = 1;

    /**
     * Indexed by theme8 in applyWindowTheme; values 0 and 1 select these two drawables, -1 selects
     * a custom file, and any other value falls back to index 0.
     */
    int[] themeWallpapers = {R.drawable.z_bk_1, R.drawable.z_bk_2};

    // Service connection to bind to the music service to control audio playback and get audio data
    // and update ui appropriately
    ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService succeeds; it stores the service, marks it
        // bound, registers this activity for both callbacks, then decides between showing scan
        // progress and building the lists.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                // get Service
                ActivityMain.this.service = binder.getService();
                ActivityMain.this.serviceBound = true;
                // The casts pick the listener overloads; registration has to come before the
                // loading check so an onToggled fired right after the scanning dialog opens is
                // still delivered here.
                ActivityMain.this.service.addQueueListener((ChangeListener) ActivityMain.this);
                ActivityMain.this.service.addUiListener((ToggleListener) ActivityMain.this);
            } catch (Exception e) {
                //
            }

            // While the service is still loading, the lists are not built yet; the scanning dialog
            // polls progress and onToggled later calls reloadLibrary and dismisses it. Otherwise
            // the lists are built now and any scroll position brought back by the intent is
            // applied on top of them, which needs the views already filled.
            if (ActivityMain.this.service.loading) {
                showScanningDialog();
            } else {
                ActivityMain.this.reloadLibrary();
                ActivityMain.this.applyIntentSelection();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the next onResume sees serviceBound false and starts and
            // binds the service again.
            serviceBound = false;
        }
    };

    /**
     * Opens a non-cancelable chooser for the folders tab. The current key preselects a radio
     * button by its child index in the group (0 for name, 2 for songs_count), so the
     * chooser_sort_folders layout must keep its children in that order; an unknown key leaves
     * nothing checked.
     */
    public void showSortFoldersDialog() {

        try {
            // Creating and Building the Dialog

            // custom dialog
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_folders, null);
            RadioGroup group = layout.findViewById(R.id.sort_folders_chooser);
            String sort = service.getSortFolders();
            if (sort.equalsIgnoreCase("name")) {
                RadioButton temp = (RadioButton) group.getChildAt(0);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                RadioButton temp = (RadioButton) group.getChildAt(2);
                temp.setChecked(true);
            }

            // Each change is written to the service immediately through setFoldersSort; the dialog
            // has no cancel button, so there is no way to back out of a choice already made.
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is the RadioButton selected

                    if (checkedId == R.id.name) {
                        setFoldersSort("name");
                    } else if (checkedId == R.id.songs_count) {
                        setFoldersSort("songs_count");
                    }
                }
            });
            // no cancel button
            androidx.appcompat.app.AlertDialog.Builder factory = new androidx.appcompat.app.AlertDialog.Builder(this);

            factory.setView(layout);
            // Not cancelable, so the only way out is OK, which is also the only path that calls
            // reloadLibrary and makes the new order visible.
            factory.setCancelable(false);
            factory.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // done and exit button
                    dialog.cancel();
                    reloadLibrary();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            factory.show();

        } catch (Exception exc) {
        }
    }

    /**
     * Writes the folders sort key to the service; if the service is not bound yet the call throws
     * and is ignored, so the choice is lost.
     */
    public void setFoldersSort(String sortBy) {

        try {
            service.setSortFolders(sortBy);
        } catch (Exception exc) {
        }
    }

    // show dialog to sort genres according to user's choice
    public void showSortGenresDialog() {

        // Same pattern as the folders chooser, with three options mapped to children 0, 2 and 4
        // (name, songs_count, albums_count); the key is saved on each radio change and the lists
        // are rebuilt only when OK is pressed.
        try {
            // Creating and Building the Dialog

            // custom dialog
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_genres, null);
            RadioGroup group = layout.findViewById(R.id.sort_genres_chooser);
            String sort = service.getSortGenres();
            if (sort.equalsIgnoreCase("name")) {
                RadioButton temp = (RadioButton) group.getChildAt(0);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                RadioButton temp = (RadioButton) group.getChildAt(2);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("albums_count")) {
                RadioButton temp = (RadioButton) group.getChildAt(4);
                temp.setChecked(true);
            }

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is the RadioButton selected

                    if (checkedId == R.id.name) {
                        setGenresSort("name");
                    } else if (checkedId == R.id.songs_count) {
                        setGenresSort("songs_count");
                    } else if (checkedId == R.id.albums_count) {
                        setGenresSort("albums_count");
                    }
                }
            });

            androidx.appcompat.app.AlertDialog.Builder factory = new androidx.appcompat.app.AlertDialog.Builder(this);
            factory.setView(layout);
            factory.setCancelable(false);
            factory.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // done and exit button
                    dialog.cancel();
                    reloadLibrary();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            factory.show();
        } catch (Exception exc) {
        }
    }

    // save genres sort order
    public void setGenresSort(String sortBy) {

        // Saves the genres sort key in the service; reloadLibrary reads it back through
        // getSortGenres.
        try {
            service.setSortGenres(sortBy);

        } catch (Exception exc) {
        }
    }

    public void showSortSongsDialog() {

        // Songs chooser with four options on children 0, 2, 4 and 6 (name, date, album, artist);
        // reloadLibrary applies the chosen key on top of the title order it always sorts by first.
        try {
            // Creating and Building the Dialog

            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_songs, null);

            RadioGroup group = (RadioGroup) layout.findViewById(R.id.sort_songs_chooser);
            String sort = service.getSortSongs();
            if (sort.equalsIgnoreCase("name")) {
                RadioButton temp = (RadioButton) group.getChildAt(0);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("date")) {
                RadioButton temp = (RadioButton) group.getChildAt(2);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("album")) {
                RadioButton temp = (RadioButton) group.getChildAt(4);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("artist")) {
                RadioButton temp = (RadioButton) group.getChildAt(6);
                temp.setChecked(true);
            }

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is the RadioButton selected

                    if (checkedId == R.id.name) {
                        setSongsSort("name");
                    } else if (checkedId == R.id.date) {
                        setSongsSort("date");
                    } else if (checkedId == R.id.album) {
                        setSongsSort("album");
                    } else if (checkedId == R.id.artist) {
                        setSongsSort("artist");
                    }
                }
            });
            androidx.appcompat.app.AlertDialog.Builder factory = new androidx.appcompat.app.AlertDialog.Builder(this);
            factory.setView(layout);
            factory.setCancelable(false);
            factory.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();

                    reloadLibrary();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            factory.show();
        } catch (Exception exc) {
        }
    }

    public void setSongsSort(String sortBy) {

        try {
            // The key is stored only; nothing on screen changes until reloadLibrary runs from the
            // dialog's OK button.
            service.setSortSongs(sortBy);
        } catch (Exception exc) {
        }
    }

    // Fetch songs from MainService - populate lists - populate views
    // find albums - find artists - find folders - find genres
    // Each of these lists is then set to its list view or grid view
    public void reloadLibrary() {

        // save scroll positions
        // 0 playlistsView, 1 songsView, 2 artistsView, 3 foldersView, 4 albumsView, 5 genresView,
        try {
            // Saves the state of every list before their adapters are replaced below, so the
            // restore step at the end can put each one back at the same scroll position.
            playlistsScroll = playlistsView.onSaveInstanceState();
            songsScroll = songsView.onSaveInstanceState();
            artistsScroll = artistsView.onSaveInstanceState();
            foldersScroll = foldersView.onSaveInstanceState();
            albumsScroll = albumsView.onSaveInstanceState();
            genresScroll = genresView.onSaveInstanceState();
        } catch (Exception exc) {
        }

        try {
            // A fresh list is created before the copy, so if the service call throws the rest of
            // the method works on an empty list and each tab ends up with its placeholder row.
            songs = new ArrayList<Song>();
            songs.addAll(service.getVisibleSongs());
            // Every key starts from a case-insensitive title order; List.sort is stable, so the
            // key-specific sorts below keep title order among songs that tie. Example: two songs
            // added at the same time stay alphabetical under the date sort.
            songs.sort(new Comparator<Song>() {
                public int compare(Song lhs, Song rhs) {
                    return lhs.getTitle().toUpperCase().compareTo(rhs.getTitle().toUpperCase());
                }
            });
            // sort by date
            String sortBy = service.getSortSongs();
            // Newest first, because rhs and lhs are swapped in Long.compare; dates 100 and 200 put
            // the song added at 200 first. A name key or any unrecognised key keeps the plain
            // title order.
            if (sortBy.equalsIgnoreCase("date")) {

                songs.sort(new Comparator<Song>() {
                    public int compare(Song lhs, Song rhs) {
                        return Long.compare(rhs.getDateAdded(), lhs.getDateAdded());
                    }
                });
            } else if (sortBy.equalsIgnoreCase("album")) {

                songs.sort(new Comparator<Song>() {
                    public int compare(Song lhs, Song rhs) {
                        return lhs.getArtist().toUpperCase().compareTo(rhs.getArtist().toUpperCase());
                    }
                });
            } else if (sortBy.equalsIgnoreCase("artist")) {

                songs.sort(new Comparator<Song>() {
                    public int compare(Song lhs, Song rhs) {
                        return lhs.getAlbum().toUpperCase().compareTo(rhs.getAlbum().toUpperCase());
                    }
                });
            }
        } catch (Exception exc) {
        }

        try {
            // all songs paths
            allSongPaths = new String[songs.size()];

            // Fills the path array in the final sorted order; it must run after the sorting above
            // so queues built from it match what the songs tab shows.
            for (int i = 0; i < songs.size(); i++) {
                allSongPaths[i] = songs.get(i).getPath();
            }
        } catch (Exception exc) {
        }

        // build albums list
        try {
            // Groups songs into Folder objects through findAlbum; a song either joins the Folder
            // it returns or creates a new one seeded with its artist, album and path. Each song
            // does one or two linear scans of the list, so 2,000 songs in 500 groups cost on the
            // order of a million comparisons.
            albums = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (findAlbum(songs.get(i).getArtist(), songs.get(i).getAlbum()) != null) {
                    findAlbum(songs.get(i).getArtist(), songs.get(i).getAlbum()).addSong(
                            songs.get(i)
                    );
                } else {
                    Folder albm = new Folder(songs.get(i).getArtist(), songs.get(i).getAlbum(),
                            songs.get(i).getPath());

                    albm.addSong(songs.get(i));

                    albums.add(albm);
                }  // end if
            }

            // sort albums
            albums.sort(new Comparator<Folder>() {
                // Name order first; as with songs, the stable sorts below keep name order among
                // albums that tie under the chosen key.
                public int compare(Folder lhs, Folder rhs) {
                    return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                }
            });


            String sort = service.getSortAlbums();
            if (sort.equalsIgnoreCase("date")) {

                albums.sort(new Comparator<Folder>() {
                    public int compare(Folder lhs, Folder rhs) {
                        // Newest first by the first song's dateAdded; getSong(0) always exists
                        // because each Folder is created together with its first song.
                        return Long.compare(rhs.getSong(0).getDateAdded(), lhs.getSong(0).getDateAdded());
                    }
                });
            } else if (sort.equalsIgnoreCase("artist")) {

                albums.sort(new Comparator<Folder>() {
                    public int compare(Folder lhs, Folder rhs) {
                        return lhs.getFolder().toUpperCase().compareTo(rhs.getFolder().toUpperCase());
                    }
                });
            } else if (sort.equalsIgnoreCase("songs_count")) {

                albums.sort(new Comparator<Folder>() {
                    public int compare(Folder lhs, Folder rhs) {
                        // Largest count first: for counts 12 (lhs) and 5 (rhs) the result is 5 -
                        // 12 = -7, so the 12-song album sorts earlier. Counts are non-negative and
                        // bounded by the list size, so the subtraction cannot overflow.
                        return rhs.getSongCount() - lhs.getSongCount();
                    }
                });
            }
        } catch (Exception exc) {
        }

        // build the artists list
        try {
            // Builds Artist groups keyed by the string each song passes to findArtist, which
            // matches case-insensitively, so keys differing only in letter case share one group;
            // the first song with a new key creates the group.
            artists = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (findArtist(songs.get(i).getAlbum()) != null) { // get artist
                    findArtist(songs.get(i).getAlbum()).addSong(songs.get(i));
                } else { // or add as new artist
                    Artist artist = new Artist(songs.get(i).getAlbum());
                    artist.addSong(songs.get(i));
                    artists.add(artist);
                }  // end if
            }

            // sort artists
            artists.sort(new Comparator<Artist>() {
                public int compare(Artist lhs, Artist rhs) {
                    return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                }
            });

            String sort = service.getSortArtists();
            // Name order stays in place unless the key is songs_count or albums_count, both of
            // which put the larger count first.
            if (sort.equalsIgnoreCase("songs_count")) {

                artists.sort(new Comparator<Artist>() {
                    @Override
                    public int compare(Artist lhs, Artist rhs) {
                        return rhs.getSongCount() - lhs.getSongCount();
                    }
                });
            } else if (sort.equalsIgnoreCase("albums_count")) {

                artists.sort(new Comparator<Artist>() {
                    @Override
                    public int compare(Artist lhs, Artist rhs) {
                        return rhs.getArtistCount() - lhs.getArtistCount();
                    }
                });
            }
        } catch (Exception exc) {
        }

        // build the genres list
        try {
            // Genres are grouped by getGenre with the same find-or-create pattern; each SongGroup
            // starts with its own empty list before the first song is added.
            genres = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (findGenre(songs.get(i).getGenre()) != null) { // get genre
                    findGenre(songs.get(i).getGenre()).addSong(songs.get(i));

                } else { // or add as new genre
                    SongGroup genre = new SongGroup(songs.get(i).getGenre(), new ArrayList<>());
                    genre.addSong(songs.get(i));
                    genres.add(genre);
                }  // end if
            }
            // sort genres by name - ascending order
            genres.sort(new Comparator<SongGroup>() {
                public int compare(SongGroup lhs, SongGroup rhs) {
                    return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                }
            });

            // Sorted by name first, then reordered only for songs_count or albums_count, largest
            // first.
            String sort = service.getSortGenres();
            if (sort.equalsIgnoreCase("songs_count")) {

                genres.sort(new Comparator<SongGroup>() {
                    public int compare(SongGroup lhs, SongGroup rhs) {
                        return rhs.getSongCount() - lhs.getSongCount();
                    }
                });
            } else if (sort.equalsIgnoreCase("albums_count")) {

                genres.sort(new Comparator<SongGroup>() {
                    public int compare(SongGroup lhs, SongGroup rhs) {
                        return rhs.getArtistCount() - lhs.getArtistCount();
                    }
                });
            }

        } catch (Exception exc) {
        }

        // build the playlists list
        try {
            // Playlists come straight from the service and are sorted by name; the popup menus
            // number their items by position in this sorted list, so addSongToPlaylistAt relies on
            // this order not changing while a menu is open.
            playlists = new ArrayList<Playlist>();
            playlists.addAll(service.getPlaylists());

            // sort playlists
            playlists.sort(new Comparator<Playlist>() {
                public int compare(Playlist lhs, Playlist rhs) {
                    return lhs.getName().toUpperCase().compareTo(rhs.getName().toUpperCase());
                }
            });

        } catch (Exception exc) {
        }

        // build list of folders
        try {
            // Groups songs by getFolder, with the first song's cover and folder value used to
            // create each SongCollection; findFolder's case-insensitive match decides which group
            // a song joins.
            folders = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (findFolder(songs.get(i).getFolder()) != null) {
                    // get folder
                    findFolder(songs.get(i).getFolder()).addSong(
                            songs.get(i)
                    );
                } else {
                    SongCollection folder = new SongCollection(songs.get(i).getCover(), songs.get(i).getFolder());
                    folder.addSong(songs.get(i));
                    folders.add(folder);
                } // end if
            }
            // sort folders
            folders.sort(new Comparator<SongCollection>() {
                // Folders are ordered by path, ignoring case; only songs_count overrides this,
                // putting the fuller folders first.
                public int compare(SongCollection lhs, SongCollection rhs) {
                    return lhs.getPath().toUpperCase().compareTo(rhs.getPath().toUpperCase());
                }
            });

            String sort = service.getSortFolders();
            if (sort.equalsIgnoreCase("songs_count")) {

                folders.sort(new Comparator<SongCollection>() {
                    public int compare(SongCollection lhs, SongCollection rhs) {
                        return rhs.getSongCount() - lhs.getSongCount();
                    }
                });
            }

        } catch (Exception exc) {
        }

        /////////////////// populate views

        try {
            // set adapters
            playlistAdapter = new PlaylistAdapter(this, playlists);

            // New adapter instances are built every reload; the uiTimer task calls
            // notifyDataSetChanged on whichever songAdapter instance this assigned last.
            songAdapter = new SongAdapter(this, songs);

            artistAdapter = new ArtistAdapter(this, artists);

            folderAdapter = new FolderAdapter(this, folders);

            albumAdapter = new AlbumAdapter(this, albums);

            genreAdapter = new GenreAdapter(this, genres);

            // placeholder adapters shown when a list is empty
            emptyPlaylistAdapter = new EmptySearchAdapter(this, new ArrayList<String>(
                    Collections.singleton("")
            ));

            emptyListAdapter = new EmptyFoldersAdapter(this, new ArrayList<String>(
                    Collections.singleton("")
            ));
            // Each view gets its data adapter only when its list has entries, otherwise the
            // placeholder; the long-click handlers in onCreate test the same sizes so the
            // placeholder row never opens a multiselect screen.
            playlistsView.setAdapter(playlists.size() > 0 ? playlistAdapter : emptyPlaylistAdapter);

            songsView.setAdapter(songs.size() > 0 ? songAdapter : emptyListAdapter);

            artistsView.setAdapter(artists.size() > 0 ? artistAdapter : emptyListAdapter);

            foldersView.setAdapter(folders.size() > 0 ? folderAdapter : emptyListAdapter);

            albumsView.setAdapter(albums.size() > 0 ? albumAdapter : emptyListAdapter);
            genresView.setAdapter(genres.size() > 0 ? genreAdapter : emptyListAdapter);

            // a single column for the empty placeholder
            albumsView.setNumColumns(albums.size() > 0 ? 2 : 1);
        } catch (Exception exc) {

        }

        try {
            // make sure select tab is selected
            viewPager.setCurrentItem(currentTab, false);
            if (viewPager.getCurrentItem() == 0) {
                createPlaylistButton.setVisibility(View.VISIBLE);
                favoritesButton.setVisibility(View.VISIBLE);
                shuffleButton.setVisibility(View.GONE);
            } else if (viewPager.getCurrentItem() == 1) {
                createPlaylistButton.setVisibility(View.GONE);
                favoritesButton.setVisibility(View.GONE);
                shuffleButton.setVisibility(View.VISIBLE);
            } else {
                createPlaylistButton.setVisibility(View.GONE);
                favoritesButton.setVisibility(View.GONE);
                shuffleButton.setVisibility(View.GONE);
            }
        } catch (Exception exc) {
        }

        // restore scroll positions
        try {
            // Restores the states saved at the top of the method; because they were saved from the
            // previous adapters, a list that shrank is positioned as close as its new length
            // allows.
            playlistsView.onRestoreInstanceState(playlistsScroll);
            songsView.onRestoreInstanceState(songsScroll);
            artistsView.onRestoreInstanceState(artistsScroll);
            foldersView.onRestoreInstanceState(foldersScroll);
            albumsView.onRestoreInstanceState(albumsScroll);
            genresView.onRestoreInstanceState(genresScroll);
        } catch (Exception ex) {
        }
    }

    /**
     * WRITE_EXTERNAL_STORAGE is only requested on API 29 and below and only when not already
     * granted; the answer arrives in onRequestPermissionsResult under request code 1235.
     */
    public void requestStoragePermission() {
        // Write storage permission is required in some api
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1235);
            }
        }
    }

    ///////// intent received
    public void applyIntentSelection() {

        // check for selected items to restore their selection state
        try {
            // Reads a first-visible index (tmp1), pixel offset (tmp2) and tab key from the current
            // intent; onNewIntent stores a newly delivered intent with setIntent, so these are the
            // extras of the most recent one.
            int index = -1;
            int top = -1;
            String selectedTab = "";
            index = getIntent().getIntExtra("tmp1", -1);
            top = getIntent().getIntExtra("tmp2", -1);
            selectedTab = getIntent().getStringExtra("intent_extra");
            // clean up
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");
            // Both values must be present; with either at its default of -1 nothing is restored.
            // If intent_extra is absent, selectedTab is null, the first equalsIgnoreCase throws,
            // and the catch below skips the restore.
            if (index != -1 && top != -1) {
                // Restore pre-selected position and selection
                if (selectedTab.equalsIgnoreCase("multiselect_playlists")) {
                    playlistsView.setSelectionFromTop(index, top);
                } else if (selectedTab.equalsIgnoreCase("multiselect")) {
                    songsView.setSelectionFromTop(index, top);
                } else if (selectedTab.equalsIgnoreCase("multiselect_artists")) {
                    artistsView.setSelectionFromTop(index, top);
                } else if (selectedTab.equalsIgnoreCase("multiselect_folders")) {
                    foldersView.setSelectionFromTop(index, top);
                }

                // The albums grid only gets setSelection(index), without the pixel offset the list
                // views receive.
                if (selectedTab.equalsIgnoreCase("multiselect_albums")) {
                    albumsView.setSelection(index); // albums view
                } else if (selectedTab.equalsIgnoreCase("multiselect_genres")) {
                    genresView.setSelectionFromTop(index, top);
                }
            } // end if
        } catch (Exception exc) {
        }
    }

    /**
     * Cancels any permission dialog already showing first, so repeated refusals do not stack
     * dialogs. The dialog cannot be dismissed without OK, which opens this app's settings page;
     * the result comes back to onActivityResult under request code 1238.
     */
    public void showPermissionDialog() {
        try {
            // dismiss previous dialog
            dismissPermissionDialog();
            // Creating and Building the Dialog

            // custom dialog
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_grant_media_permission, null);

            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);

            alertDialog.setView(layout);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                // go to settings - button clicked
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    openAppSettings();
                    dialog.cancel();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            permissionDialog = alertDialog.show();

        } catch (Exception exc) {
        }
    }

    /**
     * Shows a non-cancelable progress dialog and polls the service every 50 ms, after a 50 ms
     * delay, for its loading status and last status line. It stays open until dismissScanDialog
     * runs, normally from onToggled once the service reports the load finished.
     */
    public void showScanningDialog() {
        try {
            // scanning
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_scanning_media_files, null);
            // The two text views are kept in fields so updateScanProgress can reach them from the
            // polling Runnable; dismissScanDialog clears them again.
            scanSongsText = layout.findViewById(R.id.txt1);
            scanFilesText = layout.findViewById(R.id.txt2);

            androidx.appcompat.app.AlertDialog.Builder alertScanning = new androidx.appcompat.app.AlertDialog.Builder(this);
            alertScanning.setView(layout);
            alertScanning.setCancelable(false);
            scanDialog = alertScanning.show();
            // set a timer to update this dialog
            scanTimer = new Timer();
            scanHandler = new Handler();
            scanTask = new TimerTask() {
                public void run() {
                    // poll scan progress from mainService
                    scanHandler.post(new Runnable() {
                        public void run() {
                            try {
                                updateScanProgress(service.getLoadingStatus(), service.getLastStatus());
                            } catch (Exception exc) {
                            }

                        }
                    });
                }

            }; // end timertask

            // Timer.schedule with a 50 ms period keeps firing until scanTimer.cancel() runs in
            // dismissScanDialog.
            scanTimer.schedule(scanTask, 50, 50);
        } catch (Exception ex) {
        }
    }

    /**
     * The flag is set and committed before launching the store, so the prompt is never offered
     * again even if the launch below fails.
     */
    public void rateApp() {
        try {
            ratingsGiven = true;
            settingsEditor.putBoolean("ratings_given", true);
            settingsEditor.commit();
            Toast.makeText(this.getApplicationContext(),
                    getString(R.string.rate_this_app_tell_others_what_you_think), Toast.LENGTH_LONG).show();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + getPackageName()));
            // open in the Play Store app
            i.setPackage("com.android.vending");
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the service in the foreground so it outlives this activity, then binds with
     * BIND_AUTO_CREATE; binding completes asynchronously in onServiceConnected, so serviceBound is
     * still false when this method returns.
     */
    public void startAndBindService() {

        if (!serviceBound) {

            serviceIntent = new Intent(getApplicationContext(), MainService.class);
            // start service
            startForegroundService(serviceIntent);
            // bind service
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } // end if
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing player activity in this task forward
     * instead of stacking another copy; every launcher method in this class uses the same flag.
     */
    public void openPlayerScreen() {
        try {
            Intent a = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception exc) {

        }
    }

    /**
     * Colours the status and navigation bars, then picks the window background from theme8.
     * Examples: theme8 = 1 uses the second drawable; theme8 = -1 decodes custom_wallpaper_org.png
     * from the app's files directory and leaves the background unchanged if that file does not
     * exist; theme8 = 7 falls back to the first drawable.
     */
    public void applyWindowTheme(Activity me) {
        try {
            Window w = me.getWindow();
            //////////// Change top status bar and bottom navigation bar color

            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(me.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(me.getResources().getColor(R.color.bottomNavColorMax));

            //////////// Apply window background @ theme8 selection
            if (theme8 >= 0 && theme8 < themeWallpapers.length) {
                w.setBackgroundDrawableResource(themeWallpapers[theme8]);
            } else if (theme8 == -1) {
                File sel = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (sel.exists()) {
                    Bitmap sselect = BitmapFactory.decodeFile(sel.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(sselect));
                }
            } else {
                w.setBackgroundDrawableResource(themeWallpapers[0]);
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Appends one path to the end of the service queue; any exception, such as an unbound service,
     * is swallowed.
     */
    public void addToQueue(String path) {

        try {
            // add to last
            service.enqueueLastSong(path);
        } catch (Exception exc) {
        }
    }

    /**
     * index comes from the popup: a position in the sorted playlists the menu lists. A value
     * beyond them throws and is ignored.
     */
    public void addSongToPlaylistAt(String path, int index) {
        // The playlist is found by position and added to by name, so the position must still match
        // the sorted playlists the menu was built from; an index past the end throws and is
        // ignored.
        try {
            service.addSongToPlaylist(playlists.get(index).getName(), path);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts from the XML menu, which holds the make_playlist entry, then adds one item per
     * playlist whose item id is its position c and whose order is c + 1. Example: playlists
     * [Chill, Road] give items with ids 0 and 1, which addSongToPlaylistAt maps back to Chill and
     * Road.
     */
    public void showAddSongToPlaylistMenu(String path, View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            try {
                int c = 0;
                for (c = 0; c < playlists.size(); c++) {
                    popup.getMenu().add(1, c, c + 1, playlists.get(c).getName());
                }
            } catch (Exception ex) {
            }

            // Showing before the listener is attached still works, because item clicks arrive
            // later on the main thread after this method has returned.
            popup.show();
            final String songPath = path;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Actions to perform when options are selected
                    try {
                        // The make_playlist entry opens the name dialog with this one song; any
                        // other item id is treated as a playlist position. Returning false leaves
                        // the click unconsumed after the action has already run.
                        if (item.getItemId() == R.id.make_playlist) {
                            // create playlist with song(path) provided
                            createPlaylistWithSong(songPath);
                        } else {
                            /// selected playlist is mapped to item.getItemId()
                            addSongToPlaylistAt(songPath, item.getItemId()); // add to listed playlist
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });

        } catch (Exception ex) {
        }
    }

    /**
     * Loads the album's song paths from the service and places them in the service queue with
     * setQueueSongs before opening the cover editor, which receives only edit_type change_cover.
     * An album with no songs shows a toast and opens nothing.
     */
    public void changeAlbumCover(String albumName, String artistName) {

        try {

            // fetch songs
            ArrayList<String> songPaths = new ArrayList<>();

            songPaths.addAll(
                    service.getSongPaths(
                            service.getSongsByAlbum(albumName, artistName)
                    )
            );

            if (songPaths.size() > 0) {

                // set songpaths to queue
                service.setQueueSongs(songPaths);
                // open album cover editing
                Intent a = new Intent(this, ActivityEditTags3.class);

                a.putExtra("edit_type", "change_cover");
                try {
                    a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ex) {
                }
                startActivity(a);
            } else {
                // no song found
                Toast.makeText(this.
                                getApplicationContext(),
                        getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Only forwards to the confirmation dialog; nothing is deleted until the user presses OK
     * there.
     */
    public void deleteSongs(ArrayList<String> songs) {
        try {
            confirmDeleteSongs(songs);
        } catch (Exception exc) {
        }
    }

    /**
     * List counterpart of addSongToPlaylistAt, with the same reliance on the sorted playlist
     * order.
     */
    public void addSongListToPlaylistAt(ArrayList<String> songPaths, int index) {
        try {
            service.addSongsToPlaylist(playlists.get(index).getName(), songPaths);
        } catch (Exception ex) {
        }
    }

    /**
     * Same menu construction as showAddSongToPlaylistMenu; here make_playlist opens
     * showCreatePlaylistDialog with the whole list of paths.
     */
    public void showAddListToPlaylistMenu(ArrayList<String> paths, View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            try {
                int c = 0;
                for (c = 0; c < playlists.size(); c++) {
                    popup.getMenu().add(1, c, c + 1, playlists.get(c).getName());
                }
            } catch (Exception ex) {
            }

            popup.show();
            final ArrayList<String> list = paths;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Actions to perform when options are selected
                        if (item.getItemId() == R.id.make_playlist) {

                            showCreatePlaylistDialog(list); // create playlist with songs

                        } else {
                            addSongListToPlaylistAt(list, item.getItemId());
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });

        } catch (Exception ex) {
        }
    }

    ///////////////////////////////////////////////// Callback event from player service
    @Override
    public void onChanged(boolean doRefresh) {

        // Closes this screen whenever the service reports a change through the queue listener
        // registered in onServiceConnected, whatever doRefresh holds.
        ActivityMain.this.finish(); // finish activity
    }

    //////////////////////////////////////////////////////////////// UI methods

    public void addFolderListItemClicked(View view) {
        // Opens the folder chooser with add_folders_command set to true.
        try {
            Intent a = new Intent(getApplicationContext(), ActivityChooseFolders.class);
            a.putExtra("add_folders_command", true);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    public void albumClicked(View view) {
        try {
            // The ViewHolder set on an album cell supplies the album (titleText) and artist
            // (artistText) passed to the album screen; a view without a ViewHolder tag throws and
            // opens nothing.
            String folderPath = ((ViewHolder) view.getTag()).titleText;
            String artistName = ((ViewHolder) view.getTag()).artistText;
            Intent a = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            a.putExtra("album_name", folderPath);
            a.putExtra("artist_name", artistName);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    public void artistClicked(View view) {
        try {
            // The artist row's artistText is the key passed as artist_name.
            String artistString = ((ViewHolder) view.getTag()).artistText;
            Intent a = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            a.putExtra("artist_name", artistString);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    //////////////////////////////////////////////////// utils
    public Folder findAlbum(String artistName, String albumName) {
        // Case-insensitive linear scan comparing artistName with each Folder's getName(); returns
        // the first match or null. A null artistName throws a NullPointerException, which
        // reloadLibrary's catch absorbs, leaving the albums list partly built.
        int index = -1; // album not in list

        for (int i = 0; i < albums.size(); i++) { // loop to find album
            if (artistName.equalsIgnoreCase(albums.get(i).getName())) {
                index = i; // album is in list .. record its index
                break;
            }
        }

        // if album is in, album object -> returned ELSE null is returned
        return index > -1 ? albums.get(index) : null;
    }

    public void deleteSong(String path) {
        try {
            // Only forwards to the single-song confirmation dialog.
            confirmDeleteSong(path);
        } catch (Exception exc) {
        }
    }

    /**
     * Name dialog for a new playlist filled with the given paths. The name is trimmed, so "  Mix "
     * becomes "Mix"; an empty result only shows a toast, and in both cases the dialog closes, so
     * the user must reopen it to try again.
     */
    public void showCreatePlaylistDialog(ArrayList<String> paths) {
        try {
            // Creating and Building the Dialog

            // custom dialog
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.layout_dialog_create_playlist, null);
            final EditText input = layout.findViewById(R.id.edit_text);
            final ArrayList<String> song_list = paths;

            androidx.appcompat.app.AlertDialog.Builder alertCreate = new androidx.appcompat.app.AlertDialog.Builder(this);
            alertCreate.setView(layout);
            alertCreate.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // create playlist button clicked.. check if name is valid

                    // playlistName - 'input' variable .. clean whitespace
                    String newPlaylistName = input.getText().toString().trim();
                    if (newPlaylistName.isEmpty()) {
                        // no name
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    } else { // has name .. create playlist with the songs
                        service.createPlaylistWithSongs(song_list, newPlaylistName);
                    }

                    dialog.cancel();
                }
            }); // end create button

            alertCreate.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            // Setup the Dialog's Buttons and create the Dialog box
            alertCreate.show();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onToggled(boolean toggle) {

        reloadLibrary(); // reload update data
        dismissScanDialog(); // close scanning dialog
    }

    public void bottomClicked(View view) {
        // Tapping the bottom now-playing bar opens the full player screen.
        openPlayerScreen();
    }

    public void editTags(String path) {
        try {
            // Only forwards to openEditTags.
            openEditTags(path);
        } catch (Exception exc) {
        }
    }

    /**
     * Records the grid's first visible position and that cell's top offset, which is negative when
     * the cell is partly scrolled off (for example -30 after scrolling it 30 px up), and sends
     * both with the album and artist to the multiselect screen; with no cells on screen
     * getChildAt(0) is null, the call throws and nothing opens.
     */
    public void openAlbumMultiSelect(String folderPath, String artistName) {

        try {
            int index = -1;
            int top = -1;

            // get first item visible in listview
            index = albumsView.getFirstVisiblePosition();
            // get top/bottom y position of first visible item - it can be negative value
            top = albumsView.getChildAt(0).getTop();

            Intent a = new Intent(getApplicationContext(), ActivityMultiSelectAlbums.class);

            try {
                a.putExtra("tmp1", index);
                a.putExtra("tmp2", top);
                a.putExtra("tmp3", folderPath);
                a.putExtra("tmp4", artistName);
                a.putExtra("intent_extra", "albums");
            } catch (Exception ex) {
            }
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    /**
     * OK closes this dialog first and then starts deleteFiles, which shows its own waiting dialog;
     * Cancel only closes.
     */
    public void confirmDeleteSongs(final ArrayList<String> songPaths) {

        try {

            // Creating and Building the Dialog
            androidx.appcompat.app.AlertDialog.Builder alertDeleteSong = new androidx.appcompat.app.AlertDialog.Builder(this);
            alertDeleteSong.setMessage(getResources().getString(R.string.delete));

            alertDeleteSong.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    // ok deleting
                    dialog.cancel();
                    deleteFiles(songPaths);
                }
            });

            alertDeleteSong.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();

                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            alertDeleteSong.show();

        } catch (Exception ex) {
        }
    }

    /**
     * Same trimmed-name dialog as showCreatePlaylistDialog, but asks the service for an empty
     * playlist; an empty name shows a toast and the dialog still closes.
     */
    public void createPlaylistButtonClicked(View view) {
        try {
            // Creating and Building the Dialog

            // custom dialog
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.layout_dialog_create_playlist, null);
            final EditText input = layout.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder alertCreate = new androidx.appcompat.app.AlertDialog.Builder(this);
            alertCreate.setView(layout);
            alertCreate.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // create playlist button clicked.. check if name is valid
                    // clean white-space
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    } else {
                        // create empty playlist
                        service.createPlaylist(value);
                    }

                    dialog.cancel();
                }
            }); // end create button

            alertCreate.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            // Setup the Dialog's Buttons and create the Dialog box
            alertCreate.show();

        } catch (Exception ex) {
        }
    }

    /**
     * Wraps the single path in a final list so the OK listener can capture it, then offers the
     * same name dialog and creates the playlist with that one song.
     */
    public void createPlaylistWithSong(String path) {
        try {
            final ArrayList<String> songs = new ArrayList<>();
            songs.add(path);
            // add a single song to new playlist

            // Creating and Building the Dialog

            // custom dialog
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.layout_dialog_create_playlist, null);
            final EditText input = layout.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder alertCreate = new androidx.appcompat.app.AlertDialog.Builder(this);
            alertCreate.setView(layout);
            alertCreate.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String newName = input.getText().toString().trim();
                    if (newName.isEmpty()) {
                        // no name
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    } else { // has name .. create playlist with song with path
                        service.createPlaylistWithSongs(songs, newName
                        );

                    } // end else

                    dialog.cancel();
                }
            }); // end create button

            alertCreate.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            alertCreate.show();

        } catch (Exception ex) {
        }
    }

    /**
     * Tapping the song that is already current only resumes it when paused, so it never restarts
     * from the beginning; any other path starts fresh. The queue is then replaced by all songs in
     * display order with an empty title and the all_songs type, and the modified and selected
     * flags are cleared. A null current URI throws before anything is played.
     */
    public void playSongFromList(String path, String dir) {

        try {
            if (service.getCurrentUri().equals(path)) {
                if (!service.isPlaying()) {
                    // resume playback
                    service.resumePlayback();
                }
            } else {
                // play song
                service.playSong(path);
            }

            // set playback queue as list + data
            service.resetQueues(allSongPaths);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));

            service.setQueueModified(false);
            service.setQueueSelected(false);

            // playback started on main screen
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a non-cancelable waiting dialog, converts each path to a Uri, and hands the Uris, the
     * original paths, the dialog and a Handler created on the main thread to MultiFileDeleteTask,
     * which then runs on its own after start().
     */
    public void deleteFiles(final ArrayList<String> songPaths) {

        // dialog showing waiting
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        androidx.appcompat.app.AlertDialog.Builder factory = new androidx.appcompat.app.AlertDialog.Builder(this);
        factory.setView(layout);
        // no cancel button
        factory.setCancelable(false);
        // Setup the Dialog's Buttons and create the Dialog box
        androidx.appcompat.app.AlertDialog deleteDialog = factory.show();

        ArrayList<Uri> uris = new ArrayList<>();

        for (int c = 0; c < songPaths.size(); c++) {
            uris.add(Uri.parse(songPaths.get(c)));
        }

        Handler handler = new Handler();

        // start deleting bulk files
        MultiFileDeleteTask bfd = new MultiFileDeleteTask(this, this, uris, null,
                "", handler, deleteDialog,
                songPaths);

        // start deleting
        bfd.start();
    }

    /**
     * OK removes the playlist by name through the service and shows the success toast right after
     * the call returns.
     */
    public void confirmDeletePlaylist(final String name) {

        try {

            // custom dialog
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_delete_playlist, null);


            // Creating and Building the Dialog
            androidx.appcompat.app.AlertDialog.Builder alertDeleteSong = new androidx.appcompat.app.AlertDialog.Builder(this);

            alertDeleteSong.setView(layout);
            alertDeleteSong.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    service.removePlaylist(name);
                    // deleted successfully
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

                    dialog.cancel();
                }
            });

            alertDeleteSong.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            alertDeleteSong.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Like changeAlbumCover, the album's songs are loaded into the service queue first, then
     * ActivityEditTags2 opens with edit_type rename_album.
     */
    public void openAlbumRename(String albumName, String artistName) {

        try {

            // fetch songs
            ArrayList<String> songPaths = new ArrayList<>();

            songPaths.addAll(
                    service.getSongPaths(
                            service.getSongsByAlbum(albumName, artistName)
                    )
            );

            if (songPaths.size() > 0) {

                // set songpaths to queue
                service.setQueueSongs(songPaths);
                // open album renaming
                Intent a = new Intent(this, ActivityEditTags2.class);

                a.putExtra("edit_type", "rename_album");
                try {
                    a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ex) {
                }
                startActivity(a);
            } else {
                // no song found
                Toast.makeText(this.
                                getApplicationContext(),
                        getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
        }
    }

    public void shareSongs(ArrayList<String> songPaths) {
        try {

            // share intent with all song uris
            ArrayList<Uri> files = new ArrayList<>();

            for (int i = 0; i < songPaths.size(); i++) {
                files.add(Uri.parse(songPaths.get(i)));
            }

            Intent bluetooth = new Intent(Intent.ACTION_SEND_MULTIPLE);
            bluetooth.setType("audio/*");
            bluetooth.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

            startActivity(
                    Intent.createChooser(// always show options
                            bluetooth,
                            getResources().getString(R.string.share)));
        } catch (Exception exc) {
        }
    }

    /**
     * Opens the equalizer screen; also reached from the overflow menu with a null view.
     */
    public void eqButtonClicked(View view) {

        try {
            Intent a = new Intent(getApplicationContext(), ActivityEqualizer.class);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    /**
     * Single-song version of confirmDeleteSongs; OK closes the dialog and starts deleteSongFile.
     */
    public void confirmDeleteSong(final String path) {
        // OK - CANCEL alert
        try {

            // Creating and Building the Dialog
            androidx.appcompat.app.AlertDialog.Builder alertDeleteSong = new androidx.appcompat.app.AlertDialog.Builder(this);
            alertDeleteSong.setMessage(getResources().getString(R.string.delete_song));

            alertDeleteSong.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.cancel();
                    deleteSongFile(path);
                }
            });

            alertDeleteSong.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            alertDeleteSong.show();

        } catch (Exception ex) {
        }

    }

    /**
     * Both text views are set and cleared together, so testing only the first is enough; after
     * dismissScanDialog both are null and late polls are skipped.
     */
    public void updateScanProgress(String message, String message2) {
        try {
            if (scanSongsText != null) {
                scanSongsText.setText(message);
                scanFilesText.setText(message2);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the favorites list screen.
     */
    public void favoritesListButtonClicked(View view) {

        try {
            Intent a = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    public void folderClicked(View view) {

        try {
            // The folder row's ViewHolder pathText becomes the folder_path extra.
            String path = ((ViewHolder) view.getTag()).pathText;

            Intent a = new Intent(getApplicationContext(), ActivityFolderSongs.class);
            a.putExtra("folder_path", path);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    /**
     * The song path goes in sent_song_uri; no service call is needed before opening the editor.
     */
    public void openEditTags(String path) {

        try {

            Intent a = new Intent(this, ActivityEditTags.class);
            // show this song to edit tags
            a.putExtra("sent_song_uri", path); // 'path' - song to edit
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(a);
        } catch (Exception ex) {

        }
    }

    public void genreClicked(View view) {

        try {
            // Genre rows keep the genre name in albumText, which becomes the genre_name extra.
            String genreName = ((ViewHolder) view.getTag()).albumText;
            Intent a = new Intent(getApplicationContext(), ActivityGenreSongs.class);
            a.putExtra("genre_name", genreName);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }


    //////////////////////////// utilities

    public Artist findArtist(String name) {
        // Case-insensitive linear scan over artists; returns the first match by name, or null so
        // reloadLibrary creates a new group.
        int index = -1; // artist not in list

        for (int i = 0; i < artists.size(); i++) { // loop to find artist
            if (name.equalsIgnoreCase(artists.get(i).getName())) {
                index = i; // artist is in list .. record its index
                break;
            }
        }
        // if artist is in return the object else return null
        return index > -1 ? artists.get(index) : null;
    }

    // find folder object - if not in list return null
    public SongCollection findFolder(String name) {
        // Matches against getName() of each folder, ignoring case, and returns null when none
        // matches.
        int index = -1; // folder not in list

        for (int i = 0; i < folders.size(); i++) { // loop to find folder
            if (name.equalsIgnoreCase(folders.get(i).getName())) {
                index = i; // folder is in list .. record its index
                break;
            }
        }
        // if folder is in .. return the object .. else return null
        return index > -1 ? folders.get(index) : null;
    }

    // find genre object - if not in list return null
    public SongGroup findGenre(String name) {
        // Same find-or-null scan as findArtist, used once or twice per song while genres are
        // built.
        int index = -1; // genre not in list

        for (int i = 0; i < genres.size(); i++) { // loop to find genre
            if (name.equalsIgnoreCase(genres.get(i).getName())) {
                index = i; // genre is in list .. record its index
                break;
            }
        }

        // if genre is in, return the object .. otherwise return null
        return index > -1 ? genres.get(index) : null;
    }

    // is current song playing is (path)?
    public boolean isCurrentSong(String path) {
        // Exact, case-sensitive comparison with the path last seen by the UI poll, so it can trail
        // the service by up to one 200 ms tick.
        return path.equals(currentSongPath) ? true : false;
    }

    /**
     * Passes the songs list's first visible index and its pixel offset as tmp1 and tmp2, plus the
     * long-pressed song's path in tmp3; intent_extra names the source tab as songs.
     */
    public void openSongMultiSelect(String path) {

        try {
            int index = -1;
            int top = -1;

            // get first item visible in listview
            index = songsView.getFirstVisiblePosition();
            // get top/bottom y position of first visible item - it can be negative value
            top = songsView.getChildAt(0).getTop();

            Intent a = new Intent(getApplicationContext(), ActivityMultiSelect.class);

            try {
                a.putExtra("tmp1", index);
                a.putExtra("tmp2", top);
                a.putExtra("tmp3", path);
                a.putExtra("intent_extra", "songs");
            } catch (Exception ex) {
            }
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the lyrics screen; it takes no extras.
     */
    public void lyricsButtonClicked(View view) {

        try {
            Intent a = new Intent(getApplicationContext(), ActivityLyrics.class);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    /**
     * Same index and offset capture as openSongMultiSelect, with the artist name in tmp3.
     */
    public void openArtistMultiSelect(String artistName) {

        try {
            int index = -1;
            int top = -1;

            // get first item visible in listview
            index = artistsView.getFirstVisiblePosition();
            // get top/bottom y position of first visible item - it can be negative value
            top = artistsView.getChildAt(0).getTop();

            Intent a = new Intent(getApplicationContext(), ActivityMultiSelectArtists.class);

            try {
                a.putExtra("tmp1", index);
                a.putExtra("tmp2", top);
                a.putExtra("tmp3", artistName);
                a.putExtra("intent_extra", "artists");
            } catch (Exception ex) {
            }
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    /**
     * On the playlists tab (item 0) the sort entry is removed, matching sortButtonClicked, which
     * also has no chooser for that tab; the other entries call the same handlers as their buttons
     * with a null view.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
            try {
                if (viewPager.getCurrentItem() == 0) {
                    popup.getMenu().removeItem(R.id.sort);
                }
            } catch (Exception ex) {
            }
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Actions to perform when options are selected
                    try {
                        if (item.getItemId() == R.id.sort) {
                            sortButtonClicked(null);
                        } else if (item.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if (item.getItemId() == R.id.search) {
                            searchButtonClicked(null);
                        } else if (item.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if (item.getItemId() == R.id.equalizer) {
                            eqButtonClicked(null);
                        } else if (item.getItemId() == R.id.settings) {
                            settingsButtonClicked(null);
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Same capture as the other multiselect launchers, with the folder path in tmp3 and
     * intent_extra set to folders.
     */
    public void openFolderMultiSelect(String folderPath) {

        try {
            int index = -1;
            int top = -1;

            // get first item visible in listview
            index = foldersView.getFirstVisiblePosition();
            // get top/bottom y position of first visible item - it can be negative value
            top = foldersView.getChildAt(0).getTop();

            Intent a = new Intent(getApplicationContext(), ActivityMultiSelectFolders.class);

            try {
                a.putExtra("tmp1", index);
                a.putExtra("tmp2", top);
                a.putExtra("tmp3", folderPath);
                a.putExtra("intent_extra", "folders");
            } catch (Exception ex) {
            }
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            // Skips to the next queue entry in the service.
            service.skipToNext();
        } catch (Exception ex) {
        }
    }

    /**
     * Same capture as the other multiselect launchers, with the genre name in tmp3.
     */
    public void openGenreMultiSelect(String genreName) {

        try {
            int index = -1;
            int top = -1;

            // get first item visible in listview
            index = genresView.getFirstVisiblePosition();
            // get top/bottom y position of first visible item - it can be negative value
            top = genresView.getChildAt(0).getTop();

            Intent a = new Intent(getApplicationContext(), ActivityMultiSelectGenres.class);

            try {
                a.putExtra("tmp1", index);
                a.putExtra("tmp2", top);
                a.putExtra("tmp3", genreName); // pass genre name as well
                a.putExtra("intent_extra", "genres");
            } catch (Exception ex) {
            }
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // 1238 is the request code openAppSettings uses; on return, read permission is checked
        // again. When granted, the service is started and bound, write permission is requested
        // where it applies, and the permission dialog closes; when not, the dialog is shown again,
        // so the user cycles back to it until permission is granted.
        if (requestCode == 1238) {

            // returned from openAppSettings()
            try {
                if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)) {
                    // permission has been granted
                    permissionGranted = true;
                    startAndBindService();
                    requestStoragePermission(); // request write storage permission
                    dismissPermissionDialog();

                } else {
                    permissionGranted = false;
                    showPermissionDialog();
                } // end else
            } catch (Exception ex) {
            }
        } // end if from openAppSettings()

    }

    @Override
    public void onBackPressed() {
        // Example: the 20th launch sets appStartCount to 20, so pressing back opens the store page
        // once; rateApp stores ratings_given, so later launches skip this.
        if (!ratingsGiven && appStartCount >= 20) {
            rateApp();
        }
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            // Preferences are read before super.onCreate; the launch counter is incremented and
            // committed every time onCreate runs, including each time the activity is created
            // again.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            settingsEditor = settings.edit();

            theme8 = settings.getInt("theme", 0);
            // The chained assignment gives currentTab and startScreen the same start_screen value
            // (default 1, the songs tab).
            currentTab = startScreen = settings.getInt("start_screen", 1);
            ratingsGiven = settings.getBoolean("ratings_given", false);
            appStartCount = settings.getLong("app_start_times", 0);
            appStartCount += 1;
            settingsEditor.putLong("app_start_times", appStartCount);
            settingsEditor.commit();
        } catch (Exception exc) {
        }

        // Standard instance of onCreate()
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Initialize UI Variables
        root = (LinearLayout) findViewById(R.id.root);

        header = (LinearLayout) findViewById(R.id.header);

        bottom = (LinearLayout) findViewById(org.videolan.R.id.bottom);

        createPlaylistButton = (ImageView)
                findViewById(R.id.create_playlist_button);

        shuffleButton = (ImageView)
                findViewById(R.id.shuffle_button);

        favoritesButton = (ImageView)
                findViewById(R.id.favorites_playlist_button);

        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        albumArtView = (ImageView) findViewById(R.id.album_art);

        songNameView = (TextView) findViewById(R.id.song_name);

        artistNameView = (TextView) findViewById(R.id.artist_name);

        inflater = LayoutInflater.from(this);

        // Inflated with no parent, because the ViewPagerAdapter takes these views as its pages.
        playlistsView = (ListView) inflater.inflate(R.layout.listview_2, null);

        songsView = (ListView) inflater.inflate(R.layout.listview, null);

        artistsView = (ListView) inflater.inflate(R.layout.listview, null);

        foldersView = (ListView) inflater.inflate(R.layout.listview, null);

        albumsView = (GridView) inflater.inflate(R.layout.gridview, null);

        genresView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Six titles and six views in matching order; page index equals the currentTab numbering,
        // so the two arrays must stay aligned with that numbering.
        pagerAdapter = new ViewPagerAdapter(6,
                new String[]{getString(R.string.playlists),
                        getString(R.string.songs),
                        getString(R.string.artists),
                        getString(R.string.folders),
                        getString(R.string.albums),
                        getString(R.string.genres)
                },
                new View[]{playlistsView,
                        songsView, artistsView, foldersView, albumsView, genresView});

        viewPager.setAdapter(pagerAdapter);

        // The tab strip takes its titles from the pager adapter and follows swipes in both
        // directions.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                try {
                    // Storing the position lets reloadLibrary return to this tab after rebuilding
                    // the adapters.
                    currentTab = position;
                    if (position == 0) {
                        createPlaylistButton.setVisibility(View.VISIBLE);
                        favoritesButton.setVisibility(View.VISIBLE);
                        shuffleButton.setVisibility(View.GONE);
                    } else if (position == 1) {
                        createPlaylistButton.setVisibility(View.GONE);
                        favoritesButton.setVisibility(View.GONE);
                        shuffleButton.setVisibility(View.VISIBLE);
                    } else {
                        createPlaylistButton.setVisibility(View.GONE);
                        favoritesButton.setVisibility(View.GONE);
                        shuffleButton.setVisibility(View.GONE);
                    }
                } catch (Exception exc) {

                }

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
        try {
            // A limit of 5 keeps the other five pages alive next to the current one, so all six
            // lists keep their views and scroll state between swipes and reloadLibrary can save
            // and restore every one of them.
            viewPager.setOffscreenPageLimit(5);
        } catch (Exception exc) {
        }


        playlistsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Skipped while the placeholder adapter is showing; playlist rows store the
                // playlist name in durationText. Returning true consumes the long press so no
                // click follows.
                if (playlists.size() > 0) {
                    openPlaylistMultiSelect(((ViewHolder) view.getTag()).durationText);
                }

                return true;
            }
        });

        songsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Song rows keep the file path in dateText, which is what openSongMultiSelect
                // receives.
                if (songs.size() > 0) {

                    openSongMultiSelect(((ViewHolder) view.getTag()).dateText);
                }

                return true;
            }
        });

        artistsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Artist rows hold the name in artistText.
                if (artists.size() > 0) {
                    openArtistMultiSelect(((ViewHolder) view.getTag()).artistText);
                }

                return true;
            }
        });

        foldersView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Folder rows hold the folder path in pathText.
                if (folders.size() > 0) {
                    openFolderMultiSelect(((ViewHolder) view.getTag()).pathText);
                }

                return true;
            }
        });

        albumsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Album cells give both the album (titleText) and artist (artistText), since the
                // multiselect screen receives both.
                if (albums.size() > 0) {
                    openAlbumMultiSelect(((ViewHolder) view.getTag()).titleText,
                            ((ViewHolder) view.getTag()).artistText);
                }

                return true;
            }
        });

        genresView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Genre rows hold the genre name in albumText.
                if (genres.size() > 0) {
                    openGenreMultiSelect(((ViewHolder) view.getTag()).albumText);
                }

                return true;
            }
        });


        // handles
        uiTimer = new Timer(); // timer for polling the player service
        uiHandler = new Handler(); // handler to update the ui on the main thread

        // start repeating task checks to update ui
        uiTask = new TimerTask() {
            // Runs every 200 ms on the Timer's thread and only posts work to uiHandler; before the
            // service is bound the calls on service throw and the catches below skip that tick.
            public void run() {
                // poll state from mainService
                uiHandler.post(new Runnable() {
                    public void run() {

                        try {
                            // The service is asked twice, once to compare and once to store, and
                            // the icon is only reset when the state actually flips.
                            if (playing != service.isPlaying()) { // toggled
                                playing = service.isPlaying();
                                playPauseButton.setImageResource(
                                        playing ? R.drawable.pause_1 : R.drawable.play_1
                                );
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            // A different current URI means the song changed: title, artist and
                            // cover are read from the service, and the songs list is told its data
                            // changed so its rows redraw against the new current path.
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                // current song changed
                                currentSongPath = service.getCurrentUri();

                                // change song name
                                songNameView.setText(service.getCurrentTitle());

                                // change artist
                                artistNameView.setText(service.getCurrentArtist());

                                // change cover art
                                albumArtView.setImageBitmap(service.getAlbumArt());

                                // refresh song list
                                songAdapter.notifyDataSetChanged();
                            } /// end if
                        } catch (Exception ex) {
                        }


                    }
                });
            }

        };
        // start timer .. period: 200ms
        uiTimer.schedule(uiTask, 100, 200);

    }
    // End of onCreate()

    @Override
    public void onDestroy() {
        // unbind service
        try {
            // Listeners are removed before unbinding so the service stops calling into this
            // destroyed activity; the flag is reset after the unbind.
            if (serviceBound) {
                service.removeUiListener((ToggleListener) this);
                service.removeQueueListener((ChangeListener) this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception exc) {
        }
        // stop timers
        try {
            // Stops the UI poll; a Runnable it already posted can still run once afterwards.
            uiTimer.cancel();
        } catch (Exception exc) {
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // routine to handle intent(s) received here when
        // app is already in background

        try {
            // set received intent for ui handlings
            setIntent(intent);
        } catch (Exception ex) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // 1234 is handled as the read-permission request: on grant the service is started and
            // bound and write permission is requested where it applies; on refusal the settings
            // dialog is shown. 1235 is the code requestStoragePermission uses, and its result is
            // only read into a local.
            if (requestCode == 1234) { // request audio permission method
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    startAndBindService();
                    // request the permission to write
                    requestStoragePermission();
                    dismissPermissionDialog();
                } else {
                    showPermissionDialog();
                } // end else
            } else if (requestCode == 1235 && grantResults.length > 0) {
                // request storage permission
                int permissionCheck = grantResults[0];

            }

        } catch (Exception exc) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {


        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        try {

            // Inline form of startAndBindService, guarded by permissionGranted so no bind is
            // attempted after onActivityResult has recorded a refusal.
            if (permissionGranted) {
                if (!serviceBound) {
                    // start service if not started already
                    serviceIntent = new Intent(getApplicationContext(), MainService.class);
                    // start service
                    startForegroundService(serviceIntent);
                    // bind service
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        } // end if
        catch (Exception ex) {
        }

        // Re-read on every resume, so a theme chosen in another screen is applied when the user
        // returns here.
        applyThemeFromPrefs();

        // if already bound .. just apply incoming selections
        if (serviceBound) {
            applyIntentSelection();
        }

        handleScanIntent(); // scan command passed to this activity?

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * The album cell's ViewHolder sits three parents above the menu button, so this lookup depends
     * on the cell layout's nesting depth. Play starts the first of the album's songs and makes the
     * album the queue; an album with no songs throws on get(0) and nothing happens.
     */
    public void openAlbumMenu(View view) {

        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_album, popup.getMenu());
            popup.show();

            // get parent Linearlayout view and pass album parameters
            View parentLevelTwo = (View) view.getParent().getParent().getParent();
            final String albumPath = ((ViewHolder) parentLevelTwo.getTag()).titleText;
            final String artist = ((ViewHolder) parentLevelTwo.getTag()).artistText;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Actions to perform when options are selected
                    try {
                        if (item.getItemId() == R.id.play) {

                            service.playSong( // play first song
                                    service.getSongsByAlbum(
                                            albumPath, artist).get(0).getPath());

                            // assign album elements to current queue
                            service.resetQueues(service.getSongUris(service.getSongsByAlbum(albumPath, artist)));
                            service.setQueueTitle(albumPath);
                            service.setQueueType(getString(R.string.album));

                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            // playback started on main screen
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();

                        } else if (item.getItemId() == R.id.play_next) {

                            // Queue operations pass the service's getSongUris result, while
                            // playlist, share and delete below use getSongPaths of the same songs.
                            service.enqueueNext(
                                    service.getSongUris(service.getSongsByAlbum(
                                            albumPath, artist)));

                        } else if (item.getItemId() == R.id.add_to_queue) {

                            service.enqueueLast(
                                    service.getSongUris(service.getSongsByAlbum(
                                            albumPath, artist)));

                        } else if (item.getItemId() == R.id.add_to_playlist) {

                            showAddListToPlaylistMenu(
                                    service.getSongPaths(
                                            service.getSongsByAlbum(albumPath, artist)
                                    ), view);

                        } else if (item.getItemId() == R.id.rename) {
                            // rename album
                            openAlbumRename(albumPath, artist);


                        } else if (item.getItemId() == R.id.change_cover) {

                            changeAlbumCover(albumPath, artist);

                        } else if (item.getItemId() == R.id.share) {

                            // share songs
                            shareSongs(
                                    service.getSongPaths(
                                            service.getSongsByAlbum(albumPath, artist))
                            );

                        } else if (item.getItemId() == R.id.delete) {

                            deleteSongs(
                                    service.getSongPaths(
                                            service.getSongsByAlbum(albumPath, artist))
                            );

                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Artist rows keep their ViewHolder one parent above the menu button. Play follows the album
     * menu pattern: start the first song, replace the queue with the artist's songs, title and
     * type set, flags cleared.
     */
    public void openArtistMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_artist, popup.getMenu());

            popup.show();

            View parentView = (View) view.getParent();

            final String artistName = ((ViewHolder) parentView.getTag()).artistText;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Actions to perform when options are selected
                    try {
                        if (item.getItemId() == R.id.play) {

                            // getSongsByArtist is queried again for each step, so the song played
                            // and the queue built come from separate calls to the service.
                            service.playSong(service.getSongsByArtist(artistName).get(0).getPath());

                            // assign artist elements to current queue
                            service.resetQueues(service.getSongUris(service.getSongsByArtist(artistName)));
                            service.setQueueTitle(artistName);
                            service.setQueueType(getString(R.string.artist));

                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            // playback started on main screen
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.playing_this_artist), Toast.LENGTH_SHORT).show();

                        } else if (item.getItemId() == R.id.play_next) {

                            service.enqueueNext(
                                    service.getSongUris(
                                            service.getSongsByArtist(artistName)));

                        } else if (item.getItemId() == R.id.add_to_queue) {

                            service.enqueueLast(
                                    service.getSongUris(service.getSongsByArtist(artistName)));

                        } else if (item.getItemId() == R.id.add_to_playlist) {

                            showAddListToPlaylistMenu(
                                    service.getSongPaths(service.getSongsByArtist(artistName))
                                    , view);

                        } else if (item.getItemId() == R.id.rename) {

                            openArtistRename(artistName);

                        } else if (item.getItemId() == R.id.share) {

                            shareSongs(
                                    service.getSongPaths(
                                            service.getSongsByArtist(artistName))
                            );

                        } else if (item.getItemId() == R.id.delete) {

                            deleteSongs(
                                    service.getSongPaths(
                                            service.getSongsByArtist(artistName))
                            );

                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Folder rows keep their ViewHolder one parent above the menu button; its pathText is the key
     * handed to the service lookups for every menu action.
     */
    public void openFolderMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_folder, popup.getMenu());
            popup.show();

            View parentView = (View) view.getParent();
            final String folderPath = ((ViewHolder) parentView.getTag()).pathText;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Actions to perform when options are selected
                    try {
                        if (item.getItemId() == R.id.play) {

                            service.playSong(service.getSongsByGenre(folderPath).get(0).getPath());

                            // assign folder elements to current queue
                            service.resetQueues(service.getSongUris(service.getSongsByGenre(folderPath)));
                            service.setQueueTitle(folderPath);
                            service.setQueueType(getString(R.string.folder));

                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            // playback started on main screen
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.playing_this_folder), Toast.LENGTH_SHORT).show();

                        } else if (item.getItemId() == R.id.play_next) {

                            service.enqueueNext(
                                    service.getSongUris(
                                            service.getSongsByGenre(folderPath)));

                        } else if (item.getItemId() == R.id.add_to_queue) {

                            service.enqueueLast(
                                    service.getSongUris(service.getSongsByGenre(folderPath)));

                        } else if (item.getItemId() == R.id.add_to_playlist) {

                            showAddListToPlaylistMenu(
                                    service.getSongPaths(service.getSongsByGenre(folderPath))
                                    , view);

                        } else if (item.getItemId() == R.id.share) {

                            shareSongs(
                                    service.getSongPaths(
                                            service.getSongsByGenre(folderPath))
                            );

                        } else if (item.getItemId() == R.id.delete) {

                            deleteSongs(
                                    service.getSongPaths(
                                            service.getSongsByGenre(folderPath))
                            );

                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Genre rows keep the genre name in albumText of the parent's ViewHolder; the actions follow
     * the album and artist menus, with rename opening openGenreRename.
     */
    public void openGenreMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_genre, popup.getMenu());
            popup.show();

            View parentView = (View) view.getParent();
            final String genreName = ((ViewHolder) parentView.getTag()).albumText;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Actions to perform when options are selected
                    try {
                        if (item.getItemId() == R.id.play) {

                            service.playSong(service.getSongsByFolder(genreName).get(0).getPath());

                            // assign genre elements to current queue
                            service.resetQueues(service.getSongUris(service.getSongsByFolder(genreName)));
                            service.setQueueTitle(genreName);
                            service.setQueueType(getString(R.string.genre));

                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            // playback started on main screen
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.playing_this_genre), Toast.LENGTH_SHORT).show();

                        } else if (item.getItemId() == R.id.play_next) {

                            service.enqueueNext(
                                    service.getSongUris(service.getSongsByFolder(genreName)));

                        } else if (item.getItemId() == R.id.add_to_queue) {

                            service.enqueueLast(
                                    service.getSongUris(service.getSongsByFolder(genreName)));

                        } else if (item.getItemId() == R.id.add_to_playlist) {

                            showAddListToPlaylistMenu(
                                    service.getSongPaths(service.getSongsByFolder(genreName))
                                    , view);

                        } else if (item.getItemId() == R.id.rename) {

                            openGenreRename(genreName);

                        } else if (item.getItemId() == R.id.share) {

                            shareSongs(
                                    service.getSongPaths(
                                            service.getSongsByFolder(genreName))
                            );

                        } else if (item.getItemId() == R.id.delete) {

                            deleteSongs(
                                    service.getSongPaths(
                                            service.getSongsByFolder(genreName))
                            );

                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Playlist rows keep their ViewHolder three parents up, with the name in durationText. Play,
     * play next, add to queue and share check for an empty playlist first and only toast in that
     * case; rename and delete each open their own dialog.
     */
    public void openPlaylistMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_playlist, popup.getMenu());

            popup.show();

            View parentView = (View) view.getParent().getParent().getParent();
            final String playlistName = ((ViewHolder) parentView.getTag()).durationText;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Actions to perform when options are selected
                    try {
                        if (item.getItemId() == R.id.play) {

                            // can't play empty list
                            if (service.getPlaylistSongs(playlistName).size() == 0) {
                                // empty playlist
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            // The first playlist song is played and then the whole playlist
                            // becomes the queue, titled with the playlist name.
                            service.playSong(service.getPlaylistSongs(playlistName).get(0).getPath());

                            // assign playlist elements to current queue
                            service.resetQueues(service.getSongUris(service.getPlaylistSongs(playlistName)));
                            service.setQueueTitle(playlistName);
                            service.setQueueType(getString(R.string.playlist));

                            service.setQueueModified(false);
                            service.setQueueSelected(false);
                            // playback started on main screen
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.playing_this_playlist), Toast.LENGTH_SHORT).show();


                        } else if (item.getItemId() == R.id.play_next) {
                            // can't play empty list
                            if (service.getPlaylistSongs(playlistName).size() == 0) {
                                // empty playlist
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();

                                return false;
                            }
                            service.enqueueNext(
                                    service.getSongUris(service.getPlaylistSongs(playlistName)));


                        } else if (item.getItemId() == R.id.add_to_queue) {

                            if (service.getPlaylistSongs(playlistName).size() == 0) {
                                // empty playlist
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();

                                return false;
                            }
                            service.enqueueLast(
                                    service.getSongUris(service.getPlaylistSongs(playlistName)));


                        } else if (item.getItemId() == R.id.share) {

                            if (service.getPlaylistSongs(playlistName).size() == 0) {
                                // empty playlist
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();

                                return false;
                            }

                            // share songs
                            shareSongs(
                                    service.getSongPaths(
                                            service.getPlaylistSongs(playlistName)
                                    )
                            );
                        } else if (item.getItemId() == R.id.rename) {
                            // rename playlist
                            renamePlaylistDialog(playlistName);


                        } else if (item.getItemId() == R.id.delete) {
                            confirmDeletePlaylist(playlistName);
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Song rows keep their ViewHolder two parents above the menu button, with the file path in
     * dateText; every action receives that path.
     */
    public void openSongMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_song, popup.getMenu());
            popup.show();

            // retrieve parent view(linearlayout) to access tag
            final String path = ((ViewHolder) ((View) view.
                    getParent().getParent()).getTag()).dateText;

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Actions to perform when options are selected
                    try {
                        if (item.getItemId() == R.id.play) {

                            // Play from the menu behaves exactly like tapping the row: it resumes
                            // if this is the paused current song and makes all songs the queue.
                            playSongFromList(path, getString(R.string.all_songs));

                        } else if (item.getItemId() == R.id.play_next) {

                            playNext(path);

                        } else if (item.getItemId() == R.id.add_to_queue) {

                            addToQueue(path);

                        } else if (item.getItemId() == R.id.add_to_playlist) {

                            showAddSongToPlaylistMenu(path, view); // song path

                        } else if (item.getItemId() == R.id.set_ringtone) {

                            // set this song as ringtone
                            setRingtone(path);

                        } else if (item.getItemId() == R.id.share) {

                            shareSong(path);

                        } else if (item.getItemId() == R.id.details) {

                            showSongDetails(path);

                        } else if (item.getItemId() == R.id.delete) {

                            deleteSong(path);

                        } else if (item.getItemId() == R.id.edit_tags) {// edit tags

                            editTags(path);
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Same capture as the other multiselect launchers, with the playlist name in tmp3.
     */
    public void openPlaylistMultiSelect(String playlistName) {

        try {
            int index = -1;
            int top = -1;

            // get first item visible in listview
            index = playlistsView.getFirstVisiblePosition();
            // get top/bottom y position of first visible item - it can be negative value
            top = playlistsView.getChildAt(0).getTop();

            Intent a = new Intent(getApplicationContext(), ActivityMultiSelectPlaylists.class);

            try {
                a.putExtra("tmp1", index);
                a.putExtra("tmp2", top);
                a.putExtra("tmp3", playlistName);
                a.putExtra("intent_extra", "playlists");
            } catch (Exception ex) {
            }
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    /////// Handlers
    public void playAllButtonClicked(View view) {

        // Plays from the top of the list as currently sorted and sets the queue from the same
        // list, so playback follows the on-screen order; an empty library only shows a toast.
        try {
            // Play all songs now
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            // play first song in list
            service.playSong(songs.get(0).getPath());

            // reset queue and assign to current queue
            service.resetQueues(service.getSongUris(songs));
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));

            service.setQueueModified(false);
            service.setQueueSelected(false);

            // playback started on main screen
            Toast.makeText(getApplicationContext(),
                    getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    public void playPauseButtonClicked(View view) {

        try {
            // Decides from the cached playing flag rather than asking the service, so a tap within
            // 200 ms of an outside state change acts on the previous state.
            if (playing) {
                // Pause
                service.pausePlayback();
            } // end if
            else {
                // Resume
                service.resumePlayback();

            } // end else
        } catch (Exception ex) {
        }
    }

    public void playlistClicked(View view) {

        try {
            // Playlist rows keep the playlist name in durationText.
            String playlistName = ((ViewHolder) view.getTag()).durationText;

            Intent a = new Intent(getApplicationContext(), ActivityPlaylistSongs.class);
            a.putExtra("playlist_name", playlistName);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    public void prevButtonClicked(View view) {

        try {
            // The service chooses between restarting the current song and moving to the previous
            // one.
            service.restartOrPrevious();
        } catch (Exception ex) {
        }
    }

    public void playNext(String songPath) {
        try {
            // play next
            service.enqueueNextSong(songPath);
        } catch (Exception exc) {
        }
    }

    public void queueButtonClicked(View view) {
        try {
            // Opens the playing queue screen.
            Intent a = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    /**
     * Single-file form of deleteFiles: a non-cancelable waiting dialog, then SingleFileDeleteTask
     * with the parsed Uri, the raw path, a main-thread Handler and the dialog.
     */
    public void deleteSongFile(String path) {

        // dialog showing waiting
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        androidx.appcompat.app.AlertDialog.Builder factory = new androidx.appcompat.app.AlertDialog.Builder(this);
        factory.setView(layout);
        // no cancel button
        factory.setCancelable(false);
        // Setup the Dialog's Buttons and create the Dialog box
        androidx.appcompat.app.AlertDialog deleteDialog = factory.show();

        Handler handler = new Handler();
        SingleFileDeleteTask bfd = new SingleFileDeleteTask(
                this, this, // context - activity
                Uri.parse(path), // file to delete .. uri
                null,
                "",
                handler,
                deleteDialog,
                path); // file path

        // start deleting
        bfd.start();
    }

    /**
     * Asks the service to save and rescan, then opens the polled scanning dialog; the service's
     * onToggled callback later reloads the lists and closes it.
     */
    public void refreshButtonClicked(View view) {


        try {
            // refresh library
            service.saveAndRescan();
            showScanningDialog();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the artist's songs into the service queue first, then opens ActivityEditTags2 with
     * edit_type rename_artist; no songs means a toast only.
     */
    public void openArtistRename(String artistName) {

        try {

            // fetch songs
            ArrayList<String> songPaths = new ArrayList<>();

            songPaths.addAll(
                    service.getSongPaths(service.getSongsByArtist(artistName))
            );

            if (songPaths.size() > 0) {

                // set songpaths to queue
                service.setQueueSongs(songPaths);
                // open artist renaming
                Intent a = new Intent(this, ActivityEditTags2.class);

                a.putExtra("edit_type", "rename_artist");
                try {
                    a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ex) {
                }
                startActivity(a);
            } else {
                // no song found
                Toast.makeText(this.
                                getApplicationContext(),
                        getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
        }
    }

    public void searchButtonClicked(View view) {

        try {
            // Opens the search screen; also reached from the overflow menu.
            Intent a = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    public void settingsButtonClicked(View view) {
        try {
            // Opens the settings screen; also reached from the overflow menu.
            Intent a = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    public void shuffleButtonClicked(View view) {

        try {
            // An empty library only shows a toast. The starting song is random: nextInt(size)
            // returns 0 to size - 1, so with 40 songs any index from 0 to 39 can be picked.
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            // get random song
            Random r = new Random();
            String pathToPlay = songs.get(r.nextInt(songs.size())).getPath();

            // The picked song is resumed if it is already current and paused, otherwise started;
            // the queue is still all songs in display order, and the service's repeat mode is set
            // to 3 afterwards.
            if (service.getCurrentUri().equals(pathToPlay)) {
                // same one, stopped? - start!
                if (!service.isPlaying()) {
                    // resume playback
                    service.resumePlayback();
                }
            } else {
                service.playSong(pathToPlay); // song path in paths_list
            }

            // set playback queue as all songs
            service.resetQueues(allSongPaths);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));

            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);

            // playback started on main screen
            Toast.makeText(getApplicationContext(),
                    getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    public void sleepTimerButtonClicked(View view) {

        try {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView txt = (TextView) layout.findViewById(R.id.sleep_timer_txt);
            final SeekBar vSeek = layout.findViewById(R.id.sleep_timer_seekbar);
            sleepTimerChanged = false;
            // get current timer value in seconds
            sleepTimerMinutes = (int) (service.getSleepTimerRemaining() / 1000);
            if (sleepTimerMinutes > 3 * 60 * 60) { // beyond max
                sleepTimerMinutes = 3 * 60 * 60;
            }

            // convert to minutes - set minutes as text and progress
            sleepTimerMinutes = ImageUtils.secondsToMinutes(sleepTimerMinutes);

            // setProgress runs before the change listener is attached, so filling in the current
            // value does not set sleepTimerChanged.
            vSeek.setProgress(sleepTimerMinutes);

            txt.setText(sleepTimerMinutes == 0 ? getString(R.string.off) :
                    String.format(Locale.getDefault(), getString(R.string.this_many_minutes),
                            sleepTimerMinutes));

            vSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Reads the bar rather than the progress argument; any change, even one made by
                // code, marks the timer as changed.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // update text
                    sleepTimerMinutes = vSeek.getProgress();
                    sleepTimerChanged = true;

                    txt.setText(
                            sleepTimerMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(),
                                    getString(R.string.this_many_minutes),
                                    sleepTimerMinutes));

                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {

                    sleepTimerMinutes = vSeek.getProgress();
                    // update text
                    txt.setText(
                            sleepTimerMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(),
                                    getString(R.string.this_many_minutes),
                                    sleepTimerMinutes));

                }
            }); // end seekbar tracking listener

            // build alert dialog to enable user select minutes (seekbar)
            // show selected value also in another text view

            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);

            alert.setView(layout);
            alert.setCancelable(false);
            // Only a touched bar restarts the timer, converting minutes to milliseconds in long
            // arithmetic: 30 minutes gives 1000 * 60 * 30 = 1,800,000 ms. Choosing 0 passes 0 to
            // startSleepTimer and skips the toast.
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // update timer only if user toggled / scrubbed the seekbar
                    if (sleepTimerChanged) { // minutes to millis
                        service.startSleepTimer(1000L * 60 * sleepTimerMinutes);
                    }

                    // Inform user of new timer set
                    if (sleepTimerMinutes != 0) {

                        Toast.makeText(getApplicationContext(),
                                String.format(Locale.getDefault(), getString(
                                        R.string.music_will_stop_after_this_many_minutes),
                                        sleepTimerMinutes), Toast.LENGTH_SHORT).show();

                    } // end if

                    // close
                    dialog.cancel();
                }
            });

            // Cancel discards the bar's value; the running timer is left as it was.
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.cancel();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            alert.show();
        } catch (Exception exc) {
        }
    }

    public void songClicked(View view) {

        try {
            // The row's ViewHolder supplies the path in dateText; the resume-or-play rule and
            // queue reset match playSongFromList.
            if (service.getCurrentUri().equals(((ViewHolder) view.getTag()).dateText)) {
                if (!service.isPlaying()) {
                    // resume playback
                    service.resumePlayback();
                }
            } else {
                service.playSong(((ViewHolder) view.getTag()).dateText);
            }

            // set playback queue as list + data
            service.resetQueues(allSongPaths);
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.all_songs));

            service.setQueueModified(false);
            service.setQueueSelected(false);

            // playback started on main screen
        } catch (Exception ex) {
        }
    }

    public void sortButtonClicked(View view) {

        try {
            // Checked before the tab, so every chooser is blocked when there are no songs; tab 0
            // (playlists) has no chooser and nothing happens there.
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }
            // show the sort dialog for the current tab
            if (viewPager.getCurrentItem() == 1) {
                showSortSongsDialog();
            } else if (viewPager.getCurrentItem() == 2) {
                // artists
                showSortArtistsDialog();
            } else if (viewPager.getCurrentItem() == 3) {
                // folders
                showSortFoldersDialog();
            } else if (viewPager.getCurrentItem() == 4) {
                // albums
                showSortAlbumsDialog();
            } else if (viewPager.getCurrentItem() == 5) {
                // genres
                showSortGenresDialog();
            }
        } catch (Exception ex) {
        }
    }

    public void applyThemeFromPrefs() {

        try {
            // Reads the theme from preferences again before applying, so applyWindowTheme always
            // sees the last saved value.
            theme8 = settings.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception exc) {
        }
    }

    /**
     * Loads the genre's songs into the service queue, then opens ActivityEditTags2 with edit_type
     * rename_genre; no songs means a toast only.
     */
    public void openGenreRename(String genreName) {
        try {

            // fetch songs
            ArrayList<String> songPaths = new ArrayList<>();

            songPaths.addAll(
                    service.getSongPaths(service.getSongsByFolder(genreName))
            );

            if (songPaths.size() > 0) {

                // set songpaths to queue
                service.setQueueSongs(songPaths);
                // open genre renaming
                Intent a = new Intent(this, ActivityEditTags2.class);

                a.putExtra("edit_type", "rename_genre");
                try {
                    a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception ex) {
                }
                startActivity(a);
            } else {
                // no song found
                Toast.makeText(this.
                                getApplicationContext(),
                        getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
        }
    }

    public void themesButtonClicked(View view) {
        try {
            // Opens the themes screen; its choice is picked up by applyThemeFromPrefs in the next
            // onResume.
            Intent a = new Intent(getApplicationContext(), ActivityThemes.class);
            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception exc) {
            }
            startActivity(a);
        } catch (Exception ex) {
        }
    }

    public void dismissPermissionDialog() {

        try {
            // The field is not cleared, so later calls cancel the same dialog object again.
            if (permissionDialog != null) {
                permissionDialog.cancel();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The field is prefilled with the old name; a trimmed non-empty name is sent to the service
     * with the old name and the success toast follows at once, while an empty one only toasts. The
     * dialog closes in both cases.
     */
    public void renamePlaylistDialog(String oldName) {
        try {

            // Creating and Building the Dialog

            // custom dialog
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_rename_playlist, null);
            final EditText input = (EditText) layout.findViewById(R.id.edit_text);
            // prefill selected playlist name
            input.setText(oldName);

            final String old = oldName;
            androidx.appcompat.app.AlertDialog.Builder alertRename = new androidx.appcompat.app.AlertDialog.Builder(this);
            alertRename.setView(layout);
            alertRename.setPositiveButton(getResources().getString(R.string.ok), new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // ok - button clicked
                            // playlist name check
                            String newName = input.getText().toString().trim();

                            if (!newName.isEmpty()) {
                                service.renamePlaylist(old, newName); // rename
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.renamed_successfully), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    }); // end create button

            alertRename.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            alertRename.show();
        } catch (Exception ex) {
        }
    }

    public void dismissScanDialog() {

        try {
            // The text fields are cleared before the timer is cancelled, so a poll Runnable
            // already posted to scanHandler finds them null and updates nothing.
            if (scanDialog != null) {
                // dismiss scan dialog
                scanSongsText = null;
                scanFilesText = null;
                scanTimer.cancel(); // close timer
                scanDialog.cancel();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Changing the default ringtone needs the write-settings permission. Without it this opens the
     * write-settings screen for this package and the ringtone is not set, so the user has to
     * choose the menu entry again afterwards.
     */
    public void setRingtone(String path) {
        try {
            // write settings granted
            if (Settings.System.canWrite(this)) {

                // permission granted
                RingtoneManager.setActualDefaultRingtoneUri(
                        this,
                        RingtoneManager.TYPE_RINGTONE,
                        Uri.parse(path));

                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            } else {

                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                // open settings for write permissions
                Intent a = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                a.setData(Uri.parse("package:" + getPackageName()));
                startActivity(a);
            }
        } catch (Exception ex) {
        }
    }

    public void handleScanIntent() {
        ///////// intent received
        String selectedTab = "";
        try {
            // Reads the scan flag and removes it together with intent_extra, so a later onResume
            // does not rescan again.
            boolean shouldScan = getIntent().getBooleanExtra("scan_command", false);
            selectedTab = getIntent().getStringExtra("intent_extra");
            // clean up
            getIntent().removeExtra("scan_command");
            getIntent().removeExtra("intent_extra");

            if (shouldScan) {
                // The rescan is posted with a 100 ms delay on the main thread, so it runs after
                // onResume has returned.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        refreshButtonClicked(null); /////////// refresh button
                    }
                }, 100);
            }
        } catch (Exception exc) {
        }

    }

    public void shareSong(String path) {

        try {
            // share intent with the song uri
            Intent bluetooth = new Intent(Intent.ACTION_SEND);
            bluetooth.setType("audio/*");
            bluetooth.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));

            startActivity(
                    Intent.createChooser(// always show options
                            bluetooth,
                            getResources().getString(R.string.share_song)));
        } catch (Exception exc) {
        }
    }

    public void openAppSettings() {

        try {
            Intent a = new Intent();
            a.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            a.addCategory(Intent.CATEGORY_DEFAULT);
            a.setData(Uri.parse("package:" + getPackageName()));
            // Request code 1238 routes the return from the settings screen to onActivityResult,
            // which checks the permission again.
            startActivityForResult(a, 1238);
        } catch (Exception ex) {

        }
    }

    public void showSongDetails(String path) {

        try {
            // Does nothing when the service has no song for this path. Duration is shown as hours,
            // minutes and seconds: 3,725,000 ms gives 01:02:05.
            Song sng = service.getSongByPath(path);
            if (sng != null) {
                // Creating and Building the Dialog
                LinearLayout layout = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.layout_dialog_details, null);
                TextView txt1 = (TextView) layout.findViewById(R.id.name);
                TextView txt2 = (TextView) layout.findViewById(R.id.album);
                TextView txt3 = (TextView) layout.findViewById(R.id.artist);
                TextView txt4 = (TextView) layout.findViewById(R.id.dur);
                TextView txt5 = (TextView) layout.findViewById(R.id.file_path);
                TextView txt6 = (TextView) layout.findViewById(R.id.size);

                long millis = sng.getDuration();
                String hms = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                txt1.setText(sng.getTitle());
                txt2.setText(sng.getArtist());
                txt3.setText(sng.getAlbum());
                txt4.setText(hms);
                txt5.setText(sng.getPath());
                // get document file

                androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromSingleUri(this, Uri.parse(sng.getPath()));
                // Bytes to mebibytes as a float: 5,242,880 bytes gives 5.0 for the
                // this_many_megabytes string.
                float mm = file.length() / (1024 * 1024f);

                txt6.setText(String.format(Locale.getDefault(), getString(R.string
                        .this_many_megabytes), mm));
                androidx.appcompat.app.AlertDialog.Builder factory = new androidx.appcompat.app.AlertDialog.Builder(ActivityMain.this);

                factory.setView(layout);
                // no cancel button
                // Setup the Dialog's Buttons and create the Dialog box
                factory.show();
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Albums chooser with four options on children 0, 2, 4 and 6 (name, date, artist,
     * songs_count); like the other choosers it saves on each change and rebuilds only on OK.
     */
    public void showSortAlbumsDialog() {

        try {
            // Creating and Building the Dialog

            // custom dialog
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_albums, null);

            RadioGroup group = (RadioGroup) layout.findViewById(R.id.sort_albums_chooser);
            String sort = service.getSortAlbums();
            if (sort.equalsIgnoreCase("name")) {
                RadioButton temp = (RadioButton) group.getChildAt(0);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("date")) {
                RadioButton temp = (RadioButton) group.getChildAt(2);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("artist")) {
                RadioButton temp = (RadioButton) group.getChildAt(4);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                RadioButton temp = (RadioButton) group.getChildAt(6);
                temp.setChecked(true);
            }

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is the RadioButton selected

                    if (checkedId == R.id.name) {
                        setAlbumsSort("name");
                    } else if (checkedId == R.id.date) {
                        setAlbumsSort("date");
                    } else if (checkedId == R.id.artist) {
                        setAlbumsSort("artist");
                    } else if (checkedId == R.id.songs_count) {
                        setAlbumsSort("songs_count");
                    }
                }
            });
            // no cancel button
            androidx.appcompat.app.AlertDialog.Builder factory = new androidx.appcompat.app.AlertDialog.Builder(this);

            factory.setView(layout);
            factory.setCancelable(false);
            factory.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // done and exit button
                    dialog.cancel();
                    reloadLibrary();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            factory.show();
        } catch (Exception exc) {
        }
    }

    public void setAlbumsSort(String sortBy) {
        try {
            // Stores the albums key that reloadLibrary reads through getSortAlbums.
            service.setSortAlbums(sortBy);
        } catch (Exception exc) {
        }
    }

    /**
     * Artists chooser with three options on children 0, 2 and 4 (name, songs_count, albums_count),
     * saved on change and applied when OK calls reloadLibrary.
     */
    public void showSortArtistsDialog() {

        try {
            // Creating and Building the Dialog

            // custom dialog
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chooser_sort_artists, null);

            RadioGroup group = (RadioGroup) layout.findViewById(R.id.sort_artists_chooser);
            String sort = service.getSortArtists();
            if (sort.equalsIgnoreCase("name")) {
                RadioButton temp = (RadioButton) group.getChildAt(0);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("songs_count")) {
                RadioButton temp = (RadioButton) group.getChildAt(2);
                temp.setChecked(true);
            } else if (sort.equalsIgnoreCase("albums_count")) {
                RadioButton temp = (RadioButton) group.getChildAt(4);
                temp.setChecked(true);
            }

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkedId is the RadioButton selected

                    if (checkedId == R.id.name) {
                        setArtistsSort("name");
                    } else if (checkedId == R.id.songs_count) {
                        setArtistsSort("songs_count");
                    } else if (checkedId == R.id.albums_count) {
                        setArtistsSort("albums_count");
                    }
                }
            });
            // no cancel button
            androidx.appcompat.app.AlertDialog.Builder factory = new androidx.appcompat.app.AlertDialog.Builder(this);

            factory.setView(layout);
            factory.setCancelable(false);
            factory.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // done and exit button
                    dialog.cancel();
                    reloadLibrary();
                }
            });
            // Setup the Dialog's Buttons and create the Dialog box
            factory.show();
        } catch (Exception exc) {
        }
    }

    public void setArtistsSort(String sortBy) {
        try {
            // Stores the artists key that reloadLibrary reads through getSortArtists; failures are
            // ignored like the other sort setters.
            service.setSortArtists(sortBy);
        } catch (Exception exc) {

        }
    }
} // end class
