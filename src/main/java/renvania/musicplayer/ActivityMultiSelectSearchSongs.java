/*
 * Android screen for multi-selecting songs from a search result and acting on them in bulk: play,
 * play next, queue, shuffle, share, delete, or add to a playlist. On resume it starts and binds
 * the music service; once connected it reads the search query from the intent, builds a
 * title-sorted list filtered by that query, and restores scroll position and any preselected song.
 * The list of selected song paths is the shared state that every bulk action reads. A timer polls
 * the service every 200 ms to keep the mini player current. Most actions end by reopening the
 * search screen with the list's scroll position and finishing.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.async.SetValueTask;
import renvania.musicplayer.async.UriListLoader;

/**
 * The listener callbacks tie this screen to the service: onToggled rebuilds the filtered list, and
 * onChanged simply finishes the activity.
 */
public class ActivityMultiSelectSearchSongs extends LocalizedActivity
        implements ToggleListener, ChangeListener {

    /**
     * Replaced with a new adapter over filteredSongs on every loadSongs call.
     */
    MultiSelectSongAdapter adapter;
    SharedPreferences prefs10;
    LayoutInflater inflater;
    ViewPagerAdapter pagerAdapter;

    Intent serviceIntent;
    MainService service;
    ServiceConnection serviceConnection;

    /**
     * Starts empty, so the first poll that returns a different current uri fills in the mini
     * player and redraws the list.
     */
    String currentSongPath = "";
    /**
     * Last play state seen by the poll; playPauseButtonClicked decides between pause and resume
     * from this value, not by asking the service.
     */
    boolean playing = false;
    /**
     * Flipped only by toggleSelectAll; picking rows one at a time does not change it.
     */
    boolean allSelected = false;
    /**
     * Prevents binding twice in onResume and makes onDestroy unbind only a connection that was
     * made.
     */
    boolean serviceBound = false;

    /**
     * Set from the "search_query" extra when the service connects; loadSongs filters by it.
     */
    String searchQuery = "";

    TextView headerText;
    ViewPager viewPager;
    ListView listView;

    ImageView playPauseIcon;
    ImageView albumArt;
    TextView songNameView;
    TextView artistNameView;

    /**
     * Holds song paths, the same strings that Song.getPath returns; syncSelectionWithSongs trims
     * it to the paths in filteredSongs and puts it in list order.
     */
    ArrayList<String> selectedSongs;
    /**
     * Every song the service reports as visible, sorted by upper-cased title.
     */
    ArrayList<Song> allSongs;
    /**
     * The songs in allSongs that match searchQuery, in display order; the adapter, select-all and
     * selection syncing all use this list.
     */
    ArrayList<Song> filteredSongs;

    /**
     * The timer thread runs the polling task; handler moves each tick onto the main thread;
     * listState holds the list's scroll state across a reload.
     */
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    Parcelable listState;

    /**
     * Read from the "theme" preference: 0 or 1 picks a bundled wallpaper, -1 picks a custom image
     * file, and any other value falls back to the first wallpaper.
     */
    int theme21 = 0;
    int[] wallpaperIds = new int[]{
            R.drawable.z_bk_1,
            R.drawable.z_bk_2
    };

    // ==== Service connection ====
    {
        // All list loading is deferred to this callback because loadSongs reads the song list from
        // the service. The order matters: service must be set before loadSongs, and
        // restoreScrollFromIntent must run after it because it scrolls the new list and refreshes
        // the new adapter.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                try {
                    MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                    service = binder.getService();
                    serviceBound = true;
                    // Registers this activity for queue callbacks; onDestroy removes it before
                    // unbinding.
                    service.addQueueListener(ActivityMultiSelectSearchSongs.this);
                } catch (Exception e) {
                }

                // đọc query từ intent -> rồi mới load
                try {
                    Intent in = getIntent();
                    // This is the only place the query is read, so an intent delivered later
                    // through onNewIntent does not change the filter until the service reconnects.
                    searchQuery = in.getStringExtra("search_query");
                } catch (Exception e) {
                }
                loadSongs();
                restoreScrollFromIntent();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the service reference stays in place, and a later
                // onResume binds again.
                serviceBound = false;
            }
        };
    }

    // ===== UI actions =====
    public void toggleSelectAll() {
        // Works as a toggle. If everything is already selected, it clears the selection and leaves
        // for the search screen. Otherwise it selects every path in filteredSongs, for example all
        // 3 when 3 songs match, and the header then reads 3 selected.
        try {
            if (allSelected) {
                selectedSongs.clear();
                allSelected = false;
                // Bỏ chọn hết -> về SearchSongs
                closeAndReturnToSearch();
            } else {
                selectedSongs.clear();
                for (int i = 0; i < filteredSongs.size(); i++) {
                    selectedSongs.add(filteredSongs.get(i).getPath());
                }
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            syncSelectionWithSongs();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
        } catch (Exception e) {
        }
    }

    public void openNowPlaying() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player screen forward instead of stacking a
                // second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Normalizes spelling variants so that loose search matches work
    public String normalizeSearchText(String str) {
        // Rewrites spelling variants into one form. Callers lowercase both the query and the
        // field, then compare them after the same rewrite. Replacements run in this order and are
        // case-sensitive. For example, "phool" becomes "phul" through "oo" and then "ful" through
        // "ph". "kon hai" becomes "kon he" through "ai", then "ko he" through "n ". On null input
        // the exception is swallowed and null is returned.
        try {
            str = str.replace("-", " ");
            str = str.replace("_", " ");
            str = str.replace(".", "");
            str = str.replace("au", "o");
            str = str.replace("aa", "a");
            str = str.replace("ee", "i");
            str = str.replace("oo", "u");
            str = str.replace("ai", "e");
            str = str.replace("sh", "s");
            str = str.replace("q", "k");
            str = str.replace("gh", "g");
            str = str.replace("z", "j");
            str = str.replace("ph", "f");
            str = str.replace("chh", "ch");
            str = str.replace("kkh", "kh");
            // Drops an n that ends a word, since only an n followed by a space is matched.
            str = str.replace("n ", " ");
            str = str.replace("aye", "ae");
            str = str.replace("ei", "e");
            str = str.replace("iya", "ia");
            str = str.replace("iyo", "io");
            str = str.replace("ah", "eh");
            str = str.replace("yeh", "ye");
            str = str.replace("in'", "ing");
            // Trimming matters because the "n " rule and the dash or underscore rules can leave
            // spaces at either end.
            return str.trim(); // <-- bỏ khoảng trắng đầu/cuối
        } catch (Exception ignored) {
        }
        return str;
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            // Window bar colours are applied only when the window draws its own system bar
            // backgrounds, so this flag is set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (theme21 >= 0 && theme21 < wallpaperIds.length) {
                window.setBackgroundDrawableResource(wallpaperIds[theme21]);
            } else if (theme21 == -1) {
                // Custom wallpaper file kept in the app's private files directory; if it is
                // missing, the current window background is left as it is.
                File f = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (f.exists()) {
                    Bitmap ff = BitmapFactory.decodeFile(f.getAbsolutePath());
                    Drawable d = new BitmapDrawable(ff);
                    window.setBackgroundDrawable(d);
                }
            } else {
                window.setBackgroundDrawableResource(wallpaperIds[0]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a waiting dialog that cannot be cancelled, turns each path string into a Uri, and
     * hands them to DeleteSongsWorker. The Handler is created on the calling thread, here the
     * dialog click on the main thread, so the worker's result callback runs there. The null cover
     * list and empty dir are passed because the worker's run uses only the uris.
     */
    public void deleteFiles(ArrayList<String> files) {
        LayoutInflater li = LayoutInflater.from(this);
        AlertDialog dialog;
        LinearLayout customLayout = (LinearLayout) li.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(customLayout);
        alertDialogBuilder.setCancelable(false);
        dialog = alertDialogBuilder.show();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int a = 0; a < files.size(); a++) {
            uris.add(Uri.parse(files.get(a)));
        }
        Handler ha = new Handler();
        // The files list is stored by reference, so the worker later removes exactly the list
        // object that was passed in, which is the live selectedSongs.
        DeleteSongsWorker w = new DeleteSongsWorker(this, this, uris, null, "", ha, dialog, files);
        w.start();
    }

    // ==== ChangeListener ====

    @Override
    public void onChanged(boolean onViewPager) {
        // Leaves without reopening the search screen, unlike the back and action paths.
        finish();
    }

    /**
     * Copies the selection into an array and appends it to the end of the service queue; an empty
     * selection only shows a toast.
     */
    public void addSelectedSongsToQueue(View view) {
        try {
            if (selectedSongs.size() > 0) {
                String[] tmp = new String[selectedSongs.size()];
                for (int a = 0; a < selectedSongs.size(); a++) {
                    tmp[a] = selectedSongs.get(a);
                }
                service.enqueueLast(tmp);
                closeAndReturnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The position is an index into service.getPlaylists(); the chooser menu built in
     * openPlaylistChooserSelectedSongs uses that index as each item's id.
     */
    public void addSelectedToPlaylist(int selectedPlaylistPosition) {
        try {
            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(selectedPlaylistPosition)).getName(), selectedSongs);
            closeAndReturnToSearch();
        } catch (Exception e) {
        }
    }

    @Override
    public void onToggled(boolean isRepeatOn) {
        // Rebuilds the list; loadSongs keeps the scroll position across the rebuild.
        loadSongs();
    }

    /**
     * A linear search over the path strings, so its cost grows with the selection size.
     */
    public boolean isSelected(String uriString) {
        return selectedSongs.contains(uriString);
    }

    public void backButtonClicked(View view) {
        closeAndReturnToSearch();
    }

    public void bottomClicked(View view) {
        openNowPlaying();
    }

    /**
     * Compares against the path the polling task last copied from the service.
     */
    public boolean isCurrentSong(String uriString) {
        return uriString.equals(currentSongPath);
    }

    public void checkAndDeleteSelectedSongs(View v) {
        try {
            if (selectedSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            } else {
                confirmDeleteSongs();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A linear scan of filteredSongs that loadSongs uses so no song is added twice. Because it
     * runs once per song, the filter's work grows with the square of the list size.
     */
    public boolean containsSong(String path) {
        for (int a = 0; a < filteredSongs.size(); a++) {
            if (filteredSongs.get(a).getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    public void menuButtonClicked(final View anchor) {
        try {
            // The shared multi-select menu is inflated and four items that do not apply to search
            // results, select-all among them, are removed before it is shown.
            PopupMenu menu = new PopupMenu(this, anchor);
            MenuInflater inf = getMenuInflater();
            inf.inflate(R.menu.menu_multi_select, menu.getMenu());
            menu.getMenu().removeItem(R.id.select_all);
            menu.getMenu().removeItem(R.id.add_selected_to_favorites);
            menu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            menu.getMenu().removeItem(R.id.remove_selected_from_playlist);
            menu.show();
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        } else if (item.getItemId() == R.id.play_selected) {
                            playSelectedSongs(null);
                        } else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedSongsNext(null);
                        } else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedSongsToQueue(null);
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedSongs(anchor);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception e) {
                    }
                    // Returning false lets the menu continue its default handling of the click.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            service.skipToNext();
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // back → quay về SearchSongs
    @Override
    public void onBackPressed() {
        closeAndReturnToSearch();
    }

    /**
     * Builds a single-page ViewPager whose only page is a ListView inflated from a layout, reads
     * the theme preference, and sets up the polling timer. Binding to the service is left to
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select_search_songs);

        LinearLayout main_body = (LinearLayout) findViewById(R.id.root);
        LinearLayout headerBar = (LinearLayout) findViewById(R.id.header);
        LinearLayout p_root = (LinearLayout) findViewById(org.videolan.R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(this);
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)},
                new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        try {
            prefs10 = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme21 = prefs10.getInt("theme", 0);
        } catch (Exception e) {
        }
        try {
            // Created here so the click and restore paths always have a list to work on, even
            // before the service connects.
            selectedSongs = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArt = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseIcon = (ImageView) findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();

        // Runs on the Timer's background thread; the work is posted to handler, which was created
        // on the main thread, because views may only be changed there.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The icon is swapped only when the play state changes, not on every
                            // 200 ms tick.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) {
                                    playPauseIcon.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseIcon.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // When the current uri changes, the title, artist and art are
                            // refreshed and the adapter redraws so rows can reflect the new
                            // current song.
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                currentSongPath = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArt.setImageBitmap(service.getAlbumArt());
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // The first tick comes after 100 ms and then one every 200 ms. Ticks that run before the
        // service connects throw on the null service, and the exception is swallowed.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                // The queue listener is removed while the binding still exists, then the
                // connection is released.
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }
        try {
            // Stops the polling thread so no more ticks post work for a destroyed activity.
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replaces the stored intent so the next onResume restores scroll position and
            // preselection from the new extras.
            setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started as a foreground service as well as bound, so it keeps
                // running after this activity unbinds. BIND_AUTO_CREATE creates it if needed.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        loadTheme();
        // When already bound, onServiceConnected will not fire again, so the scroll and
        // preselection extras are applied here. On the first resume they are applied in the
        // connection callback after the list loads.
        if (serviceBound) {
            restoreScrollFromIntent();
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

    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if (selectedSongs.size() > 0) {
                PopupMenu menu = new PopupMenu(this, view);
                MenuInflater inf = getMenuInflater();
                inf.inflate(R.menu.menu_add_to_playlist, menu.getMenu());
                try {
                    for (int a = 0; a < service.getPlaylists().size(); a++) {
                        // Each playlist becomes an item in group 1 whose id is its index and whose
                        // order is that index plus one, so ids 0, 1, 2… map back to getPlaylists
                        // positions.
                        menu.getMenu().add(1, a, a + 1, ((Playlist) service.getPlaylists().get(a)).getName());
                    }
                } catch (Exception e) {
                }
                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // Any item id other than make_playlist is treated as a playlist index.
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addSelectedToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void openSongMenu(View view) {
        // The menu button sits inside a row, so its parent is the row view that carries the
        // ViewHolder tag; tapping it toggles selection like tapping the row.
        songClicked((View) view.getParent());
    }

    public void playPauseButtonClicked(View view) {
        try {
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the first selected song, replaces the queue with the whole selection in its current
     * order, resets the queue's title, type and flags, then leaves for the search screen. The
     * toast uses the application context, so it still appears after the activity finishes.
     */
    public void playSelectedSongs(View view) {
        try {
            if (selectedSongs.size() > 0) {
                String[] tmp = new String[selectedSongs.size()];
                for (int a = 0; a < selectedSongs.size(); a++) {
                    tmp[a] = selectedSongs.get(a);
                }
                service.playSong(tmp[0]);
                service.resetQueues(tmp);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.songs));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                // thoát về SearchSongs
                closeAndReturnToSearch();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void playSelectedSongsNext(View view) {
        try {
            if (selectedSongs.size() > 0) {
                String[] tmp = new String[selectedSongs.size()];
                for (int a = 0; a < selectedSongs.size(); a++) {
                    tmp[a] = selectedSongs.get(a);
                }
                // Inserts the selection after the current song, rather than at the end as
                // addSelectedSongsToQueue does.
                service.enqueueNext(tmp);
                closeAndReturnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.restartOrPrevious();
        } catch (Exception e) {
        }
    }

    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void shareSelectedSongs(View view) {
        try {
            if (selectedSongs.size() > 0) {
                closeAndReturnToSearch();
                ArrayList<Uri> filesUri = new ArrayList<>();
                for (int a = 0; a < selectedSongs.size(); a++) {
                    filesUri.add(Uri.parse(selectedSongs.get(a)));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("audio/*");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUri);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void shuffleButtonClicked(View view) {
        try {
            if (selectedSongs.size() > 0) {
                String[] tmp = new String[selectedSongs.size()];
                for (int a = 0; a < selectedSongs.size(); a++) {
                    tmp[a] = selectedSongs.get(a);
                }
                Random rnd = new Random();
                // Chooses the starting song at random from the selection; with 4 selected,
                // nextInt(4) gives an index from 0 to 3.
                String path = selectedSongs.get(rnd.nextInt(selectedSongs.size()));
                service.playSong(path);
                service.resetQueues(tmp);
                service.setQueueTitle("");
                service.setQueueType(getString(R.string.songs));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                // Sets repeat mode 3 on the service after the queue is replaced with the
                // selection.
                service.setRepeatMode(3);
                // về SearchSongs
                closeAndReturnToSearch();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void songClicked(View view) {
        try {
            // The row's ViewHolder.dateText is used as the song path key for selection.
            if (isSelected(((ViewHolder) view.getTag()).dateText)) {
                selectedSongs.remove(((ViewHolder) view.getTag()).dateText);
                LinearLayout back = (LinearLayout) view.findViewById(R.id.selector);
                // The row background is changed directly instead of notifying the adapter, so only
                // this row is redrawn.
                back.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedSongs.add(((ViewHolder) view.getTag()).dateText);
                LinearLayout back = (LinearLayout) view.findViewById(R.id.selector);
                back.setBackgroundResource(R.color.multiSelectedColor);
            }
            syncSelectionWithSongs();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            // Removing the last selected song ends multi-select and returns to the search screen.
            if (selectedSongs.size() == 0) {
                closeAndReturnToSearch();
            }
        } catch (Exception e) {
        }
    }

    public void loadTheme() {
        try {
            // The preference is read again on every resume, so a theme changed on another screen
            // shows up here.
            theme21 = prefs10.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    public void showCreatePlaylistDialog() {
        try {
            LayoutInflater li = LayoutInflater.from(this);
            final LinearLayout dialogView = (LinearLayout) li.inflate(R.layout.layout_dialog_create_playlist,
                    null);
            final EditText v = (EditText) dialogView.findViewById(R.id.edit_text);
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this);
            alertDialogBuilder.setView(dialogView);
            alertDialogBuilder
                    .setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The name is trimmed; a blank or whitespace-only name shows a
                                    // toast and creates nothing, and the dialog is closed in both
                                    // cases.
                                    String name = v.getText().toString().trim();
                                    if (!name.isEmpty()) {
                                        service.createPlaylistWithSongs(selectedSongs, name);
                                        closeAndReturnToSearch();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                                    }
                                    dialog.cancel();
                                }
                            }
                    );
            alertDialogBuilder
                    .setNegativeButton(
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
            alertDialogBuilder.show();
        } catch (Exception e) {
        }
    }

    // ===== Utils =====
    public void confirmDeleteSongs() {
        try {
            if (selectedSongs.size() > 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(getResources().getString(R.string.delete_songs));
                alertDialogBuilder
                        .setPositiveButton(
                                getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // The live selectedSongs list is passed on, not a copy.
                                        deleteFiles(selectedSongs);
                                    }
                                }
                        );
                alertDialogBuilder
                        .setNegativeButton(
                                getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        );
                alertDialogBuilder.show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    // ===== Quay lại SearchSongs kèm vị trí =====
    public void closeAndReturnToSearch() {
        try {
            // The first visible row and its top pixel offset are sent back so the search screen
            // can restore its scroll position. The "intent_extra" marker names this screen as the
            // caller.
            int tmp1 = listView.getFirstVisiblePosition();
            int tmp2 = listView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("intent_extra", "multiselect_search_songs");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);

        } catch (Exception e) {
        }
        // Kept outside the try, so the activity finishes even when building or starting the intent
        // throws.
        finish();
    }

    // ===== Đồng bộ chọn theo bộ lọc =====
    public void syncSelectionWithSongs() {
        // Keeps only selected paths that are in filteredSongs and orders them as the list does.
        // For example, a selection [C, A] over a list [A, B, C] becomes [A, C].
        try {
            ArrayList<String> selectedSongs_tmp = new ArrayList<>();
            for (int a = 0; a < filteredSongs.size(); a++) {
                if (isSelected(filteredSongs.get(a).getPath())) {
                    selectedSongs_tmp.add(filteredSongs.get(a).getPath());
                }
            }
            selectedSongs.clear();
            selectedSongs.addAll(selectedSongs_tmp);
        } catch (Exception e) {
        }
    }

    // ===== Load dữ liệu =====
    public void loadSongs() {
        try {
            // Scroll state is saved before the adapter is replaced and put back at the end, so
            // reloads such as onToggled keep the list position.
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            allSongs = new ArrayList<Song>();
            allSongs.addAll(service.getVisibleSongs());
            // Sorting by upper-cased title makes the order ignore letter case.
            allSongs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song song, Song t1) {
                    return song.getTitle().toUpperCase().compareTo(t1.getTitle().toUpperCase());
                }
            });
        } catch (Exception e) {
        }
        try {

            filteredSongs = new ArrayList<Song>();
            // first pass: fields starting with the query
            for (int a = 0; a < allSongs.size(); a++) {
                if (allSongs.get(a).getTitle().toLowerCase().startsWith(searchQuery.toLowerCase()) || normalizeSearchText(allSongs.get(a).getTitle().toLowerCase()).startsWith(normalizeSearchText(searchQuery.toLowerCase()))) {
                    filteredSongs.add(allSongs.get(a));
                } else if ((allSongs.get(a).getArtist().toLowerCase().startsWith(searchQuery.toLowerCase()) || normalizeSearchText(allSongs.get(a).getArtist().toLowerCase()).startsWith(normalizeSearchText(searchQuery.toLowerCase()))) && !containsSong(allSongs.get(a).getPath())) {
                    filteredSongs.add(allSongs.get(a));
                } else if ((allSongs.get(a).getAlbum().toLowerCase().startsWith(searchQuery.toLowerCase()) || normalizeSearchText(allSongs.get(a).getAlbum().toLowerCase()).startsWith(normalizeSearchText(searchQuery.toLowerCase()))) && !containsSong(allSongs.get(a).getPath())) {
                    filteredSongs.add(allSongs.get(a));
                }
            }
            // second pass: a later word starting with the query, skipping songs already added
            for (int a = 0; a < allSongs.size(); a++) {
                if ((allSongs.get(a).getTitle().toLowerCase().contains(" " + searchQuery.toLowerCase()) || normalizeSearchText(allSongs.get(a).getTitle().toLowerCase()).contains(" " + normalizeSearchText(searchQuery.toLowerCase()))) && !containsSong(allSongs.get(a).getPath())) {
                    filteredSongs.add(allSongs.get(a));
                } else if ((allSongs.get(a).getArtist().toLowerCase().contains(" " + searchQuery.toLowerCase()) || normalizeSearchText(allSongs.get(a).getArtist().toLowerCase()).contains(" " + normalizeSearchText(searchQuery.toLowerCase()))) && !containsSong(allSongs.get(a).getPath())) {
                    filteredSongs.add(allSongs.get(a));
                } else if ((allSongs.get(a).getAlbum().toLowerCase().contains(" " + searchQuery.toLowerCase()) || normalizeSearchText(allSongs.get(a).getAlbum().toLowerCase()).contains(" " + normalizeSearchText(searchQuery.toLowerCase()))) && !containsSong(allSongs.get(a).getPath())) {
                    filteredSongs.add(allSongs.get(a));
                }
            }
        } catch (Exception e) {
        }
        try {

            // A new adapter is bound on each load, so the list shows the newly filtered songs.
            adapter = new MultiSelectSongAdapter(this, filteredSongs);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {

            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    public void restoreScrollFromIntent() {
        try {
            // Reads a one-time position and offset, using -1 as "absent", and an optional song
            // path under tmp3. The extras are removed right away so a later resume does not apply
            // them again.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            String target = getIntent().getStringExtra("tmp3");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            if (tmp1 != -1 && tmp2 != -1) {
                listView.setSelectionFromTop(tmp1, tmp2);
            }
            // A song path handed over from the search screen joins the selection, and the header
            // count is updated to match.
            if (target != null) {
                selectedSongs.add(target);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Background deletion job. It uses the context and uri list held by UriListLoader, keeps the
     * activity, dialog and original path list, and reports its counts back through the given
     * Handler.
     */
    static class DeleteSongsWorker extends UriListLoader {
        ActivityMultiSelectSearchSongs songs;
        Handler handler;
        AlertDialog dialog;
        ArrayList files;

        DeleteSongsWorker(
                ActivityMultiSelectSearchSongs songs,
                Context context,
                ArrayList<Uri> uris,
                ArrayList<Uri> coverUris,
                String dir,
                Handler handler,
                AlertDialog dialog,
                ArrayList files
        ) {
            super(context, uris, coverUris, dir);
            this.songs = songs;
            this.handler = handler;
            this.dialog = dialog;
            this.files = files;
        }

        @Override
        public void run() {
            // Each uri is deleted as a single document. A false return or any exception counts as
            // a failure, so every uri ends up in exactly one of the two counts.
            int failure = 0;
            int success = 0;
            for (int a = 0; a < uris.size(); a++) {
                try {
                    androidx.documentfile.provider.DocumentFile d = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(a));
                    if (d.delete()) {
                        success++;
                    } else {
                        failure++;
                    }
                } catch (Exception e) {
                    failure++;
                }
            }
            // Counts are handed to a callback posted to the handler, so the dialog, toast and
            // navigation happen on the handler's thread.
            handler.post(new DeleteResultCallback(this, success, failure));
        }

        /**
         * Main-thread result step; the two counts go to the SetValueTask constructor, and run
         * reads the inherited value field.
         */
        static class DeleteResultCallback extends SetValueTask {
            DeleteSongsWorker w;

            DeleteResultCallback(DeleteSongsWorker w, int success, int failure) {
                super(success, failure);
                this.w = w;
            }

            @Override
            public void run() {
                w.dialog.cancel();
                Toast t;
                // A nonzero value shows the failed-file count message; zero shows the success
                // message.
                if (value != 0) {
                    t = Toast.makeText(w.songs.getApplicationContext(), String.format(Locale.getDefault(), w.songs.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT);
                } else {
                    t = Toast.makeText(w.songs.getApplicationContext(), w.songs.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT);
                }
                t.show();
                // The full files list is passed to the service's removeSongs before the screen
                // returns to search.
                w.songs.service.removeSongs(w.files);
                w.songs.closeAndReturnToSearch();
            }
        }
    }
}
