/*
 * Shows the songs of one album, named by the album_name and artist_name extras, and drives
 * playback through a bound MainService. onResume starts and binds the service. onServiceConnected
 * then reads the extras, registers this activity as a listener, builds the list with
 * refreshSongLists and restores the scroll position. A Timer task polls the service every 200 ms
 * on the main thread to mirror the play state and current song in the bottom bar. Menus, dialogs
 * and buttons call service methods or start other screens, and deletions run on DeleteListTask or
 * DeleteSongTask threads that report back through a Handler.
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
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Implements ToggleListener and ChangeListener so the service can call onToggled and onChanged.
 * The activity registers itself in onServiceConnected and removes itself in onDestroy.
 */
public class ActivityAlbumSongs extends LocalizedActivity implements ToggleListener, ChangeListener {

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onDestroy. onResume
     * checks it to avoid binding twice, and onDestroy checks it to decide whether to unbind.
     */
    boolean serviceBound = false;
    /**
     * Null until the first connection. The methods here call it inside try blocks, so an action
     * taken before binding is silently dropped.
     */
    MainService service;
    Intent serviceIntent;
    /**
     * Last play state the poller saw; playPauseButtonClicked reads it to choose between pause and
     * resume.
     */
    boolean playing = false;
    /**
     * URI of the song the poller last saw as current; it is compared on every tick and read by
     * isCurrentSong.
     */
    String currentSongUri = "";

    /**
     * allSongs holds every visible song sorted by title, and albumSongs holds this album's songs
     * in the order the service returns them; refreshSongLists rebuilds both.
     */
    ArrayList<Song> allSongs,albumSongs;
    /**
     * Paths of albumSongs in the same order; they are passed to resetQueues so that starting any
     * song queues the whole album.
     */
    String[] songPaths;
    /**
     * The list switches between these two adapters depending on whether the album has any songs.
     */
    AlbumSongsAdapter songAdapter;
    EmptySearchAdapter emptyAdapter;
    ListView listView;
    String albumName,artistName;
    ImageView albumArtImage,albumArtView,playPauseButton;
    TextView headerText;
    TextView songNameView,artistNameView;
    LayoutInflater inflater;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    /**
     * Read from the theme preference in onCreate and again by applyTheme on every resume.
     */
    int themeIndex = 0;

    SharedPreferences prefs2;

    /**
     * ListView state saved at the start of refreshSongLists and restored at its end, so rebuilding
     * the adapter keeps the scroll position.
     */
    Parcelable listState = null;

    /**
     * The timer runs the polling task off the main thread, and handler moves each tick onto the
     * main thread, because views may only be touched there.
     */
    Timer timer;
    TimerTask timerTask;
    Handler handler;

    /**
     * Minutes chosen in the sleep timer dialog. sleepChanged records whether the seek bar moved,
     * so pressing OK without touching the bar leaves a running timer alone.
     */
    int sleepMinutes = 0;
    boolean sleepChanged = false;

    /**
     * Window backgrounds indexed by themeIndex in applyWindowTheme.
     */
    int[] themeBackgrounds = {R.drawable.z_bk_1, 2131165412};

    /**
     * Set by showLoadingDialog during a rescan and closed by dismissLoading.
     */
    androidx.appcompat.app.AlertDialog loadingDialog;

    /**
     * Shows a non-cancelable spinner dialog; the user can't dismiss it, so it stays until
     * dismissLoading runs.
     */
    public void showLoadingDialog() {
        try {
            LinearLayout loader = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.layout_loading_media_files, null);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(loader);
            builder.setCancelable(false);

            loadingDialog = builder.show();
        } catch (Exception ignored) {
        }
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try {
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one; the other screen launchers here use the same
                // flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Colors the system bars, then picks the window background from themeIndex: an in-range index
     * selects an array entry, -1 selects the custom wallpaper file, and any other value falls back
     * to entry 0.
     */
    public void applyWindowTheme(Activity c) {
        try {
            Window window = c.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(c.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(c.getResources().getColor(R.color.bottomNavColorMax));

            int resId;

            // Example: with two entries, themeIndex 1 picks the second entry, while 5 reaches the
            // else branch and uses entry 0.
            if(themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
                resId = themeBackgrounds[themeIndex];
            } else if(themeIndex == -1) {
                // The custom wallpaper lives in the app's files directory; if the file is missing,
                // the window background is left as it was.
                File wallpaperFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if(wallpaperFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(wallpaperFile.getAbsolutePath());
                    BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(drawable);
                }
                // Returns early so the resource background set below doesn't replace the decoded
                // wallpaper.
                return;
            } else {
                resId = themeBackgrounds[0];
            }

            window.setBackgroundDrawableResource(resId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends one song at the end of the service queue.
     */
    public void addToQueue(String songUri) {
        try {
            service.enqueueLastSong(songUri);
        } catch (Exception ignored) {
        }
    }

    /**
     * p is the playlist's position in service.getPlaylists(), which is the item id
     * showAddToPlaylistMenu gives each playlist.
     */
    public void addSongToPlaylist(String uri,int p) {
        try {
            service.addSongToPlaylist(service.getPlaylists().get(p).getName(),uri);
        } catch (Exception ignored) {
        }
    }

    /**
     * The inflated menu supplies the create-playlist entry. Each existing playlist is added after
     * it with its list index as the item id, so a click maps back to the playlist by position.
     */
    public void showAddToPlaylistMenu(final String songUri, View anchor) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, anchor);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try {
                for(int i=0;i<service.getPlaylists().size();i++) {
                    // Group 1, id i, order i + 1: for example, playlist 0 gets id 0 and order 1.
                    popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception ignored) {
            }

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if(item.getItemId() == R.id.make_playlist) {
                            createPlaylistWithSong(songUri);
                        } else {
                            addSongToPlaylist(songUri, item.getItemId());
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Converts each path string to a Uri and deletes the files on a DeleteListTask thread. The
     * blocking dialog is handed to the task so its callback can close it. The Handler is created
     * here, on the main thread, so the callback runs there, drops the paths from the service and
     * finishes this activity.
     */
    public void deleteSongs(ArrayList<String> paths) {
        LinearLayout loader = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.layout_delete_waiting, null);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(loader);
        builder.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = builder.show();

        ArrayList<Uri> uris = new ArrayList<>();
        for(int i=0;i<paths.size();i++) {
            uris.add(Uri.parse(paths.get(i)));
        }

        Handler handler = new Handler();
        DeleteListTask loaderThread =
                new DeleteListTask(this, this, uris, null, "", handler, dialog, paths);
        loaderThread.start();
    }

    @Override
    public void onChanged(boolean add) {
        super.finish();
    }

    /**
     * Re-reads the album from the service rather than using albumSongs, then appends all its URIs
     * to the queue; an empty album only shows a toast.
     */
    public void addWholeListToQueue(View v)
    {
        try {
            if(albumSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            String[] paths = service.getSongUris(service.getSongsByAlbum(albumName,artistName));
            service.enqueueLast(paths);
        } catch (Exception ignored) {
        }
    }

    /**
     * i is a playlist position chosen in openPlaylistChooserWholeList; every album song path is
     * added in list order.
     */
    public void addListToPlaylist(int i) {
        try {
            ArrayList<String> s = new ArrayList<>();
            for(int j=0;j<albumSongs.size();j++) {
                s.add(albumSongs.get(j).getPath());
            }
            service.addSongsToPlaylist(service.getPlaylists().get(i).getName(),s);
        } catch (Exception ignored) {
        }
    }

    public void deleteSong(String songUri) {
        try {
            confirmDeleteSong(songUri);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onToggled(boolean play) {
        refreshSongLists();
        dismissLoading();
    }

    public void onActivityResult(int select, int result, Intent data) {
        super.onActivityResult(select, result, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the views and starts the poller but reads nothing from the service; the list stays
     * empty until onServiceConnected calls refreshSongLists.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_songs);

        LinearLayout background = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout actionBar = (LinearLayout) findViewById(org.videolan.R.id.bottom);

        inflater = LayoutInflater.from(this);

        // The ListView is inflated on its own and handed to a one-page ViewPagerAdapter, which
        // places it in the pager.
        listView = (ListView) inflater.inflate(R.layout.listview,null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(1, new String[]{
                getString(R.string.songs)
        },new View[]{
                listView
        });

        viewPager.setAdapter(pagerAdapter);

        try {
            prefs2 = getApplicationContext().getSharedPreferences(
                    "my_settings", Context.MODE_PRIVATE);
            themeIndex = prefs2.getInt("theme", 0);
        } catch (Exception ignored) {
        }

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        headerText = (TextView) findViewById(R.id.header_txt);
        albumArtImage = (ImageView) findViewById(R.id.album_art);
        albumArtView = (ImageView) findViewById(R.id.img1);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);

        // A long press opens the multi-select screen at the pressed song, whose path is held in
        // the row's ViewHolder dateText. Nothing opens for the placeholder row of an empty album.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if(albumSongs.size()>0) {
                        openMultiSelect(((ViewHolder) view.getTag()).dateText);
                    }
                } catch (Exception ignored) {
                }
                // Returning true consumes the long press so the row's click doesn't also fire.
                return true;
            }
        });

        timer = new Timer();
        handler = new Handler();

        // Each tick posts a Runnable to the main-thread handler. Both checks compare against
        // cached fields, so views are only touched when something changed.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try { //check if playing and show proper button
                            // The icon is swapped only when the service's play state differs from
                            // the cached one.
                            if(playing != service.isPlaying()) {
                                playing = service.isPlaying();

                                // Icon shown while playing; it is replaced by the play icon below
                                // when playback is paused.
                                int res = 2131165373;

                                if(!playing) {
                                    res = R.drawable.play_1;
                                }

                                playPauseButton.setImageResource(res);
                            }
                        } catch (Exception ignored) {
                        }

                        try { //check if song changed and update UI
                            // On a song change, refreshes the title, artist and album art, and
                            // redraws the rows so they reflect the new current song.
                            if(!currentSongUri.equals(service.getCurrentUri())) {
                                currentSongUri = service.getCurrentUri();

                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtImage.setImageBitmap(service.getAlbumArt());

                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };

        // First tick after 100 ms, then one every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    /**
     * Same playlist menu as showAddToPlaylistMenu, but it acts on every song of the album; an
     * empty album shows a toast instead.
     */
    public void openPlaylistChooserWholeList(View v) {
        try {
            if(albumSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

            try {
                for(int i=0;i<service.getPlaylists().size();i++) {
                    popupMenu.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception ignored) {
            }

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if(item.getItemId() == R.id.make_playlist) {
                            createPlaylistFromList();
                        } else {
                            addListToPlaylist(item.getItemId());
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * v is the menu button inside a list row. Its grandparent view carries the row's ViewHolder,
     * whose dateText holds the song path used by every menu action.
     */
    public void openSongMenu(View v) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_song, popupMenu.getMenu());

            popupMenu.show();

            final String songUri = ((ViewHolder) ((View) v.getParent()
                    .getParent()).getTag()).dateText;

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if(item.getItemId() == R.id.play) {
                            playSong(songUri);
                        } else if(item.getItemId() == R.id.play_next) {
                            playSongNext(songUri);
                        } else if(item.getItemId() == R.id.add_to_queue) {
                            addToQueue(songUri);
                        } else if(item.getItemId() == R.id.add_to_playlist) {
                            // Anchors the playlist submenu on the same row button.
                            showAddToPlaylistMenu(songUri,v);
                        } else if(item.getItemId() == R.id.set_ringtone) {
                            setAsRingtone(songUri);
                        } else if(item.getItemId() == R.id.share) {
                            shareSong(songUri);
                        } else if(item.getItemId() == R.id.details) {
                            showSongDetails(songUri);
                        } else if(item.getItemId() == R.id.delete) {
                            deleteSong(songUri);
                        } else if(item.getItemId() == R.id.edit_tags) {
                            editSongTags(songUri);
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    public void editSongTags(String songUri) {
        try {
            openEditTags(songUri);
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates an empty playlist with the trimmed name; a blank name only shows a toast. Both
     * buttons close the dialog.
     */
    public void createPlaylistButtonClicked(View v) {
        try {
            final LinearLayout loader = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.layout_dialog_create_playlist, null);

            EditText editText = (EditText) loader.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(loader);

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {

                            String text = editText.getText().toString().trim();

                            if(!text.isEmpty()) {
                                service.createPlaylist(text);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name),
                                        Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same dialog as createPlaylistButtonClicked, but the new playlist starts with this one song.
     */
    public void createPlaylistWithSong(final String songUri) {
        try {
            final ArrayList<String> paths = new ArrayList<>();
            paths.add(songUri);

            final LinearLayout loader = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText) loader.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(loader);

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {

                            String text = editText.getText().toString().trim();

                            if(!text.isEmpty()) {
                                service.createPlaylistWithSongs(paths, text);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name),
                                        Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * The paths are taken from the service when the dialog opens, so OK deletes the album as it
     * was then; deleteSongs later finishes the activity from its callback.
     */
    public void deleteWholeList(View v) {
        try {
            final ArrayList<String> paths = service.getSongPaths(
                    service.getSongsByAlbum(albumName,artistName));

            final androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.delete));

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {

                            dialog.cancel();
                            deleteSongs(paths);
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Confirmation step for a single song; OK hands the path to deleteSongFile.
     */
    public void confirmDeleteSong(final String s) {
        try {
            final androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.delete_song));

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {

                            dialog.cancel();
                            deleteSongFile(s);
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    public void eqButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes the song path to the tag editor as the sent_song_uri extra.
     */
    public void openEditTags(String uri) {
        try {
            Intent intent = new Intent(this, ActivityEditTags.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            intent.putExtra("sent_song_uri",uri);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void favoritesListButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares with the URI the poller last saw, which can lag the service by up to one 200 ms
     * tick.
     */
    public boolean isCurrentSong(String songUri) {
        return songUri.equals(currentSongUri);
    }

    /**
     * Passes the first visible position and its pixel offset as tmp1 and tmp2, and the pressed
     * song as tmp3, so the multi-select screen can open at the same scroll point. The album and
     * artist extras let it load the same songs.
     */
    public void openMultiSelect(String uri) {
        try {
            int index = listView.getFirstVisiblePosition();
            // getChildAt(0) is the first visible row; its top is negative when that row is partly
            // scrolled off.
            int top = listView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectAlbumSongs.class);

            try {
                intent.putExtra("tmp1",index);
                intent.putExtra("tmp2",top);
                intent.putExtra("tmp3",uri);

                intent.putExtra("intent_extra","album_songs");
                intent.putExtra("album_name",albumName);
                intent.putExtra("artist_name",artistName);
            } catch (Exception ignored) {
            }

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * If the URI is already current, playback is resumed only when paused, so the song doesn't
     * restart; otherwise the service starts it. In both cases the queue is reset to the album,
     * labelled with its name, and both queue flags are cleared.
     */
    public void playSong(String uri) {
        try {
            if(service.getCurrentUri().equals(uri)) {
                if(!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(uri);
            }

            service.resetQueues(songPaths);

            service.setQueueTitle(albumName);
            service.setQueueType(getString(R.string.album));

            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception ignored) {
        }
    }

    public void playSongNext(String songUri) {
        try {
            service.enqueueNextSong(songUri);
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes one file on a DeleteSongTask thread behind a non-cancelable dialog. The callback
     * closes the dialog and, on success, removes the path from the service.
     */
    public void deleteSongFile(String uri) {
        LinearLayout loader = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.layout_delete_waiting, null);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(loader);
        builder.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = builder.show();

        Handler handler = new Handler();
        DeleteSongTask loaderThread =
                new DeleteSongTask(this, this, Uri.parse(uri), null, "", handler, dialog, uri);
        loaderThread.start();
    }

    /**
     * Writing the default ringtone needs the write-settings grant. Without it, the user is sent to
     * the system page for this package and has to choose the action again afterwards.
     */
    public void setAsRingtone(String uri) {
        try {
            if (Settings.System.canWrite(this)) {
                RingtoneManager.setActualDefaultRingtoneUri(this,
                        RingtoneManager.TYPE_RINGTONE, Uri.parse(uri));

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required),
                        Toast.LENGTH_LONG).show();

                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    public void lyricsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands the song URI to any app that accepts audio, through a share chooser.
     */
    public void shareSong(String uri) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");

            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            startActivity(Intent.createChooser(share,
                    getResources().getString(R.string.share_song)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Overflow menu; each item calls the matching button handler with a null view, which those
     * handlers don't read.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_main_album_songs, popupMenu.getMenu());

            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if(item.getItemId() == R.id.sort) {
                            sortButtonClicked(null);
                        } else if(item.getItemId() == R.id.refresh) {
                            refreshButtonClicked(null);
                        } else if(item.getItemId() == R.id.search) {
                            searchButtonClicked(null);
                        } else if(item.getItemId() == R.id.sleep_timer) {
                            sleepTimerButtonClicked(null);
                        } else if(item.getItemId() == R.id.equalizer) {
                            eqButtonClicked(null);
                        } else if(item.getItemId() == R.id.settings) {
                            settingsButtonClicked(null);
                        }
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void showSongDetails(String songUri) {
        try {
            // Looks the song up by path; an unknown path shows nothing.
            Song song = service.getSongByPath(songUri);
            if(song != null) {
                LinearLayout scrollView = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.layout_dialog_details, null);

                TextView name = (TextView) scrollView.findViewById(R.id.name);
                TextView album = (TextView) scrollView.findViewById(R.id.album);
                TextView artist = (TextView) scrollView.findViewById(R.id.artist);
                TextView dur = (TextView) scrollView.findViewById(R.id.dur);
                TextView path = (TextView) scrollView.findViewById(R.id.file_path);
                TextView size = (TextView) scrollView.findViewById(R.id.size);

                // Formats the duration as hours, minutes and seconds: 3,725,000 ms gives 01:02:05.
                String duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(song.getDuration()),
                        TimeUnit.MILLISECONDS.toMinutes(song.getDuration()) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(song.getDuration()) % TimeUnit.MINUTES.toSeconds(1));

                name.setText(song.getTitle());
                album.setText(song.getArtist());
                artist.setText(song.getAlbum());
                dur.setText(duration);
                path.setText(song.getPath());

                Uri uri = Uri.parse(song.getPath());
                androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(this, uri);
                // The provider reports the size in bytes, and it is shown in megabytes: 5,242,880
                // bytes gives 5.0 through the this_many_megabytes format.
                size.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes),
                        (float) documentFile.length() / (1024 * 1024)));

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setView(scrollView);

                builder.show();
            }
        } catch (Exception ignored) {
        }
    }

    public void nextButtonClicked(View v)
    {
        try {
            service.skipToNext();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the sort key in the service; the list only reorders once refreshSongLists runs.
     */
    public void setSortOrder(String type) {
        try {
            service.setSortAlbumTracks(type);
        } catch (Exception ignored) {
        }
    }

    /**
     * setIntent makes getIntent return the new extras, so restoreScrollPosition sees the latest
     * launch when this activity is brought back to the front.
     */
    protected void onNewIntent(Intent intent) {

        try {
            setIntent(intent);
        } catch (Exception ignored) {
        }

        super.onNewIntent(intent);
    }

    public void onPause() {
        super.onPause();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts and binds the service on the first resume, and the list is then built in
     * onServiceConnected. On later resumes the service is already bound, so any scroll position
     * carried by a new intent is applied here.
     */
    public void onResume() {

        try {
            if(!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }

        applyTheme();

        if (serviceBound) {
            restoreScrollPosition();
        }

        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Snapshots the album's paths before the dialog opens; OK with a non-blank name creates a
     * playlist holding them.
     */
    public void createPlaylistFromList() {
        try {
            ArrayList<String> paths = new ArrayList<>();
            for(int i=0;i<albumSongs.size();i++) {
                paths.add(albumSongs.get(i).getPath());
            }

            final LinearLayout loader = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.layout_dialog_create_playlist, null);

            EditText editText = (EditText) loader.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(loader);

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {

                            String text = editText.getText().toString().trim();

                            if(!text.isEmpty()) {
                                service.createPlaylistWithSongs(paths, text);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.empty_name),
                                        Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Preselects the radio button for the current sort key, and each selection is stored at once
     * through setSortOrder. The dialog can only be left by OK, which rebuilds the list.
     */
    public void showSortDialog() {
        try {
            LinearLayout loader = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.chooser_sort_album_songs, null);

            RadioGroup radioGroup =
                    (RadioGroup) loader.findViewById(R.id.sort_album_songs_chooser);

            String sortType = service.getSortAlbumTracks();
            if(sortType.equalsIgnoreCase("name")) {
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            } else if(sortType.equalsIgnoreCase("track_number")) {
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if(checkedId == R.id.name) {
                        setSortOrder("name");
                    } else if(checkedId == R.id.track_number) {
                        setSortOrder("track_number");
                    }
                }
            });

            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(loader);

            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            dialog.cancel();
                            refreshSongLists();
                        }
                    });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the first song of the album, in the order the service returns them, and queues the
     * whole album; an empty album shows a toast instead.
     */
    public void playAll() {
        try {
            if(albumSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            Song s = service.getSongsByAlbum(albumName,artistName).get(0); //first song of the album
            service.playSong(s.getPath());

            String[] paths = service.getSongUris(service.getSongsByAlbum(albumName,artistName));

            service.resetQueues(paths);

            service.setQueueTitle(albumName);
            service.setQueueType(getString(R.string.album));

            service.setQueueModified(false);
            service.setQueueSelected(false);

            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-reads the theme preference on each resume, so a change made in the themes screen applies
     * on return.
     */
    public void applyTheme() {
        try {
            themeIndex = prefs2.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ignored) {
        }
    }

    public void themesButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void backButtonClicked(View v) {
        try {
            finish();
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing when no loading dialog was ever shown.
     */
    public void dismissLoading() {
        try {
            if (loadingDialog != null)
                loadingDialog.cancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts a rescan in the service and blocks the screen with the loading dialog;
     * dismissLoading, called from onToggled, closes it.
     */
    public void refreshButtonClicked(View v) {
        try {
            service.saveAndRescan();
            showLoadingDialog();
        } catch (Exception ignored) {
        }
    }

    public void playAllButtonClicked(View v) {
        playAll();
    }

    /**
     * Chooses the action from the cached play state, which the poller refreshes every 200 ms.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if(playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception ignored) {
        }
    }

    public void prevButtonClicked(View v)
    {
        try {
            service.restartOrPrevious();
        } catch (Exception ignored) {
        }
    }

    public void queueButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void searchButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public void settingsButtonClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }

            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts a randomly chosen album song, or resumes it if it is already current, queues the
     * album and sets repeat mode 3 on the service.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if(albumSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            Random random = new Random();
            // nextInt(size) yields 0 to size - 1, so any song of the album can be the starting
            // one.
            String i = albumSongs.get(random.nextInt(albumSongs.size())).getPath();

            if(service.getCurrentUri().equals(i)) {
                if(!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(i);
            }

            service.resetQueues(songPaths);

            service.setQueueTitle(albumName);
            service.setQueueType(getString(R.string.album));

            service.setQueueModified(false);
            service.setQueueSelected(false);

            service.setRepeatMode(3);

            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public void sleepTimerButtonClicked(View v) {
        try {
            final LinearLayout loader = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.layout_sleep_timer_dialog, null);

            final TextView text = (TextView) loader.findViewById(R.id.sleep_timer_txt);
            final SeekBar seekBar = (SeekBar) loader.findViewById(R.id.sleep_timer_seekbar);

            sleepChanged = false;

            // The remaining time arrives in milliseconds and is divided by 1000 to get seconds;
            // for example, 2,700,000 ms becomes 2700 s.
            sleepMinutes = (int) (service.getSleepTimerRemaining() / 1000);

            // Caps the value at 10,800 s (180 minutes) before ImageUtils.secondsToMinutes converts
            // it to the seek bar's unit.
            if(sleepMinutes > 180 * 60) {
                sleepMinutes = 180 * 60;
            }

            sleepMinutes = ImageUtils.secondsToMinutes(sleepMinutes);

            // Set before the listener is attached, so this initial value doesn't mark
            // sleepChanged.
            seekBar.setProgress(sleepMinutes);

            if(sleepMinutes == 0) {
                text.setText(getString(R.string.off));
            } else {
                text.setText(String.format(Locale.getDefault(),
                        getString(R.string.this_many_minutes),
                        sleepMinutes));
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { //change text
                    sleepMinutes = seekBar.getProgress();

                    if(sleepMinutes == 0) {
                        text.setText(getString(R.string.off));
                    } else {
                        text.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes),
                                sleepMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Any progress change marks the value as chosen, so OK sends it to the
                    // service.
                    sleepMinutes = seekBar.getProgress();
                    sleepChanged = true;

                    if(sleepMinutes == 0) {
                        text.setText(getString(R.string.off));
                    } else {
                        text.setText(String.format(Locale.getDefault(),
                                getString(R.string.this_many_minutes),
                                sleepMinutes));
                    }
                }
            });

            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(loader);
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if(sleepChanged) {
                                // Minutes become milliseconds in long arithmetic: 45 gives
                                // 2,700,000. A value of 0 is sent as well when the bar was moved
                                // to 0.
                                service.startSleepTimer(sleepMinutes * 60000L);
                            }
                            // The confirmation toast appears for any non-zero value, even when the
                            // timer wasn't changed.
                            if(sleepMinutes != 0) {
                                Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(),
                                        getString(R.string.music_will_stop_after_this_many_minutes),
                                        sleepMinutes), Toast.LENGTH_SHORT).show();
                            }
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * The row's ViewHolder dateText holds the song path; the same play rules apply as in playSong.
     */
    public void songClicked(View view) {
        try {
            if (service.getCurrentUri().equals(((ViewHolder) view.getTag()).dateText)) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(((ViewHolder) view.getTag()).dateText);
            }

            service.resetQueues(songPaths); //set queue to whole album

            service.setQueueTitle(albumName);
            service.setQueueType(getString(R.string.album));

            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception ignored) { }
    }

    public void sortButtonClicked(View v)
    {
        // An empty album shows a toast instead of the sort dialog.
        if(albumSongs.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        showSortDialog();
    }

    /**
     * Rebuilds all list data from the service and swaps in a fresh adapter. Each step has its own
     * try block, so one failure doesn't stop the steps after it.
     */
    public void refreshSongLists() {
        try { //save state
            listState = listView.onSaveInstanceState();
        } catch (Exception ignored) {
        }

        try { //all songs
            allSongs = new ArrayList<>();
            allSongs.addAll(service.getVisibleSongs());
            // Sorts by upper-cased title, so "abc" and "ABC" compare equal and letter case doesn't
            // split the order.
            allSongs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song t1, Song t2) {
                    return t1.getTitle().toUpperCase().compareTo(
                            t2.getTitle().toUpperCase());
                }
            });
        } catch (Exception ignored) {
        }

        try { //all songs in this album
            albumSongs = new ArrayList<>();
            albumSongs.addAll(service.getSongsByAlbum(albumName,artistName));
        } catch (Exception ignored) {
        }

        try { //array of all song uris
            // Parallel to albumSongs: songPaths[i] is the path of albumSongs.get(i).
            songPaths = new String[albumSongs.size()];
            for(int i = 0; i < albumSongs.size(); i++) {
                songPaths[i] = albumSongs.get(i).getPath();
            }
        } catch (Exception ignored) {
        }

        try { //setup list
            songAdapter = new AlbumSongsAdapter(this, albumSongs);
            emptyAdapter = new EmptySearchAdapter(this,
                    new ArrayList<>(Collections.singleton("")));
            // An empty album shows the placeholder adapter's single empty-string item instead of
            // the song list.
            listView.setAdapter(albumSongs.size() > 0 ? songAdapter : emptyAdapter);
        } catch (Exception ignored) {
        }

        try {
            headerText.setText(getString(R.string.album) + "  \u2022  "
                    + albumName);
        } catch (Exception ignored) {
        }

        try { //restore state
            listView.onRestoreInstanceState(listState);
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the tmp1 and tmp2 extras once and then removes them, so later resumes don't jump
     * back; -1 in either one means no saved position.
     */
    public void restoreScrollPosition() {
        try {
            int index = -1;
            int top = -1;

            index = getIntent().getIntExtra("tmp1",-1);
            top = getIntent().getIntExtra("tmp2",-1);

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");

            if (index != -1 && top != -1) {
                listView.setSelectionFromTop(index, top);
            }
        } catch (Exception ignored) {
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        // The album extras are read only after binding, because the service queries below need
        // them. refreshSongLists must run before restoreScrollPosition, since the list needs its
        // adapter before a position can be applied.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) binder;
                service = b.getService();
                serviceBound = true;

                service.addQueueListener(ActivityAlbumSongs.this);
                service.addUiListener(ActivityAlbumSongs.this);
            } catch (Exception ignored) {
            }

            try {
                albumName = getIntent().getStringExtra("album_name");
                artistName = getIntent().getStringExtra("artist_name");
            } catch (Exception ignored) {
            }

            try {
                // Album art is loaded using the path of the album's first song.
                albumArtView.setImageBitmap(ImageUtils.loadAlbumArt(ActivityAlbumSongs.this,
                        service.getSongsByAlbum(albumName, artistName).get(0).getPath(), albumName));
            } catch (Exception ignored) {
            }

            refreshSongLists();
            restoreScrollPosition();
        }

        // Only clears the flag; the service reference is kept.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Removes both listeners before unbinding so the service stops calling back into this
     * activity, then cancels the timer so no further ticks touch the destroyed views.
     */
    public void onDestroy() {

        try {
            if (serviceBound) {
                service.removeUiListener(ActivityAlbumSongs.this);
                service.removeQueueListener(ActivityAlbumSongs.this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignored) {
        }

        try {
            timer.cancel();
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }
}
