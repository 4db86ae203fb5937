/*
 * Shows the songs of one folder, mirrors the player's state in a bottom bar, and lets the user
 * play, queue, share, delete, tag or add those songs to playlists. onResume starts and binds
 * MainService. Once it connects, the folder path is read from the launching intent and loadSongs
 * copies that folder's songs from the service into the list and the parallel songPaths array.
 * Every action goes through the bound service, and the actions that start playback also replace
 * the service queue with this folder. A timer polls the service on the main thread to refresh the
 * bar, and service callbacks either reload the list or close the screen.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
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

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Registered with the service as both a queue listener and a UI listener when the connection comes
 * up, and removed from both in onDestroy, so onToggled and onChanged arrive only while bound.
 */
public class ActivityFolderSongs extends LocalizedActivity implements ToggleListener, ChangeListener {

    //for service
    boolean serviceBound = false;
    /**
     * Null until onServiceConnected runs, so any method here that is called earlier throws inside
     * its try block and does nothing.
     */
    MainService service;
    /**
     * Built on the first resume and used both to start the service in the foreground and to bind
     * to it.
     */
    Intent serviceIntent;

    /**
     * Used by onCreate to inflate the list view that becomes the pager's only page.
     */
    LayoutInflater inflater;

    //for view pager
    ViewPager viewPager;
    /**
     * Holds a single page, the song list, titled with the songs string.
     */
    ViewPagerAdapter pagerAdapter;

    //for song list
    ListView listView;
    /**
     * Shows one row per entry of songs; loadSongs builds a new one on every reload.
     */
    SongAdapter songAdapter;
    /**
     * Backed by a one-item list; loadSongs installs it instead of songAdapter when the folder has
     * no songs.
     */
    EmptySearchAdapter emptyAdapter;

    //for bottom
    ImageView playPauseImage;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;

    //for header text
    TextView headerTextView;

    /**
     * Created in onCreate on the main thread, so runnables posted from the timer thread run there
     * and may touch views.
     */
    Handler handler;
    Timer timer;
    /**
     * Polls the service on the timer thread but does all its work through handler, because views
     * may only change on the main thread.
     */
    TimerTask refreshTask;
    /**
     * Last play state seen by the refresh task. playPauseButtonClicked decides between pause and
     * resume from this cached value, so it can trail the service by up to one 200 ms tick.
     */
    boolean isPlaying = false;
    /**
     * Path of the song last shown in the bottom bar; the refresh task replaces it whenever the
     * service's current URI differs, and isCurrentSong compares against it.
     */
    String currentSongPath = "";

    //for theme
    SharedPreferences settings;
    /**
     * Index into wallpaperIds: -1 selects the custom wallpaper file, and any other value outside
     * the table falls back to the first wallpaper.
     */
    int themeIndex = 0;

    /**
     * Scroll state taken at the start of loadSongs and given back after the adapter is replaced,
     * so a reload keeps the list where it was.
     */
    Parcelable listState = null;

    /**
     * Same order as songs; handed to resetQueues so the queue follows the list exactly as it is
     * shown.
     */
    String[] songPaths;
    ArrayList<Song> songs;
    /**
     * Set from the first song's getCover value and shown in the header.
     */
    String folderName = "";

    /**
     * Shared between the sleep timer dialog and its listeners: starts as the remaining time in
     * minutes and then follows the seek bar.
     */
    int sleepTimerMinutes = 0;
    /**
     * Set only when the seek bar reports a change, so pressing OK without touching the bar leaves
     * the running timer alone.
     */
    boolean sleepTimerChanged = false;

    /**
     * Read from the "folder_path" extra once the service connects; it selects the songs and
     * becomes the queue title.
     */
    String folderPath;
    /**
     * Opened by refreshButtonClicked and closed by dismissLoadingDialog when onToggled arrives.
     */
    androidx.appcompat.app.AlertDialog loadingDialog;

    /**
     * Connection callbacks for MainService; all song loading waits for onServiceConnected because
     * the songs come from the service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to MainService.LocalBinder to reach the service object in the
            // same process. Both listener registrations are what deliver onToggled and onChanged
            // to this screen.
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
                service.addQueueListener(ActivityFolderSongs.this);
                service.addUiListener(ActivityFolderSongs.this);
            } catch (Exception ex) {
            }

            //get data from intent
            try {
                // The path is read here rather than in onCreate, so it is always in place before
                // loadSongs queries the service with it.
                folderPath = getIntent().getStringExtra("folder_path");
            } catch (Exception x) {
            }

            // The list has to be filled first so restoreScrollPosition has rows to position.
            loadSongs();
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; service keeps its last reference, and the next onResume
            // binds again because the flag is false.
            serviceBound = false;
        }
    };

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing player screen forward instead of stacking
     * a new one.
     */
    public void openPlayerActivity() {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    /**
     * Paints both system bars and picks the window background from themeIndex. Any failure leaves
     * the current window look unchanged.
     */
    public void applyWindowTheme(Activity a) {

        try {
            Window window = a.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(a.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(a.getResources().getColor(R.color.bottomNavColorMax));

            // Indexes 0 and 1 of the two-entry wallpaperIds table are used directly.
            if (themeIndex >= 0 && themeIndex < wallpaperIds.length) {
                window.setBackgroundDrawableResource(wallpaperIds[themeIndex]);
            } else if (themeIndex == -1) {
                // The custom wallpaper is decoded from a file in the app's files directory; if the
                // file is missing, the background is left as it was.
                try {
                    File temp = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                    if (temp.exists()) {
                        Bitmap bitMap = BitmapFactory.decodeFile(temp.getAbsolutePath());
                        BitmapDrawable ob = new BitmapDrawable(bitMap);
                        window.setBackgroundDrawable(ob);
                    }
                } catch (Exception x) {
                }
            } else {
                // Any other index, such as 5 or -2, falls back to the first wallpaper.
                window.setBackgroundDrawableResource(wallpaperIds[0]);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Appends the song to the end of the service queue.
     */
    public void addToQueue(String songPath) {
        try {
            service.enqueueLastSong(songPath);
        } catch (Exception ex) {
        }
    }

    /**
     * position is an index into service.getPlaylists(), taken from the item id that the playlist
     * menus assign; the song is added by that playlist's name.
     */
    public void addToPlaylistAt(String songPath, final int position) {
        try {
            service.addSongToPlaylist(service.getPlaylists().get(position).getName(), songPath);
        } catch (Exception ex) {
        }
    }

    /**
     * Pops up the add-to-playlist menu for one song. The menu resource supplies the make_playlist
     * entry, and the service's playlists are appended after it.
     */
    public void showAddToPlaylistMenu(final String songPath, View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            //show playlists
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    // Each playlist gets its index as item id and order i+1 in group 1, so the
                    // click handler can pass the id straight to addToPlaylistAt.
                    popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception ex) {
            }
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                // make_playlist is tested first; every other id is treated as a
                                // playlist index.
                                if (item.getItemId() == R.id.make_playlist) {
                                    createPlaylistAndAddSong(songPath);
                                } else {
                                    addToPlaylistAt(songPath, item.getItemId());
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
     * Any change callback from the service closes this screen, whatever newTracks is.
     */
    @Override
    public void onChanged(boolean newTracks) {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collects every listed path in list order and adds them in one service call to the playlist
     * at that index.
     */
    public void addAllSongsToPlaylist(final int position) {
        try {
            ArrayList<String> paths = new ArrayList<>();
            for (int n = 0; n < songs.size(); n++) {
                paths.add(songs.get(n).getPath());
            }
            service.addSongsToPlaylist(service.getPlaylists().get(position).getName(), paths);
        } catch (Exception ex) {
        }
    }

    /**
     * Deletion always goes through the confirmation dialog first.
     */
    public void requestDelete(String songPath) {
        try {
            showDeleteConfirmation(songPath);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Rebuilds the list from the service and closes the loading dialog that refreshButtonClicked
     * may have opened; the paused argument is not used.
     */
    @Override
    public void onToggled(boolean paused) {
        loadSongs();
        dismissLoadingDialog();
    }

    /**
     * Builds the views, reads the saved theme and starts the refresh timer. Songs are not loaded
     * here because the service is bound later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_songs);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(org.videolan.R.id.bottom);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent because the pager adapter, not the layout, places it as the
        // single page.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{
                getString(R.string.songs)
        }, new View[]{
                listView
        });

        viewPager.setAdapter(pagerAdapter);

        try {
            settings = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            // The theme index comes from the "my_settings" preferences, with 0 when none is
            // stored.
            themeIndex = settings.getInt("theme", 0);
        } catch (Exception ex) {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);

        headerTextView = (TextView) findViewById(R.id.header_txt);
        playPauseImage = (ImageView) findViewById(R.id.play_pause);

        // A long press on a row opens the multi-select screen for that song.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> viewGroup, View v, int position, long id) {
                // When the folder is empty, the row belongs to the empty adapter and has no song,
                // so long presses are ignored.
                if (songs.size() > 0) {
                    // The song's path is read from the dateText field of the row's ViewHolder tag.
                    String path = ((ViewHolder) v.getTag()).dateText;
                    openMultiSelect(path);
                }
                return true;
            }
        });

        // Timer, handler and task are created together; the timer is cancelled in onDestroy.
        timer = new Timer();
        handler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // The icon is reset only when the play state flips, not on every tick.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    // pause icon
                                    playPauseImage.setImageResource(2131165373);
                                } else {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ex) {
                        }

                        try {
                            // The bottom bar and the list are refreshed only when the current URI
                            // changes. The adapter is notified so the rows redraw against the new
                            // currentSongPath.
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                currentSongPath = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.getAlbumArt());
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        };
        // First run after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(refreshTask, 100, 200);
    }

    /**
     * Takes both listener registrations back before unbinding, so the service keeps no reference
     * to this finished activity, then stops the poll timer.
     */
    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                service.removeUiListener(this);
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ex) {
        }
        try {
            // Cancelling stops further ticks, so no more runnables are posted that touch this
            // screen's views.
            timer.cancel();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, such as those in restoreScrollPosition on the
     * following resume, see the new intent's extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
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
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On the first resume the service is started and bound. On later resumes with a live binding,
     * only the theme and the scroll position are applied.
     */
    @Override
    public void onResume() {
        try {
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started as well as bound, so it keeps running after this activity
                // unbinds.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }

        // The theme is read again on every resume, so a change made on another screen shows when
        // the user comes back.
        reloadTheme();
        // Before the binding exists, onServiceConnected does the restore instead, after loading
        // the songs.
        if (serviceBound) {
            restoreScrollPosition();
        }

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
     * Offers the same playlist menu as for a single song, but adds the whole folder. An empty list
     * shows a toast and no menu.
     */
    public void openPlaylistChooserWholeList(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            final View vitalv = v;
            PopupMenu popupMenu = new PopupMenu(this, vitalv);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());
            //show playlists
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception ex) {
            }
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.make_playlist) {
                                    // Here make_playlist opens the dialog that creates a playlist
                                    // holding every listed song.
                                    createPlaylistAndAddWholeList(null);
                                } else {
                                    addAllSongsToPlaylist(item.getItemId());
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
     * Per-song popup menu; each item maps to one of this activity's methods for the row's song.
     */
    public void openSongMenu(final View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_song, popupMenu.getMenu());
            popupMenu.show();
            // The menu button sits two levels inside the row, so the path is taken from the
            // grandparent view's ViewHolder tag.
            final String songPath = ((ViewHolder) ((View) v.getParent().getParent()).getTag()).dateText;
            popupMenu.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            try {
                                if (item.getItemId() == R.id.play) {
                                    playSong(songPath);
                                } else if (item.getItemId() == R.id.play_next) {
                                    playSongNext(songPath);
                                } else if (item.getItemId() == R.id.add_to_queue) {
                                    addToQueue(songPath);
                                } else if (item.getItemId() == R.id.add_to_playlist) {
                                    showAddToPlaylistMenu(songPath, v);
                                } else if (item.getItemId() == R.id.set_ringtone) {
                                    setAsRingtone(songPath);
                                } else if (item.getItemId() == R.id.share) {
                                    shareSong(songPath);
                                } else if (item.getItemId() == R.id.details) {
                                    showSongDetails(songPath);
                                } else if (item.getItemId() == R.id.delete) {
                                    requestDelete(songPath);
                                } else if (item.getItemId() == R.id.edit_tags) {
                                    openTagEditor(songPath);
                                }
                            } catch (Exception ex) {
                            }
                            return false;
                        }
                    });
        } catch (Exception ex) {
        }
    }

    public void openTagEditor(String songPath) {
        try {
            openEditTags(songPath);
        } catch (Exception ex) {
        }
    }

    /**
     * The paths are captured when the dialog opens, so a reload before OK does not change which
     * songs go into the new playlist.
     */
    public void createPlaylistAndAddWholeList(View v) {
        try {
            final ArrayList<String> paths = new ArrayList<>();
            for (int n = 0; n < songs.size(); n++) {
                paths.add(songs.get(n).getPath());
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dl = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dl.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(this);
            build.setView(dl);
            build.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The name is trimmed, so input such as "   " counts as empty and only shows a
                    // toast. The dialog closes either way.
                    String newPlaylistName = editText.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        service.createPlaylistWithSongs(paths, newPlaylistName);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            build.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            build.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Same name dialog as the other create methods, but the new playlist starts with no songs.
     */
    public void createPlaylistButtonClicked(View v) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dl = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dl.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(this);
            build.setView(dl);
            build.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String newPlaylistName = editText.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        service.createPlaylist(newPlaylistName);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            build.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            build.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Wraps the single path in a list so it can reuse the service's create-with-songs call.
     */
    public void createPlaylistAndAddSong(String songPath) {
        try {
            final ArrayList<String> paths = new ArrayList<>();
            paths.add(songPath);

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dl = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dl.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(this);
            build.setView(dl);
            build.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String newPlaylistName = editText.getText().toString().trim();
                    if (!newPlaylistName.isEmpty()) {
                        service.createPlaylistWithSongs(paths, newPlaylistName);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            build.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            build.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Asks once before deleting; only the OK button leads to deleteSongFile.
     */
    public void showDeleteConfirmation(String songPath) {
        try {
            final String path = songPath;
            androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(this);

            b.setMessage(getResources().getString(R.string.delete_song));
            b.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The confirmation closes before deleteSongFile opens its own waiting dialog.
                    dialog.cancel();
                    deleteSongFile(path);
                }
            });
            b.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            b.show();
        } catch (Exception ex) {
        }
    }

    public void eqButtonClicked(View v) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    public void openEditTags(String path) {
        try {
            Intent i = new Intent(this, ActivityEditTags.class);
            i.putExtra("sent_song_uri", path);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    public void favoritesListButtonClicked(View v) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    /**
     * An exact string match against the path shown in the bottom bar; a null path throws.
     */
    public boolean isCurrentSong(String path) {
        if (path.equals(currentSongPath)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the multi-select screen at the same scroll position. The position and top offset come
     * from the first visible row, so an empty list, which has no child 0, throws and nothing
     * opens.
     */
    public void openMultiSelect(String songUri) {
        try {
            int position = listView.getFirstVisiblePosition();
            int top = listView.getChildAt(0).getTop();
            Intent i = new Intent(getApplicationContext(), ActivityMultiSelectFolderSongs.class);
            try {
                // restoreScrollPosition reads tmp1 and tmp2 with the same meaning (first visible
                // position and pixel offset) when this screen is opened with them.
                i.putExtra("tmp1", position);
                i.putExtra("tmp2", top);
                i.putExtra("tmp3", songUri);
                i.putExtra("intent_extra", "folder_songs");
                i.putExtra("folder_path", folderPath);
            } catch (Exception ex) {
            }
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    /**
     * Plays or resumes the given song and makes this folder the queue.
     */
    public void playSong(String songPath) {
        try {
            //check if service already playing the same song
            if (service.getCurrentUri().equals(songPath)) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(songPath);
            }
            // The queue is rebuilt from this folder even when the song was already current, so
            // playing from here always leaves the folder, in list order, as an unmodified queue.
            service.resetQueues(songPaths);
            service.setQueueTitle(folderPath);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception ex) {
        }
    }

    /**
     * Puts the song right after the current one in the service queue.
     */
    public void playSongNext(String songPath) {
        try {
            service.enqueueNextSong(songPath);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs the delete off the main thread behind a waiting dialog that cannot be dismissed. The
     * handler is created here on the main thread, so DeleteSongThread's result closes that dialog
     * and updates the service back on this thread.
     */
    public void deleteSongFile(String songPath) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout dl = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);

        androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(this);
        build.setView(dl);
        build.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = build.show();
        Handler handler = new Handler();
        // The thread gets this activity so its result task can reach the service, and gets the
        // dialog so the task can close it.
        DeleteSongThread t = new DeleteSongThread(this, this, Uri.parse(songPath), null, "", handler, dialog, songPath);
        t.start();
    }

    /**
     * Sets the song as the default phone ringtone, which needs the WRITE_SETTINGS grant.
     */
    public void setAsRingtone(String songPath) {
        try {
            // Without the grant, the system settings page for this package opens, and the user has
            // to choose the menu item again afterwards.
            if (Settings.System.canWrite(this)) {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(songPath));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception ex) {
        }
    }

    public void lyricsButtonClicked(View v) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    public void shareSong(String songPath) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(songPath));
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception ex) {
        }
    }

    /**
     * Overflow menu; each entry calls the matching button handler with a null view, which those
     * handlers do not read.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu menu = new PopupMenu(this, v);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_folder_songs, menu.getMenu());

            menu.show();

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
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
     * Fills the details dialog from the service's record for this path. Nothing is shown when the
     * service has no such song.
     */
    public void showSongDetails(String songPath) {
        try {
            Song song = service.getSongByPath(songPath);
            if (song != null) {

                LayoutInflater inflater = LayoutInflater.from(this);
                LinearLayout dl = (LinearLayout) inflater.inflate(R.layout.layout_dialog_details, null);

                TextView nameTxt = (TextView) dl.findViewById(R.id.name);
                TextView albumTxt = (TextView) dl.findViewById(R.id.album);
                TextView artistTxt = (TextView) dl.findViewById(R.id.artist);
                TextView durTxt = (TextView) dl.findViewById(R.id.dur);
                TextView pathTxt = (TextView) dl.findViewById(R.id.file_path);
                TextView sizeTxt = (TextView) dl.findViewById(R.id.size);

                long millis = song.getDuration();
                // Hours, minutes and seconds are split from the milliseconds. For example, 3725000
                // ms gives 01:02:05, because 62 minutes modulo 60 is 2 and 3725 seconds modulo 60
                // is 5.
                String durString = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));

                nameTxt.setText(song.getTitle());
                albumTxt.setText(song.getArtist());
                artistTxt.setText(song.getAlbum());
                durTxt.setText(durString);
                pathTxt.setText(song.getPath());

                androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromSingleUri(this, Uri.parse(song.getPath()));
                // The byte length is divided by 1048576. For example, 5242880 bytes shows as 5.0
                // MB.
                float sizeInMB = file.length() / (1024f * 1024f);
                sizeTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), sizeInMB));

                androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(this);
                build.setView(dl);
                build.show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Skipping is left to the service's own queue.
     */
    public void nextButtonClicked(View v) {
        try {
            service.skipToNext();
        } catch (Exception ex) {
        }
    }

    /**
     * Only stores the order in the service; the list reflects it after the next loadSongs.
     */
    public void setSortOrder(String order) {
        try {
            service.setSortFolderSongs(order);
        } catch (Exception ex) {
        }
    }

    public void bottomClicked(View v) {
        openPlayerActivity();
    }

    public void backButtonClicked(View v) {
        finish();
    }

    public void playAllButtonClicked(View v) {
        playAllSongs();
    }

    /**
     * Chooses from the cached isPlaying that the refresh task keeps, not from a fresh query.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The service decides between restarting the track and going back to the previous one.
     */
    public void prevButtonClicked(View v) {
        try {
            service.restartOrPrevious();
        } catch (Exception ex) {
        }
    }

    public void queueButtonClicked(View v) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    /**
     * Asks the service to save and rescan, then blocks the screen with a loading dialog until
     * onToggled dismisses it.
     */
    public void refreshButtonClicked(View v) {
        try {
            service.saveAndRescan();
            showLoadingDialog();
        } catch (Exception ex) {
        }
    }

    public void searchButtonClicked(View v) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    public void settingsButtonClicked(View v) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivitySettings.class);
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a random song from the folder, makes the folder the queue and switches the service to
     * the repeat mode shown below. With 12 songs, nextInt picks an index from 0 to 11.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            Random r = new Random();
            Song song = songs.get(r.nextInt(songs.size()));
            //check if service already playing the same song
            String songPath = song.getPath();
            if (service.getCurrentUri().equals(songPath)) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(songPath);
            }
            service.resetQueues(songPaths);
            service.setQueueTitle(folderPath);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            // shuffle mode
            service.setRepeatMode(3);
            // The toast appears even when the chosen song was already playing.
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Dialog that sets the sleep timer in whole minutes on a seek bar, where 0 means off.
     */
    public void sleepTimerButtonClicked(View v) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dl = (LinearLayout) inflater.inflate(R.layout.layout_sleep_timer_dialog, null);

            final TextView sleepTimerTxt = (TextView) dl.findViewById(R.id.sleep_timer_txt);
            SeekBar sleepTimerSeekBar = (SeekBar) dl.findViewById(R.id.sleep_timer_seekbar);

            sleepTimerChanged = false;
            // The remaining time comes in milliseconds and is turned into seconds, then capped at
            // 10800 seconds, which is three hours.
            sleepTimerMinutes = (int) (service.getSleepTimerRemaining() / 1000);
            if (sleepTimerMinutes > 10800) {
                sleepTimerMinutes = 10800;
            }
            // The capped seconds are converted to minutes with ImageUtils.secondsToMinutes before
            // they become the bar's progress.
            sleepTimerMinutes = ImageUtils.secondsToMinutes(sleepTimerMinutes);

            // The progress is set before the listener is attached, so this initial value does not
            // mark the timer as changed.
            sleepTimerSeekBar.setProgress(sleepTimerMinutes);
            if (sleepTimerMinutes == 0) {
                sleepTimerTxt.setText(getString(R.string.off));
            } else {
                sleepTimerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
            }

            sleepTimerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Any change, including 0, marks the timer as changed, so OK then applies it.
                    sleepTimerMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepTimerMinutes == 0) {
                        sleepTimerTxt.setText(getString(R.string.off));
                    } else {
                        sleepTimerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Reads the final position once more when the user lets go, keeping the label
                    // in step.
                    sleepTimerMinutes = seekBar.getProgress();
                    if (sleepTimerMinutes == 0) {
                        sleepTimerTxt.setText(getString(R.string.off));
                    } else {
                        sleepTimerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }
            });

            androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(this);
            build.setView(dl);
            build.setCancelable(false);
            build.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // When the bar was moved, minutes become milliseconds; 15 minutes gives 900000
                    // ms, and 0 is passed on as zero.
                    if (sleepTimerChanged) {
                        service.startSleepTimer(sleepTimerMinutes * 60000L);
                    }
                    // The toast reports the bar's value even when the bar was not moved.
                    if (sleepTimerMinutes != 0) {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepTimerMinutes), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            build.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            build.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Row click handler with the same play-or-resume and queue reset as playSong; the path comes
     * from the row's ViewHolder tag.
     */
    public void songClicked(View v) {
        try {
            //check if service already playing the same song
            if (service.getCurrentUri().equals(((ViewHolder) v.getTag()).dateText)) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(((ViewHolder) v.getTag()).dateText);
            }
            service.resetQueues(songPaths);
            service.setQueueTitle(folderPath);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception ex) {
        }
    }

    /**
     * With no songs there is nothing to sort, so only a toast appears.
     */
    public void sortButtonClicked(View v) {
        if (songs.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            return;
        }
        showSortDialog();
    }

    /**
     * Reads the stored theme again before repainting the window; settings is set in onCreate.
     */
    public void reloadTheme() {
        try {
            themeIndex = settings.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ex) {
        }
    }

    public void themesButtonClicked(View v) {
        try {
            Intent i = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing when no loading dialog has been opened yet.
     */
    public void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) loadingDialog.cancel();
        } catch (Exception ex) {
        }
    }

    /**
     * Sort chooser for this folder's list; the service stores the choice and the list reloads when
     * OK closes the dialog.
     */
    public void showSortDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dl = (LinearLayout) inflater.inflate(R.layout.chooser_sort_folder_songs, null);

            RadioGroup nng = (RadioGroup) dl.findViewById(R.id.sort_folder_songs_chooser);

            // The stored order checks the radio button at child index 0, 2, 4 or 6, so the layout
            // must keep its four buttons at those positions. Any other stored value leaves none
            // checked.
            String sort = service.getSortFolderSongs();
            if (sort.equalsIgnoreCase("name")) {
                ((RadioButton) nng.getChildAt(0)).setChecked(true);
            } else if (sort.equalsIgnoreCase("date")) {
                ((RadioButton) nng.getChildAt(2)).setChecked(true);
            } else if (sort.equalsIgnoreCase("album")) {
                ((RadioButton) nng.getChildAt(4)).setChecked(true);
            } else if (sort.equalsIgnoreCase("artist")) {
                ((RadioButton) nng.getChildAt(6)).setChecked(true);
            }

            // The listener is attached after the initial check, so showing the dialog does not
            // write the order again. Each later pick is sent to the service at once.
            nng.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.name) {
                        setSortOrder("name");
                    } else if (checkedId == R.id.date) {
                        setSortOrder("date");
                    } else if (checkedId == R.id.album) {
                        setSortOrder("album");
                    } else if (checkedId == R.id.artist) {
                        setSortOrder("artist");
                    }
                }
            });

            androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(this);
            build.setView(dl);
            build.setCancelable(false);
            build.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // The cancel-disabled dialog can only close through OK, which always reloads
                    // with the order now stored.
                    loadSongs();
                }
            });
            build.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Fetches the folder from the service again instead of reusing songs, plays its first song and
     * queues that fresh list. The songs check only guards against an empty folder.
     */
    public void playAllSongs() {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            String folder = folderPath;
            service.playSong(service.getSongsByGenre(folder).get(0).getPath());
            service.resetQueues(service.getSongUris(service.getSongsByGenre(folder)));
            service.setQueueTitle(folder);
            service.setQueueType(getString(R.string.folder));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds songs, songPaths and the adapter from the service for folderPath. Each step sits in
     * its own try block, so a failure in one does not stop the later ones.
     */
    public void loadSongs() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception x) {
        }
        try {
            songs = new ArrayList<>();
            // songs is replaced with a new list before the query, so if the service fails the list
            // ends up empty, not stale.
            songs.addAll(service.getSongsByGenre(folderPath));
        } catch (Exception x) {
        }
        try {
            // Keeps songPaths the same length and order as songs.
            songPaths = new String[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                songPaths[i] = songs.get(i).getPath();
            }
        } catch (Exception x) {
        }
        try {
            songAdapter = new SongAdapter(this, songs);

            ArrayList<String> empty = new ArrayList<>(Collections.singleton(""));
            emptyAdapter = new EmptySearchAdapter(this, empty);

            // The empty adapter stands in when the folder has no songs, so the list shows its
            // placeholder row instead of nothing.
            listView.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
        } catch (Exception x) {
        }
        try {
            // With no songs, get(0) throws and the header keeps its previous text.
            folderName = songs.get(0).getCover();
            headerTextView.setText(getString(R.string.folder) + "  •  " + folderName);
        } catch (Exception x) {
        }
        try {
            // Reapplying the saved state after setAdapter keeps the scroll position across
            // reloads.
            listView.onRestoreInstanceState(listState);
        } catch (Exception x) {
        }
    }

    /**
     * Scrolls to the position passed in the intent under tmp1 and tmp2, where -1 or a missing
     * extra means no restore.
     */
    public void restoreScrollPosition() {
        try {
            int position = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);
            // Both extras are removed after reading, so a later resume does not jump back to the
            // same spot.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            if (position != -1 && top != -1) {
                listView.setSelectionFromTop(position, top);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The dialog cannot be cancelled, so it stays until dismissLoadingDialog closes it.
     */
    public void showLoadingDialog() {
        try {
            LayoutInflater rootInflater = LayoutInflater.from(this);
            LinearLayout dl = (LinearLayout) rootInflater.inflate(R.layout.layout_loading_media_files, null);

            androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(this);
            build.setView(dl);
            build.setCancelable(false);
            loadingDialog = build.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Wallpaper backgrounds chosen by themeIndex; index 0 is also the fallback for out-of-range
     * values.
     */
    int[] wallpaperIds = {R.drawable.z_bk_1, 2131165412};
}
