/*
 * Lets the user pick several genres at once and act on all their songs: play, shuffle, play next,
 * enqueue, add to a playlist, share or delete. onResume starts and binds MainService. Once
 * connected, the activity registers for queue changes, groups the service's visible songs into
 * genres in loadGenres, and applies any selection passed in through the intent. The selection is
 * held in two parallel lists, selectedGenres and selectedPaths, which selectGenre, deselectGenre
 * and rebuildSelection keep in step. A Timer polls the service to refresh the mini player, and
 * each successful action on the selection ends in returnToMain, which hands the list scroll
 * position back to ActivityMain and finishes.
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
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;
import renvania.musicplayer.async.UriListLoader;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.SongGroup;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Receives two callbacks: onToggled from the ToggleListener side rebuilds the genre list, and
 * onChanged, registered with the service as a queue listener, closes the screen.
 */
public class ActivityMultiSelectGenres extends LocalizedActivity implements ToggleListener, ChangeListener {

    ListView genreListView;
    TextView headerText;
    LayoutInflater inflater;
    MultiSelectGenreAdapter genreAdapter;
    MainService mainService;
    /**
     * genres is rebuilt on every loadGenres call and holds one group per case-insensitive genre
     * name. selectedGenres holds references into that list, in list order after each
     * rebuildSelection.
     */
    ArrayList<SongGroup> genres, selectedGenres;
    /**
     * Song paths of every selected genre, concatenated in selectedGenres order; this list, not
     * selectedGenres, is what gets played, queued, shared, saved or deleted.
     */
    ArrayList<String> selectedPaths;
    ArrayList<Song> songs;
    Intent serviceIntent;
    ServiceConnection serviceConnection;
    /**
     * allSelected only flips inside selectAll, so that method toggles between selecting every
     * genre and clearing the selection.
     */
    boolean serviceBound = false, allSelected = false;
    ImageView playPauseButton, albumArtView;
    TextView songNameView, artistNameView;
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * Last play state shown on playPauseButton; the refresh task compares against it so the icon
     * is only reset when the state changes.
     */
    boolean playing = false;
    android.os.Handler uiHandler;
    /**
     * Scroll state saved before the adapter is replaced in loadGenres and restored right after, so
     * a reload does not jump back to the top.
     */
    Parcelable listState;
    /**
     * Starts empty so the first successful poll always differs from the service's current uri and
     * fills the mini player views.
     */
    String currentSongPath = "";
    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;
    SharedPreferences preferences;
    /**
     * 0 and 1 index themeWallpapers, -1 selects the custom wallpaper file, and any other value
     * falls back to the first wallpaper in applyWindowTheme.
     */
    int themeIndex = 0;
    // second entry is a raw drawable resource id
    int[] themeWallpapers = {R.drawable.z_bk_1, 2131165412};

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes through returnToMain so ActivityMain gets the scroll position and the
        // multiselect tag instead of a plain finish.
        returnToMain();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_genres);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(org.videolan.R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);
        // The list is inflated on its own and handed to the single-page ViewPagerAdapter, which
        // places it under the genres title.
        genreListView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1,
                new String[]{getString(R.string.genres)}, new View[]{genreListView});
        viewPager.setAdapter(pagerAdapter);

        try {
            // The theme is read here and read again in applyTheme on every onResume, so a change
            // made elsewhere shows when the user comes back.
            preferences = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = preferences.getInt("theme", 0);
        } catch (Exception e) {
        }

        try {
            selectedPaths = new ArrayList<>();
            selectedGenres = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        // The refresh task runs on the Timer's background thread and only posts work to uiHandler;
        // uiHandler was created on the UI thread here, so every view update below runs on that
        // thread.
        refreshTimer = new Timer();
        uiHandler = new android.os.Handler();

        refreshTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // Until the service connects, mainService is null; each tick then
                            // throws and the empty catch skips it, so polling quietly waits for
                            // the binding.
                            if (playing != mainService.isPlaying()) {
                                playing = mainService.isPlaying();
                                // 2131165373 is the raw id of the pause icon
                                playPauseButton.setImageResource(playing ? 2131165373 : R.drawable.play_1);
                            }
                        } catch (Exception e) {
                        }

                        try {
                            // Title, artist, art and the list are refreshed only when the playing
                            // uri changes. notifyDataSetChanged lets the adapter re-mark rows that
                            // depend on the current song.
                            if (!currentSongPath.equals(mainService.getCurrentUri())) {
                                currentSongPath = mainService.getCurrentUri();

                                songNameView.setText(mainService.getCurrentTitle());
                                artistNameView.setText(mainService.getCurrentArtist());
                                albumArtView.setImageBitmap(mainService.getAlbumArt());

                                genreAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };

        // First tick after 100 ms, then one every 200 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 100, 200);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    // Binding runs in onResume, and this callback finishes setup. The listener is
                    // registered here so onDestroy can remove it, and the genres are loaded here
                    // because loadGenres and restoreSelectionFromIntent both need mainService.
                    MainService.LocalBinder binder = (MainService.LocalBinder) service;
                    mainService = binder.getService();
                    serviceBound = true;
                    mainService.addQueueListener((ChangeListener) ActivityMultiSelectGenres.this);
                } catch (Exception e) {
                }
                loadGenres();
                restoreSelectionFromIntent();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                // The listener is removed before unbinding so the service keeps no reference to
                // this finished activity.
                mainService.removeQueueListener((ChangeListener) this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }

        try {
            refreshTimer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        try {
            // Replacing the intent makes the next onResume read the scroll position and genre
            // extras that came with this launch.
            setIntent(newIntent);
        } catch (Exception e) {
        }
        super.onNewIntent(newIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Binding is only started when not already bound. The first restore of the selection
            // then comes from onServiceConnected, and later resumes restore it directly below.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);

                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

        applyTheme();

        if (serviceBound) {
            restoreSelectionFromIntent();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void addSelectedItemsToQueue(View v) {
        try {
            if (selectedGenres.size() > 0) {
                // selectedGenres is checked, but the array is built from selectedPaths, so genres
                // with no paths give an empty array.
                String[] selectedSongsArray = new String[selectedPaths.size()];

                for (int i = 0; i < selectedPaths.size(); i++) {
                    selectedSongsArray[i] = selectedPaths.get(i);
                }

                mainService.enqueueLast(selectedSongsArray);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void addToPlaylist(int index) {
        try {
            // index is the menu item id, which openPlaylistChooserSelectedItems sets to the
            // playlist's position in getPlaylists().
            mainService.addSongsToPlaylist(((Playlist) mainService.getPlaylists().get(index)).getName(), selectedPaths);

            returnToMain();
        } catch (Exception e) {
        }
    }

    public void applyTheme() {
        try {
            themeIndex = preferences.getInt("theme", 0);

            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // For example, themeIndex 1 uses the second wallpaper and themeIndex 5 falls to the
            // else branch and uses the first. With -1 and no saved file, the window background is
            // left as it was.
            if (themeIndex >= 0 && themeIndex < themeWallpapers.length) {
                window.setBackgroundDrawableResource(themeWallpapers[themeIndex]);
            } else if (themeIndex == -1) {
                File imgFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");

                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                    window.setBackgroundDrawable(new BitmapDrawable(myBitmap));
                }
            } else {
                window.setBackgroundDrawableResource(themeWallpapers[0]);
            }
        } catch (Exception e) {
        }
    }

    public void backButtonClicked(View v) {
        returnToMain();
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    public void checkAndDeleteSelectedItems(View v) {
        try {
            // The check uses selectedGenres here, while showDeleteConfirm checks selectedPaths
            // again before asking.
            if (selectedGenres.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            } else {
                showDeleteConfirm();
            }
        } catch (Exception e) {
        }
    }

    public void deleteFiles(ArrayList<String> files) {
        // The waiting dialog is not cancelable and stays up until DeleteResultTask cancels it
        // after the deletions finish.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setView(view);
        alert.setCancelable(false);

        final AlertDialog dialog = alert.show();
        // Each stored path string is parsed as a Uri, so the paths in selectedPaths must be Uri
        // strings for DocumentFile to resolve them.
        final ArrayList<Uri> uris = new ArrayList<>();

        for (int i = 0; i < files.size(); i++) {
            uris.add(Uri.parse(files.get(i)));
        }

        // The Handler is created on the calling UI thread, so the DeleteResultTask posted to it
        // later runs there and can touch dialogs and toasts.
        Handler handler = new Handler();

        // The same ArrayList passed in is kept as files, so DeleteResultTask removes exactly the
        // paths that were requested, whether or not each deletion succeeded.
        new DeleteFilesTask(
                ActivityMultiSelectGenres.this,
                ActivityMultiSelectGenres.this,
                uris,
                null,
                "",
                handler,
                dialog,
                files).start();
    }

    public void deselectGenre(String songGroupName) {
        // Removes the group and then the paths that mainService returns for that name. The paths
        // go through ArrayList.removeAll, which drops every copy of each path.
        selectedGenres.remove(findGenreByName(songGroupName));
        selectedPaths.removeAll(mainService.getSongPaths(mainService.getSongsByFolder(songGroupName)));
    }

    public SongGroup findGenre(String genreName) {
        // Matching ignores case, which is how loadGenres merges spellings like "Rock" and "rock"
        // into one group. genreName is the receiver, so a null genre name throws here.
        for (int i = 0; i < genres.size(); i++) {
            if (genreName.equalsIgnoreCase(genres.get(i).getName())) {
                return genres.get(i);
            }
        }

        return null;
    }

    public SongGroup findGenreByName(String name) {
        for (int i = 0; i < genres.size(); i++) {
            // Here the group name is the receiver, so a null argument simply matches nothing and
            // the method returns null.
            if (genres.get(i).getName().equalsIgnoreCase(name)) {
                return genres.get(i);
            }
        }

        return null;
    }

    public SongGroup findSelectedGenre(String genreName) {
        for (int i = 0; i < selectedGenres.size(); i++) {
            if (selectedGenres.get(i).getName().equalsIgnoreCase(genreName)) {
                return selectedGenres.get(i);
            }
        }

        return null;
    }

    public void genreClicked(View v) {
        try {
            // The row's tag is a ViewHolder whose albumText carries the genre group name set by
            // the adapter.
            ViewHolder vh = (ViewHolder) v.getTag();
            String songGroupName = vh.albumText;

            if (isSelected(songGroupName)) {
                deselectGenre(songGroupName);

                ((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectGenre(songGroupName);

                ((LinearLayout) v.findViewById(R.id.root)).setBackgroundResource(R.color.multiSelectedColor);
            }

            // Reorders the selection to match the list and recomputes the paths, so queue order
            // follows the on-screen genre order, not click order.
            rebuildSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedGenres.size()));

            // Unselecting the last genre leaves multiselect mode altogether.
            if (selectedGenres.size() == 0) {
                returnToMain();
            }
        } catch (Exception e) {
        }
    }

    public boolean isSelected(String songGroupName) {
        return findSelectedGenre(songGroupName) != null;
    }

    public void loadGenres() {
        try {
            listState = genreListView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            songs = new ArrayList<>();
            songs.addAll(mainService.getVisibleSongs());
            // The title sort comes first, and the later sorts are stable List.sort calls, so songs
            // with equal keys stay in title order. For "date", two songs added at the same time
            // keep their A-to-Z title order, with newer songs first overall.
            songs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song o1, Song o2) {
                    return o1.getTitle().toUpperCase().compareTo(o2.getTitle().toUpperCase());
                }
            });
            // A key other than date, album or artist leaves the songs in title order.
            String sortBy = mainService.getSortSongs();

            if (sortBy.equalsIgnoreCase("date")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return Long.compare(o2.getDateAdded(), o1.getDateAdded());
                    }
                });
            } else if (sortBy.equalsIgnoreCase("album")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getArtist().toUpperCase().compareTo(o2.getArtist().toUpperCase());
                    }
                });
            } else if (sortBy.equalsIgnoreCase("artist")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song o1, Song o2) {
                        return o1.getAlbum().toUpperCase().compareTo(o2.getAlbum().toUpperCase());
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            genres = new ArrayList<>();

            SongGroup genre;

            // Groups songs in the sorted order, so each genre's songs keep that order. The first
            // song seen decides how the group name is spelled. For example, genres "Rock", "rock"
            // and "Jazz" give two groups: "Rock" with 2 songs and "Jazz" with 1.
            for (int i = 0; i < songs.size(); i++) {
                if (findGenre(songs.get(i).getGenre()) != null) {
                    findGenre(songs.get(i).getGenre()).addSong(songs.get(i));
                } else {
                    genre = new SongGroup(songs.get(i).getGenre(), new ArrayList<Song>());

                    genre.addSong(songs.get(i));
                    genres.add(genre);
                }
            }

            // Genres are sorted by name first; the stable count sorts below keep alphabetical
            // order among groups with equal counts.
            genres.sort(new Comparator<SongGroup>() {
                @Override
                public int compare(SongGroup o1, SongGroup o2) {
                    return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                }
            });

            String sortBy = mainService.getSortGenres();

            if (sortBy.equalsIgnoreCase("songs_count")) {
                genres.sort(new Comparator<SongGroup>() {
                    @Override
                    public int compare(SongGroup o1, SongGroup o2) {
                        // Descending by song count: groups of 5 and 3 songs give 3 - 5 = -2, so
                        // the 5-song group comes first.
                        return o2.getSongCount() - o1.getSongCount();
                    }
                });
            } else if (sortBy.equalsIgnoreCase("albums_count")) {
                genres.sort(new Comparator<SongGroup>() {
                    @Override
                    public int compare(SongGroup o1, SongGroup o2) {
                        return o2.getArtistCount() - o1.getArtistCount();
                    }
                });
            }
        } catch (Exception e) {
        }

        try {
            // A new adapter is built on every reload, so rows always reflect the freshly built
            // genres list.
            genreAdapter = new MultiSelectGenreAdapter(this, genres);
            genreListView.setAdapter(genreAdapter);
        } catch (Exception e) {
        }

        try {
            genreListView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    public void menuButtonClicked(final View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_genres, popupMenu.getMenu());

            // select_all is removed before the menu is shown, so its branch in the listener below
            // is not reached from this menu.
            popupMenu.getMenu().removeItem(R.id.select_all);

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            selectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedItems(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedItemsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedItemsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedItems(v);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedItems(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedItems(null);
                        }
                    } catch (Exception e) {
                    }

                    // Returning false after each action tells PopupMenu the click was not consumed
                    // here.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            mainService.skipToNext();
        } catch (Exception e) {
        }
    }

    @Override
    public void onChanged(boolean val) {
        // The queue changed while this screen was open; the selection screen closes rather than
        // act on a changed queue.
        finish();
    }

    @Override
    public void onToggled(boolean val) {
        // A toggle regroups the service's current songs; saved scroll state keeps the list in
        // place.
        loadGenres();
    }

    public void openGenreMenu(View v) {
        // The menu button sits inside the row, so its parent carries the ViewHolder tag that
        // genreClicked reads.
        genreClicked((View) v.getParent());
    }

    public void openPlayer() {
        try {
            Intent a = new Intent(getApplicationContext(), ActivityPlayer.class);

            try {
                // REORDER_TO_FRONT brings an existing player activity forward instead of stacking
                // a second one.
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(a);
        } catch (Exception e) {
        }
    }

    public void openPlaylistChooserSelectedItems(View v) {
        try {
            if (selectedGenres.size() > 0) {
                PopupMenu popupMenu = new PopupMenu(this, v);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

                try {
                    for (int i = 0; i < mainService.getPlaylists().size(); i++) {
                        // Each playlist gets group 1, item id equal to its index and order index +
                        // 1, so addToPlaylist can map the id straight back to getPlaylists().
                        popupMenu.getMenu().add(1, i, (i + 1), ((Playlist) mainService.getPlaylists().get(i)).getName());
                    }
                } catch (Exception e) {
                }

                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                // make_playlist comes from the menu resource; every other id is a
                                // playlist index added in the loop above.
                                showCreatePlaylistDialog();
                            } else {
                                addToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {
                        }

                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playPauseButtonClicked(View v) {
        try {
            if (playing) {
                mainService.pausePlayback();
            } else {
                mainService.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedItems(View v) {
        try {
            if (selectedGenres.size() > 0) {
                String[] selectedSongsArray = new String[selectedPaths.size()];

                for (int i = 0; i < selectedPaths.size(); i++) {
                    selectedSongsArray[i] = selectedPaths.get(i);
                }

                // If the selected genres have no paths, index 0 throws and the catch leaves
                // playback and the screen unchanged. Otherwise the first path of the first
                // selected genre starts playing and the whole selection becomes the queue.
                mainService.playSong(selectedSongsArray[0]);
                mainService.resetQueues(selectedSongsArray);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.genres));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);

                returnToMain();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_genres), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedItemsNext(View v) {
        try {
            if (selectedGenres.size() > 0) {
                String[] selectedSongsArray = new String[selectedPaths.size()];

                for (int i = 0; i < selectedPaths.size(); i++) {
                    selectedSongsArray[i] = selectedPaths.get(i);
                }

                mainService.enqueueNext(selectedSongsArray);

                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            mainService.restartOrPrevious();
        } catch (Exception e) {
        }
    }

    public void queueClicked(View v) {
        try {
            Intent a = new Intent(getApplicationContext(), ActivityPlayingQueue.class);

            try {
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(a);
        } catch (Exception e) {
        }
    }

    public void rebuildSelection() {
        try {
            ArrayList<SongGroup> tmpSelectedGenres = new ArrayList<>();

            // Going through genres, not selectedGenres, keeps list order, drops selected groups no
            // longer present after a reload, and collapses duplicates. For example, selected
            // [Rock, Jazz] with genres [Jazz, Pop, Rock] becomes [Jazz, Rock] with Jazz's paths
            // first.
            for (int i = 0; i < genres.size(); i++) {
                if (findSelectedGenre(genres.get(i).getName()) != null) {
                    tmpSelectedGenres.add(genres.get(i));
                }
            }

            // Both lists are cleared together, and selectGenre refills them in step, so the paths
            // always match the groups.
            selectedGenres.clear();
            selectedPaths.clear();

            for (int i = 0; i < tmpSelectedGenres.size(); i++) {
                selectGenre(tmpSelectedGenres.get(i).getName());
            }
        } catch (Exception e) {
        }
    }

    public void restoreSelectionFromIntent() {
        try {
            // tmp1 and tmp2 are the first visible position and its top offset, and tmp3 is a genre
            // name to start selected. -1 and null mean absent.
            int index = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            String selectedSong = getIntent().getStringExtra("tmp3");

            // The extras are removed once read, so later onResume calls do not apply the same
            // scroll or add the same genre again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            if (index != -1 && top != -1) {
                genreListView.setSelectionFromTop(index, top);
            }

            if (selectedSong != null) {
                // selectGenre does not check for an existing entry; this relies on the removed
                // extra so the genre is only added once per launch intent.
                selectGenre(selectedSong);

                genreAdapter.notifyDataSetChanged();

                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedGenres.size()));
            }
        } catch (Exception e) {
        }
    }

    public void returnToMain() {
        try {
            int index = genreListView.getFirstVisiblePosition();
            // With no visible rows, getChildAt(0) is null. The catch then skips starting
            // ActivityMain, but finish below still closes this screen.
            int top = genreListView.getChildAt(0).getTop();

            Intent a = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                a.putExtra("tmp1", index);
                a.putExtra("tmp2", top);
                // These extras mirror the ones restoreSelectionFromIntent reads, so ActivityMain
                // can reopen the list at the same scroll position.
                a.putExtra("intent_extra", "multiselect_genres");
                a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(a);
        } catch (Exception e) {
        }

        // finish runs even when starting ActivityMain failed, so leaving this screen never depends
        // on the intent succeeding.
        finish();
    }

    public void selectAll() {
        try {
            // A second call clears everything and leaves multiselect mode, matching genreClicked's
            // rule that an empty selection returns to main.
            if (allSelected) {
                selectedGenres.clear();
                selectedPaths.clear();

                allSelected = false;

                returnToMain();
            } else {
                selectedGenres.clear();
                selectedPaths.clear();

                for (int i = 0; i < genres.size(); i++) {
                    selectGenre(genres.get(i).getName());
                }

                // Each group was already added in list order. The rebuild still runs so
                // selectedGenres and selectedPaths are built the same way as after any click.
                rebuildSelection();

                allSelected = true;

                genreAdapter.notifyDataSetChanged();
            }

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedGenres.size()));
        } catch (Exception e) {
        }
    }

    public void selectGenre(String songGroupName) {
        // findGenreByName returns null for an unknown name, and that null is added as is, since
        // this method has no check.
        selectedGenres.add(findGenreByName(songGroupName));
        selectedPaths.addAll(mainService.getSongPaths(mainService.getSongsByFolder(songGroupName)));
    }

    public void shareSelectedItems(View v) {
        try {
            if (selectedGenres.size() > 0) {
                // returnToMain finishes this activity first. The chooser is then started from this
                // context with the Uris collected from selectedPaths, which stay readable after
                // finish.
                returnToMain();

                ArrayList<Uri> songUris = new ArrayList<>();

                for (int i = 0; i < selectedPaths.size(); i++) {
                    songUris.add(Uri.parse(selectedPaths.get(i)));
                }

                // ACTION_SEND_MULTIPLE with EXTRA_STREAM hands all selected songs to one share
                // target in a single intent.
                Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                i.setType("audio/*");
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, songUris);

                startActivity(Intent.createChooser(i, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void shuffleButtonClicked(View v) {
        try {
            if (selectedGenres.size() > 0) {
                String[] selectedSongsArray = new String[selectedPaths.size()];

                for (int i = 0; i < selectedPaths.size(); i++) {
                    selectedSongsArray[i] = selectedPaths.get(i);
                }

                Random random = new Random();
                // nextInt(size) picks an index from 0 to size - 1, so the start song can come from
                // any selected genre. An empty path list makes nextInt throw, and the catch leaves
                // playback untouched.
                String randomSong = selectedPaths.get(random.nextInt(selectedPaths.size()));

                mainService.playSong(randomSong);
                // The queue keeps the list order of selectedPaths; only the starting song is
                // random.
                mainService.resetQueues(selectedSongsArray);
                mainService.setQueueTitle("");
                mainService.setQueueType(getString(R.string.genres));
                mainService.setQueueModified(false);
                mainService.setQueueSelected(true);
                mainService.setRepeatMode(3);
                returnToMain();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void showCreatePlaylistDialog() {
        try {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = view.findViewById(R.id.edit_text);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setView(view);
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The name is trimmed, so input of only spaces counts as empty and creates no
                    // playlist.
                    String text = editText.getText().toString().trim();

                    if (!text.isEmpty()) {
                        mainService.createPlaylistWithSongs(selectedPaths, text);

                        returnToMain();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }

                    // The dialog closes in both cases, so an empty name means reopening the
                    // chooser to try again.
                    dialog.cancel();
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            alert.show();
        } catch (Exception e) {
        }
    }

    public void showDeleteConfirm() {
        try {
            // Checked against selectedPaths because those are the files deleted; selected genres
            // with no songs show the no-selection toast.
            if (selectedPaths.size() > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setMessage(getResources().getString(R.string.delete_songs));
                alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The confirm dialog is closed before deleteFiles shows its waiting
                        // dialog, so the two never stack.
                        dialog.cancel();

                        deleteFiles(selectedPaths);
                    }
                });
                alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                alert.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_genre_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the listed Uris one by one, counts successes and failures, and posts the totals back
     * through the handler. The dialog and file list are kept for DeleteResultTask.
     */
    class DeleteFilesTask extends UriListLoader {
        final ActivityMultiSelectGenres genres;
        final Handler handler;
        final AlertDialog dialog;
        final ArrayList files;

        DeleteFilesTask(
                ActivityMultiSelectGenres genres,
                Context context,
                ArrayList uriList,
                ArrayList uriList2,
                String mimeType,
                Handler handler,
                AlertDialog dialog,
                ArrayList files) {
            super(context, uriList, uriList2, mimeType);

            this.genres = genres;
            this.handler = handler;
            this.dialog = dialog;
            this.files = files;
        }

        @Override
        public void run() {
            int deleted = 0, notDeleted = 0;

            // failed deletions and errors both count as not deleted
            for (int i = 0; i < uris.size(); i++) {
                try {
                    // DocumentFile.delete returns false instead of throwing when a deletion fails.
                    // A Uri it cannot resolve throws, and the catch counts that Uri as not deleted
                    // too.
                    androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i));

                    if (file.delete()) deleted++;
                    else notDeleted++;
                } catch (Exception e) {
                    notDeleted++;
                }
            }

            // Posting the result keeps the dialog and toasts off this run method's thread and onto
            // the handler's thread.
            handler.post(new DeleteResultTask(this, deleted, notDeleted));
        }
    }

    /**
     * Runs through the handler once deletion is done: it closes the waiting dialog, reports the
     * outcome, updates the service and leaves the screen.
     */
    class DeleteResultTask extends SetValueTask {
        final DeleteFilesTask deleteTask;

        DeleteResultTask(DeleteFilesTask deleteTask, int deleted, int notDeleted) {
            super(deleted, notDeleted);

            this.deleteTask = deleteTask;
        }

        @Override
        public void run() {
            deleteTask.dialog.cancel();

            // A nonzero value shows the failure message with that count; zero shows the success
            // message.
            if (value != 0)
                Toast.makeText(deleteTask.genres.getApplicationContext(), String.format(Locale.getDefault(), deleteTask.genres.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(deleteTask.genres.getApplicationContext(), deleteTask.genres.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

            // All requested paths are removed from the service, whatever each file's outcome, and
            // then the screen returns to main.
            deleteTask.genres.mainService.removeSongs(deleteTask.files);
            deleteTask.genres.returnToMain();
        }
    }
}
