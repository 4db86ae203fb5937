/*
 * Shows the songs marked as favourites in a drag-sortable list and lets the user play, queue,
 * share, delete, tag-edit or add them to playlists, with a small now-playing bar. The activity
 * starts and binds MainService in onResume. Once it is connected, the activity registers itself as
 * a listener, and reloadSongs rebuilds songs and songUris from the service's favourites. A Timer
 * ticks every 200 ms and posts to the main thread to copy the play state and current song from the
 * service into the bar. Nearly every action calls the service inside a try that swallows failures,
 * so an action taken before binding does nothing. Deleting a file runs on a worker thread, and the
 * result comes back through a Handler to DeleteCompleteRunnable.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetEnabledTask;
import renvania.musicplayer.async.UriLoaderThread;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;

/**
 * The service calls back through ToggleListener (onToggled reloads the list) and ChangeListener
 * (onChanged closes the screen) after onServiceConnected registers this activity.
 */
public class ActivityFavoriteSongs extends LocalizedActivity implements ToggleListener, ChangeListener {


    /**
     * Null until onServiceConnected runs; every use sits inside a try, so a click before binding
     * is silently ignored.
     */
    MainService service;
    /**
     * Guards bindService in onResume and unbindService in onDestroy; reset on disconnect so the
     * next onResume binds again.
     */
    boolean serviceBound = false;
    Intent serviceIntent;

    /**
     * Last play state copied from the service by the timer; playPauseButtonClicked decides pause
     * or resume from this copy, so it can lag the service by up to one 200 ms tick.
     */
    boolean isPlaying = false;

    /**
     * Uri last shown in the now-playing bar; the timer compares it with the service every tick,
     * and isCurrentSong checks rows against it.
     */
    String currentSongUri = "";

    /**
     * Favourite paths resolved to Song objects in favourites order; songUris holds the same paths
     * as an array. Both are rebuilt together in reloadSongs, so list row positions, songs indexes
     * and songUris indexes match.
     */
    ArrayList<Song> songs;
    String[] songUris;


    /**
     * songAdapter is used when there is at least one song, and emptyAdapter shows a single
     * placeholder row otherwise.
     */
    ModifyPlaylistSongAdapter songAdapter;
    EmptySearchAdapter emptyAdapter;


    /**
     * Inflated on its own rather than found in the content view, then handed to the pager as its
     * only page.
     */
    DragSortListView listView;


    /**
     * Theme index from the "theme" preference: values from 0 up to wallpaperResIds.length - 1 pick
     * a bundled background, -1 picks the saved custom image, and anything else falls back to entry
     * 0.
     */
    int theme7 = 0;


    /**
     * Scroll state kept across the adapter swap in reloadSongs, because setting a new adapter
     * resets the scroll.
     */
    Parcelable listState = null;

    /**
     * Holds seconds briefly while the dialog converts the service's remaining time, then the
     * minutes chosen on the seek bar; sleepTimerChanged is set only when the bar reports a change,
     * so OK without touching the bar leaves a running timer alone.
     */
    int sleepTimerMinutes = 0;
    boolean sleepTimerChanged = false;


    /**
     * Read in onCreate and again on every reloadTheme; if the first read fails it stays null, and
     * reloadTheme's try absorbs the resulting exception.
     */
    SharedPreferences prefs4;

    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    /**
     * Opened by refreshButtonClicked and closed by dismissLoading when onToggled arrives.
     */
    AlertDialog loadingDialog;

    ImageView playPauseButton;

    TextView headerText;

    /**
     * Window backgrounds indexed by theme7 in applyWindowTheme.
     */
    int[] wallpaperResIds = new int[]{
            R.drawable.z_bk_1,
            2131165412
    };


    /**
     * Binding callback: on connect it keeps the service, registers this activity for callbacks and
     * loads the list for the first time.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast and registration share one try; if it fails, reloadSongs below still runs,
            // and with a null service it leaves the list empty.
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ActivityFavoriteSongs.this.service = binder.getService();
                serviceBound = true;

                ActivityFavoriteSongs.this.service.addQueueListener(ActivityFavoriteSongs.this);
                ActivityFavoriteSongs.this.service.addUiListener(ActivityFavoriteSongs.this);
            } catch (Exception e) {
            }

            // The first list fill happens here rather than in onCreate because it needs the
            // service; restoreScrollPosition must follow it so the adapter already holds the rows
            // being scrolled to.
            reloadSongs();
            restoreScrollPosition();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, so the next onResume binds again; the service field keeps
            // the old reference.
            serviceBound = false;
        }
    };

    /**
     * Created and scheduled in onCreate and cancelled in onDestroy.
     */
    Timer timer;
    TimerTask timerTask;

    /**
     * Created on the main thread in onCreate, so the runnables the timer posts through it can
     * touch views.
     */
    Handler handler;




    ImageView albumArtView;

    TextView songNameView;
    TextView artistNameView;


    /**
     * Passes the dragged row's old and new positions to the service; the local songs list is not
     * reordered here.
     */
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    try {
                        service.moveFavorite(from, to);
                    } catch (Exception e) {
                    }
                }
            };

    /**
     * Maps the removed row position to its path through songs, which relies on songs matching the
     * adapter rows.
     */
    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    try {
                        service.removeFavorite(songs.get(which).getPath());
                    } catch (Exception e) {
                    }
                }
            };



    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing player screen forward instead of stacking
     * a new copy.
     */
    public void openPlayer() {

        try {

            Intent ii = new Intent(getApplicationContext(), ActivityPlayer.class);

            try {
                ii.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(ii);

        } catch (Exception e) {

        }

    }

    /**
     * Paints both system bars from fixed colours, then picks the window background from theme7.
     */
    public void applyWindowTheme(Activity act) {

        try {

            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(act.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(act.getResources().getColor(R.color.bottomNavColorMax));

            // With two entries, theme7 = 1 uses the second resource. theme7 = -1 loads
            // custom_wallpaper_org.png from internal storage. theme7 = 5 falls back to entry 0.
            if (theme7 >= 0 && theme7 < wallpaperResIds.length) {
                window.setBackgroundDrawableResource(wallpaperResIds[theme7]);
            } else {

                if (theme7 == -1) {

                    // custom wallpaper
                    File savedImg = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                    // When no custom image has been saved, the background is left as it was.
                    if (savedImg.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(savedImg.getAbsolutePath());
                        BitmapDrawable drawable = new BitmapDrawable(myBitmap);
                        window.setBackgroundDrawable(drawable);
                    }

                } else {
                    window.setBackgroundDrawableResource(wallpaperResIds[0]);
                }

            }

        } catch (Exception e) {
        }

    }

    /**
     * Appends the song to the end of the play queue; playNext is the menu path that inserts it
     * right after the current song.
     */
    public void addToQueue(String uri) {
        try {
            service.enqueueLastSong(uri);
        } catch (Exception e) {
        }
    }

    /**
     * position is the menu item id, which showAddToPlaylistMenu set to the playlist's index in
     * getPlaylists(), so the playlist list must not change between opening the menu and clicking.
     */
    public void addSongToPlaylist(String uri, int position) {
        try {
            service.addSongToPlaylist(service.getPlaylists().get(position).getName(), uri);
        } catch (Exception e) {
        }
    }

    /**
     * Shows a popup with the make_playlist entry from the menu resource followed by one item per
     * playlist; a click either opens the new-playlist dialog or adds the song to the chosen
     * playlist.
     */
    public void showAddToPlaylistMenu(final String songUri, View view) {

        try {

            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    // Item id i equals the playlist's index, which is how addSongToPlaylist finds
                    // it again; order i + 1 keeps the playlists in list order.
                    popupMenu.getMenu().add(Menu.FIRST, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception e) {
            }

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem itemcc) {

                    try {

                        if (itemcc.getItemId() == R.id.make_playlist) {
                            addToNewPlaylist(songUri);
                        } else {
                            addSongToPlaylist(songUri, itemcc.getItemId());
                        }

                    } catch (Exception e) {
                    }

                    return false;

                }
            });

        } catch (Exception e) {
        }

    }


    /**
     * Closes the screen whenever the service fires this callback, whatever the flag says.
     */
    @Override
    public void onChanged(boolean itIs) {
        finish();
    }

    /**
     * Sends every listed path, in display order, to the playlist at index position of
     * getPlaylists().
     */
    public void addWholeListToPlaylist(int position) {

        try {

            ArrayList<String> uris = new ArrayList<>();

            for (int i = 0; i < songs.size(); i++) {
                uris.add(songs.get(i).getPath());
            }

            service.addSongsToPlaylist(service.getPlaylists().get(position).getName(), uris);

        } catch (Exception e) {

        }

    }

    /**
     * Only asks for confirmation; the file is removed later by deleteSongFile after OK.
     */
    public void deleteSong(String uri) {
        try {
            confirmDelete(uri);
        } catch (Exception e) {
        }
    }

    /**
     * Resolves the path through the service and fills the details dialog; an unknown path returns
     * without showing anything.
     */
    public void showSongDetails(String uri) {

        try {

            Song song = service.getSongByPath(uri);

            if (song == null) {
                return;
            }

            LinearLayout dialogBody = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);
            TextView title_1 = (TextView) dialogBody.findViewById(R.id.name);
            TextView album_1 = (TextView) dialogBody.findViewById(R.id.album);
            TextView artist_1 = (TextView) dialogBody.findViewById(R.id.artist);
            TextView dur_1 = (TextView) dialogBody.findViewById(R.id.dur);
            TextView file_path_1 = (TextView) dialogBody.findViewById(R.id.file_path);
            TextView size_1 = (TextView) dialogBody.findViewById(R.id.size);

            long milliSecond = song.getDuration();

            // Example: 3,725,000 ms gives toHours 1, toMinutes 62 % 60 = 2 and toSeconds 3725 % 60
            // = 5, shown as 01:02:05.
            String duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(milliSecond),
                    TimeUnit.MILLISECONDS.toMinutes(milliSecond) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(milliSecond) % TimeUnit.MINUTES.toSeconds(1));

            title_1.setText(song.getTitle());
            album_1.setText(song.getArtist());
            artist_1.setText(song.getAlbum());
            dur_1.setText(duration);
            file_path_1.setText(song.getPath());

            // The stored path is parsed as a document uri; the byte length divided by 1,048,576
            // gives mebibytes, so 5,242,880 bytes shows as 5.0.
            DocumentFile file = DocumentFile.fromSingleUri(this, Uri.parse(song.getPath()));
            float size = file.length() / (float) 1048576;
            size_1.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), size));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogBody);
            builder.show();

        } catch (Exception e) {
        }

    }

    /**
     * Skips to the next song in the service's queue.
     */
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Builds the views, drag controller, list listeners and status timer; the service is not bound
     * here, so the list stays empty until onResume binds it and onServiceConnected runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_songs);


        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);

        LinearLayout bottom = (LinearLayout) findViewById(org.videolan.R.id.bottom);

        inflater = LayoutInflater.from(this);

        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // A pager with a single page, titled with the songs string, whose view is the drag-sort
        // list.
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

        // The controller serves as both the floating-view manager and the touch listener, and both
        // must be set for dragging to work. The view with id img1 in a row starts a drag, and the
        // view with id remove deletes the row.
        com.mobeta.android.dslv.DragSortController controller = new com.mobeta.android.dslv.DragSortController(listView);
        controller.setDragHandleId(R.id.img1);
        controller.setClickRemoveId(R.id.remove);
        controller.setRemoveEnabled(true);
        controller.setDragInitMode(0);
        controller.setSortEnabled(true);
        controller.setRemoveMode(1);
        // Colour behind the floating copy of the row being dragged.
        controller.setBackgroundColor(getResources().getColor(R.color.shuffleBkColor2));
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);

        // Caps how fast the list auto-scrolls while a row is dragged near its edge.
        listView.setMaxScrollSpeed(4f);

        // Setup the click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long l) {
                // songClicked is given the row's text_container child because it climbs two
                // parents from there to reach the row view that carries the ViewHolder tag; the
                // row layout must keep that nesting.
                songClicked(view.findViewById(R.id.text_container));
            }

        });


        // Setup the hold listener
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

                // open multiselect activity
                if (songs.size() > 0) {
                    openMultiSelect(view.findViewById(R.id.text_container));
                }

                return true;
            }
        });


        try {
            // Theme defaults to 0 (first bundled wallpaper) when the preference was never written.
            prefs4 = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme7 = prefs4.getInt("theme", 0);
        } catch (Exception e) {
        }

        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        headerText = (TextView) findViewById(R.id.header_txt);

        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);

        // Timer callbacks run on the timer's own thread, so each tick only posts work to the
        // main-thread handler.
        timer = new Timer();

        handler = new Handler();

        timerTask = new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // change play pause button

                        try {
                            // Views are touched only when the state differs, so a steady state
                            // costs one comparison per tick; before binding, service is null and
                            // the exception is swallowed.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();

                                playPauseButton.setImageResource(isPlaying ? 2131165373 : R.drawable.play_1);
                            }
                        } catch (Exception e) {
                        }

                        // change currently played song

                        try {
                            // When the service's current song changes, the bar text and art are
                            // refreshed and the adapter is told to redraw its rows.
                            if (!currentSongUri.equals(service.getCurrentUri())) {
                                currentSongUri = service.getCurrentUri();

                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.getAlbumArt());

                                // update songs
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }

                    }
                });

            }
        };

        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);

    }


    /**
     * Listeners are removed before unbinding, so the service stops calling back into the activity
     * that is being destroyed.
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
        } catch (Exception e) {
        }

        try {
            // Stops further ticks; a runnable already posted to the handler may still run once.
            timer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // restoreScrollPosition reads its extras through getIntent, which would otherwise keep
            // returning the intent that first created the activity.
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
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds only when not bound already, and starts the service as a foreground service as well,
     * so it keeps running after this activity unbinds.
     */
    @Override
    public void onResume() {

        try {
            if (!serviceBound) {

                serviceIntent = new Intent(ActivityFavoriteSongs.this, MainService.class);

                startForegroundService(serviceIntent);

                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

            }
        } catch (Exception e) {
        }

        // Runs on every resume so a theme chosen on another screen takes effect when the user
        // comes back.
        reloadTheme(); // reload the theme

        // When already bound, onServiceConnected will not fire again, so the scroll restore
        // happens here; when not, the connection callback does it.
        if (serviceBound) {
            restoreScrollPosition();
        }

        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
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
     * Reads the row's path from the ViewHolder's dateText field. It passes the first visible
     * position and its top pixel offset as tmp1/tmp2, the path as tmp3, and "fav_songs" as the
     * source. If the list has no child views, getChildAt(0) returns null and nothing opens.
     */
    public void openMultiSelect(View v) {

        try {

            View whole = ((View) v.getParent().getParent());
            String uriText = ((ViewHolder) whole.getTag()).dateText;

            // save scroll position
            int oldIndex = listView.getFirstVisiblePosition();
            View firstChild = listView.getChildAt(0);
            int topY = firstChild.getTop();

            Intent ii = new Intent(getApplicationContext(), ActivityMultiSelectFavoriteSongs.class);

            try {
                ii.putExtra("tmp1", oldIndex);
                ii.putExtra("tmp2", topY);
                ii.putExtra("tmp3", uriText);
                ii.putExtra("intent_extra", "fav_songs");
            } catch (Exception e) {
            }

            startActivity(ii);

        } catch (Exception e) {
        }

    }

    /**
     * For an empty list it shows a toast and stops. Otherwise make_playlist creates a new playlist
     * with all songs, and any other item adds all of them to the playlist at that index.
     */
    public void openPlaylistChooserWholeList(View popupAnchorMain) {

        try {

            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            PopupMenu popupMenu = new PopupMenu(this, popupAnchorMain);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popupMenu.getMenu().add(Menu.FIRST, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception e) {
            }

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem itemcc) {

                    try {

                        if (itemcc.getItemId() == R.id.make_playlist) {
                            createPlaylistWithAll();
                        } else {
                            addWholeListToPlaylist(itemcc.getItemId());
                        }

                    } catch (Exception e) {
                    }

                    return false;

                }
            });

        } catch (Exception e) {
        }

    }


    /**
     * Popup for one row; the row's path is read from its ViewHolder tag and each menu id is routed
     * to the matching action.
     */
    public void openSongMenu(View view) {

        try {

            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_favorite_song, popupMenu.getMenu());
            popupMenu.show();

            View whole = ((View) view.getParent().getParent());
            // Final so the click listener below can capture the path.
            final String uriText = ((ViewHolder) whole.getTag()).dateText;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    try {

                        if (item.getItemId() == R.id.play) {
                            playSong(uriText); // play
                        } else if (item.getItemId() == R.id.play_next) {
                            playNext(uriText); // play next
                        } else if (item.getItemId() == R.id.add_to_queue) {
                            addToQueue(uriText); // add to queue
                        } else if (item.getItemId() == R.id.add_to_playlist) {
                            // Opens a second popup anchored at the same row view.
                            showAddToPlaylistMenu(uriText, view); // add to playlist
                        } else if (item.getItemId() == R.id.remove_from_favorites) {
                            removeFromFavorites(uriText); // remove from fav
                        } else if (item.getItemId() == R.id.set_ringtone) {
                            setAsRingtone(uriText); // set ringtone
                        } else if (item.getItemId() == R.id.share) {
                            shareSong(uriText); // share
                        } else if (item.getItemId() == R.id.details) {
                            showSongDetails(uriText); // details
                        } else if (item.getItemId() == R.id.delete) {
                            deleteSong(uriText); // delete file
                        } else if (item.getItemId() == R.id.edit_tags) {
                            editTags(uriText); // edit tags
                        }

                    } catch (Exception e) {
                    }

                    return false;
                }
            });

        } catch (Exception e) {
        }

    }

    public void playAllButtonClicked(View view) {
        playAll();
    }

    /**
     * Decides from the timer-synced isPlaying flag rather than asking the service.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            // Delegates to the service, which either restarts the song or goes to the previous
            // one.
            service.restartOrPrevious();
        } catch (Exception e) {
        }
    }

    public void queueButtonClicked(View view) {
        try {
            Intent queue = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(queue);
        } catch (Exception e) {
        }
    }

    /**
     * If the service call throws, showLoading is skipped as well, so a non-cancelable dialog is
     * never left open without a rescan behind it.
     */
    public void refreshButtonClicked(View view) {
        try {
            service.saveAndRescan();
            showLoading();
        } catch (Exception e) {
        }
    }

    public void searchButtonClicked(View view) {
        try {

            Intent ww = new Intent(getApplicationContext(), ActivitySearch.class);

            try {
                ww.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }

            startActivity(ww);

        } catch (Exception e) {
        }
    }

    public void settingsButtonClicked(View view) {
        try {
            Intent asd = new Intent(getApplicationContext(), ActivitySettings.class);
            startActivity(asd);
        } catch (Exception e) {
        }
    }

    /**
     * Starts a random favourite and makes the whole favourites list the queue. With 4 songs
     * nextInt(4) picks an index from 0 to 3. If that song is already current it is only resumed,
     * so its position is kept.
     */
    public void shuffleButtonClicked(View view) {

        try {

            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            Random rr = new Random();
            String random = songs.get(rr.nextInt(songs.size())).getPath();

            if (service.getCurrentUri().equals(random)) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(random);
            }

            // The queue is reset to every favourite in list order, whichever song was picked.
            service.resetQueues(songUris); // reset the queue
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
        }

    }

    /**
     * Opens a non-cancelable dialog with a seek bar preset from the service's remaining sleep
     * time; OK applies the new value only if the bar was moved.
     */
    public void sleepTimerButtonClicked(View view) {

        try {

            LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            TextView sleepTimerText = (TextView) dialogView.findViewById(R.id.sleep_timer_txt);
            SeekBar sleepTimerSeekBar = (SeekBar) dialogView.findViewById(R.id.sleep_timer_seekbar);

            sleepTimerChanged = false;
            // Milliseconds to seconds; 10,800 s is the cap, so any remaining time of 10,800,000 ms
            // or more shows as that cap.
            sleepTimerMinutes = (int) (service.getSleepTimerRemaining() / 1000); // seconds
            if (sleepTimerMinutes > 60 * 60 * 3) {
                sleepTimerMinutes = 60 * 60 * 3;
            }

            sleepTimerMinutes = ImageUtils.secondsToMinutes(sleepTimerMinutes);

            // The progress is set before the listener is attached, so this call cannot mark
            // sleepTimerChanged.
            sleepTimerSeekBar.setProgress(sleepTimerMinutes);
            sleepTimerText.setText(sleepTimerMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));

            sleepTimerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sleepTimerMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepTimerMinutes == 0) {
                        sleepTimerText.setText(getString(R.string.off));
                    } else {
                        sleepTimerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // sleepTimerChanged is not touched here because onProgressChanged has already
                    // set it during the drag.
                    sleepTimerMinutes = seekBar.getProgress();
                    if (sleepTimerMinutes == 0) {
                        sleepTimerText.setText(getString(R.string.off));
                    } else {
                        sleepTimerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }
            });

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(dialogView);
            adb.setCancelable(false);

            adb.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int lk) {

                            // apply the sleep timer
                            if (sleepTimerChanged) {
                                // Minutes to milliseconds in long arithmetic: 45 becomes
                                // 2,700,000; choosing 0 passes 0 to the service.
                                service.startSleepTimer(sleepTimerMinutes * 60 * 1000L);
                            }

                            // The toast shows for any non-zero value, even when the bar was not
                            // moved and the timer was left as it was.
                            if (sleepTimerMinutes != 0) {
                                Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepTimerMinutes), Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    });

            adb.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int lk) {
                            dialog.cancel();
                        }
                    });


            adb.show();

        } catch (Exception e) {
        }

    }


    /**
     * Plays the tapped row, or resumes it if it is already the current song but paused, then makes
     * all favourites the queue.
     */
    public void songClicked(View view) {


        try {

            // text_container sits two levels below the row view that holds the ViewHolder tag.
            View whole = ((View) view.getParent().getParent());

            // the path is on the whole.getTag().dateText

            if (service.getCurrentUri().equals(((ViewHolder) whole.getTag()).dateText)) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(((ViewHolder) whole.getTag()).dateText);
            }

            // Resetting the queue to songUris lets next and previous walk the favourites in list
            // order from the tapped song.
            service.resetQueues(songUris); // reset the queue
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);

        } catch (Exception e) {
        }

    }


    /**
     * Rebuilds the list from the service's favourites, then closes the loading dialog a refresh
     * may have opened.
     */
    @Override
    public void onToggled(boolean itIs) {

        try {
            // update the favorites
            reloadSongs();
        } catch (Exception e) {

        }

        dismissLoading();
    }

    /**
     * Rereads the theme preference and reapplies the window colours and background.
     */
    public void reloadTheme() {

        try {

            theme7 = prefs4.getInt("theme", 0);

            applyWindowTheme(this);

        } catch (Exception e) {
        }

    }


    public void backButtonClicked(View view) {
        finish();
    }


    public void bottomClicked(View view) {
        openPlayer();
    }


    public void editTags(String uri) {

        try {
            openTagEditor(uri);
        } catch (Exception e) {
        }

    }

    /**
     * Creates an empty playlist named by the trimmed input; a blank name only shows a toast, and
     * the dialog closes either way.
     */
    public void createPlaylistButtonClicked(View view) {

        try {

            LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(dialogView);

            adb.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int lk) {

                            if (!editText.getText().toString().trim().isEmpty()) {

                                service.createPlaylist(editText.getText().toString().trim());

                            } else {

                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();

                            }

                            dialog.cancel();
                        }
                    });

            adb.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int lk) {
                            dialog.cancel();
                        }
                    });


            adb.show();

        } catch (Exception e) {
        }

    }


    /**
     * Same dialog as createPlaylistButtonClicked, but the new playlist starts with this one song.
     */
    public void addToNewPlaylist(final String uri) {

        try {

            final ArrayList<String> selected = new ArrayList<>();
            selected.add(uri);

            LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(dialogView);

            adb.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int lk) {

                            if (!editText.getText().toString().trim().isEmpty()) {

                                service.createPlaylistWithSongs(selected, editText.getText().toString().trim());

                            } else {

                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();

                            }

                            dialog.cancel();
                        }
                    });

            adb.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int lk) {
                            dialog.cancel();
                        }
                    });


            adb.show();

        } catch (Exception e) {
        }

    }

    /**
     * OK closes this dialog first, then deleteSongFile opens its waiting dialog.
     */
    public void confirmDelete(final String uri) {

        try {

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(getResources().getString(R.string.delete_song));
            adb.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int lk) {


                            dialog.cancel();
                            deleteSongFile(uri); // delete the song


                        }
                    });

            adb.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int lk) {
                            dialog.cancel();
                        }
                    });


            adb.show();

        } catch (Exception e) {
        }

    }

    public void eqButtonClicked(View view) {

        try {
            Intent eq = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(eq);
        } catch (Exception e) {

        }

    }

    /**
     * The target screen receives the song under the "sent_song_uri" extra.
     */
    public void openTagEditor(String uri) {

        try {

            Intent editSongIntent = new Intent(this, ActivityEditTags.class);
            editSongIntent.putExtra("sent_song_uri", uri);
            startActivity(editSongIntent);

        } catch (Exception e) {
        }

    }


    /**
     * Compares against the uri last copied by the timer, so it can lag the service by one tick; a
     * null argument throws.
     */
    public boolean isCurrentSong(String uri) {
        return uri.equals(currentSongUri);
    }


    /**
     * Shows a non-cancelable waiting dialog and starts the delete on a worker thread; the dialog
     * stays up until DeleteCompleteRunnable cancels it.
     */
    public void deleteSongFile(final String trackUri) {


        LinearLayout dialogBody = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setView(dialogBody);
        adb.setCancelable(false);

        AlertDialog dialog = adb.show();

        // Created on the main thread, so the completion runnable posted through it runs where it
        // may close dialogs and show toasts.
        Handler handler = new Handler();

        (new DeleteSongTask(this, this, Uri.parse(trackUri), null, "", handler, dialog, trackUri)).start();


    }

    /**
     * Unlike playSong, this always restarts from the first row, even when that song is already
     * playing.
     */
    public void playAll() {

        try {

            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            // playAll always starts at the first row. The queue is built with getSongUris(songs),
            // which is derived from the same songs list as songUris.
            service.playSong(songs.get(0).getPath());

            service.resetQueues(service.getSongUris(songs)); // reset the queue
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
        }

    }

    // methods

    public void playSong(String uri) {

        try {

            // Same song already current: resume only if paused, keeping its position; otherwise
            // the service starts the new song.
            if (service.getCurrentUri().equals(uri)) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(uri);
            }

            service.resetQueues(songUris); // reset the queue
            service.setQueueTitle("");
            service.setQueueType(getString(R.string.favorites));
            service.setQueueModified(false);
            service.setQueueSelected(false);

        } catch (Exception e) {
        }

    }

    /**
     * Inserts the song right after the current one in the service's queue.
     */
    public void playNext(String uri) {
        try {
            service.enqueueNextSong(uri);
        } catch (Exception e) {
        }

    }

    public void removeFromFavorites(String uri) {

        try {
            // Drops the path from the service's favourites.
            service.removeFavorite(uri);
        } catch (Exception e) {
        }

    }

    public void setAsRingtone(String uri) {

        try {

            // Settings.System.canWrite must be true before setActualDefaultRingtoneUri can change
            // the ringtone. Otherwise the system write-settings screen for this package opens, and
            // the user has to choose the action again after granting.
            if (Settings.System.canWrite(this)) {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(uri));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                startActivity(intent);
            }

        } catch (Exception e) {
        }

    }

    public void lyricsButtonClicked(View view) {

        try {

            Intent lyrics = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(lyrics);

        } catch (Exception e) {
        }

    }

    public void shareSong(String path) {

        try {

            // Shares the stored uri as an audio stream through the system chooser.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_song)));

        } catch (Exception e) {
        }

    }

    /**
     * The overflow menu passes null views, and each handler it calls ignores its view argument.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_main_fav_songs, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    try {

                        if (item.getItemId() == R.id.refresh) {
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

                    } catch (Exception e) {
                    }

                    return false;
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Reads the saved position once and removes the extras, so later resumes do not jump back.
     * Example: tmp1 = 12 and tmp2 = -30 put row 12 at 30 px above the list top. A missing extra
     * reads as -1 and leaves the scroll alone.
     */
    public void restoreScrollPosition() {

        try {


            int oldIndex = getIntent().getIntExtra("tmp1", -1);
            int topY = getIntent().getIntExtra("tmp2", -1);

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");

            if (oldIndex == -1 || topY == -1) {
                return;
            }

            listView.setSelectionFromTop(oldIndex, topY);

        } catch (Exception e) {
        }

    }

    /**
     * Saves the scroll state, rebuilds songs and songUris, swaps in a fresh adapter and restores
     * the scroll state, since the new adapter would reset it.
     */
    public void reloadSongs() {

        // save position

        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }


        try {
            songs = new ArrayList<>();

            // Paths the service cannot resolve to a Song are skipped, so songs can be shorter than
            // the favourites list.
            ArrayList<String> tmp = service.getFavorites();

            for (int i = 0; i < tmp.size(); i++) {
                if (service.getSongByPath(tmp.get(i)) != null) {
                    songs.add(service.getSongByPath(tmp.get(i)));
                }
            }

        } catch (Exception e) {
        }


        try {
            // Built from songs after the loop, so songUris always matches however many songs were
            // resolved.
            songUris = new String[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                songUris[i] = songs.get(i).getPath();
            }
        } catch (Exception e) {
        }


        try {

            songAdapter = new ModifyPlaylistSongAdapter(ActivityFavoriteSongs.this, songs);
            // The placeholder list holds one empty string, giving exactly one row when there are
            // no favourites.
            emptyAdapter = new EmptySearchAdapter(ActivityFavoriteSongs.this, new ArrayList<>(Collections.singleton("")));
            listView.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);

        } catch (Exception e) {
        }


        try {
            headerText.setText(getString(R.string.favorites));
        } catch (Exception e) {
        }


        // restore position

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }

    }


    /**
     * The dialog cannot be dismissed by the user; only dismissLoading closes it.
     */
    public void showLoading() {

        try {


            LinearLayout dialogBody = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(dialogBody);
            adb.setCancelable(false);

            loadingDialog = adb.show();

        } catch (Exception e) {
        }

    }

    /**
     * The null check covers onToggled arriving before any refresh has opened a dialog.
     */
    public void dismissLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the paths when the dialog opens, so the new playlist gets the list as it was then,
     * even if it changes before OK.
     */
    public void createPlaylistWithAll() {


        try {

            final ArrayList<String> selected = new ArrayList<>();

            for (int i = 0; i < songs.size(); i++) {
                selected.add(songs.get(i).getPath());
            }


            LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(dialogView);

            adb.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int lk) {

                            if (!editText.getText().toString().trim().isEmpty()) {

                                service.createPlaylistWithSongs(selected, editText.getText().toString().trim());

                            } else {

                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();

                            }

                            dialog.cancel();
                        }
                    });

            adb.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int lk) {
                            dialog.cancel();
                        }
                    });


            adb.show();

        } catch (Exception e) {
        }


    }

    /**
     * Opens the themes screen; reloadTheme applies any change on the next onResume.
     */
    public void themesButtonClicked(View view) {
        try {
            Intent lyrics = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(lyrics);
        } catch (Exception e) {
        }
    }

    /**
     * Runs as a worker thread and deletes the document at the uri handed to its superclass, then
     * posts the outcome to the main-thread handler.
     */
    class DeleteSongTask extends UriLoaderThread {

        final ActivityFavoriteSongs activity;
        final Handler handler;
        final AlertDialog dialog;

        final String songUri;

        DeleteSongTask(ActivityFavoriteSongs activity, Context ctx, Uri uri1, String a, String b, Handler handler1, AlertDialog dialog1, String songUri) {
            super(ctx, uri1, a, b);
            this.activity = activity;
            this.handler = handler1;
            this.dialog = dialog1;
            this.songUri = songUri;
        }

        @Override
        public void run() {

            boolean deleted = false;

            try {
                // deleted stays false if the delete throws or returns false.
                DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                deleted = file.delete();
            } catch (Exception e) {
            }

            // Posted in every case, so the waiting dialog always closes whether or not the delete
            // worked.
            handler.post(new DeleteCompleteRunnable(this, deleted));
        }

    }

    /**
     * Runs through the handler that DeleteSongTask posts to. It closes the waiting dialog and, after a
     * successful delete, shows the toast and tells the service to drop the song.
     */
    class DeleteCompleteRunnable extends SetEnabledTask {

        final DeleteSongTask deleteTask;

        DeleteCompleteRunnable(DeleteSongTask task, boolean deleted) {
            super(deleted);
            this.deleteTask = task;
        }

        @Override
        public void run() {

            // The dialog is cancelled before the success check, so a failed delete still closes
            // it, but without any message.
            deleteTask.dialog.cancel();

            // value is the deleted flag passed to the SetEnabledTask constructor.
            if (!value) {
                return;
            }

            Toast.makeText(deleteTask.activity.getApplicationContext(), deleteTask.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

            // update list

            deleteTask.activity.service.removeSong(deleteTask.songUri);

        }

    }
}
