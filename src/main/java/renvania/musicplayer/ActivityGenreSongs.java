/*
 * Shows the songs and albums of one genre in two swipeable tabs, and lets the user play, queue,
 * share, tag, delete or add them to playlists. Almost every action goes through a bound
 * MainService. Once it connects, the genre name is read from the launching intent, and loadSongs
 * pulls the genre's songs, builds a de-duplicated album list sorted by name plus a queueUris array
 * in matching order, and installs the adapters. A Timer polls the service every 200 ms and posts
 * to a main-thread Handler, which refreshes the play/pause icon and the now-playing strip.
 * Deletions run in task objects that post result runnables back through a Handler; these close a
 * wait dialog and update the service.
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
import renvania.musicplayer.async.SetEnabledTask;
import renvania.musicplayer.async.SetValueTask;
import renvania.musicplayer.async.UriListLoader;
import renvania.musicplayer.async.UriLoaderThread;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Folder;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Implements ToggleListener and ChangeListener so the service can call back into this screen. Both
 * are registered in onServiceConnected and removed in onDestroy before unbinding.
 */
public class ActivityGenreSongs extends LocalizedActivity implements ToggleListener, ChangeListener {

    /**
     * Stays null until onServiceConnected. Nearly every call through it sits inside a try block,
     * so actions taken before the connection fail quietly instead of crashing.
     */
    MainService service;
    Intent serviceIntent;

    /**
     * Handle to the "my_settings" preferences. The "theme" key is read from it in onCreate and
     * again on every reloadTheme.
     */
    SharedPreferences prefs5;

    /**
     * Replaced by a fresh list on each loadSongs, in the order the service returns for this genre.
     * Its index order matches queueUris.
     */
    ArrayList<Song> songs;
    /**
     * One Folder per album found in songs, sorted by Folder name ignoring case; rebuilt by each
     * loadSongs.
     */
    ArrayList<Folder> albums;

    /**
     * Set by showLoadingDialog during a rescan and cancelled by dismissLoadingDialog when
     * onToggled arrives.
     */
    androidx.appcompat.app.AlertDialog loadingDialog;

    /**
     * Hold the list and grid states captured at the start of loadSongs, so the scroll positions
     * survive swapping in new adapters.
     */
    Parcelable songListScroll = null;
    Parcelable albumListScroll = null;

    ListView songListView;
    GridView albumGridView;

    SongAdapter songAdapter;
    AlbumAdapter albumAdapter;
    /**
     * Single-row placeholder adapter installed on whichever view has nothing to show.
     */
    EmptySearchAdapter emptyAdapter;

    TextView headerText;
    /**
     * Empty until the service connects and the "genre_name" extra is read. It is the key passed to
     * getSongsByFolder and the queue title.
     */
    String genreName = "";
    /**
     * Song paths in the same order as songs, handed to resetQueues whenever playback starts from
     * this list.
     */
    String[] queueUris;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    ImageView shuffleButton;

    LayoutInflater layoutInflater;

    /**
     * Index into themeBackgrounds; the value -1 selects the custom wallpaper file instead (see
     * applyWindowTheme).
     */
    int themeIndex = 0;

    /**
     * Window backgrounds indexed by themeIndex. Any index outside this array other than -1 falls
     * back to entry 0.
     */
    int[] themeBackgrounds = {
            R.drawable.z_bk_1,
            2131165412
    };


    // true while bound to the service
    boolean serviceBound = false;

    /**
     * The order of steps matters. Listeners are registered first, then the genre name is read,
     * then loadSongs runs, then scroll extras are applied, because loadSongs needs both the
     * service and genreName, and restoring needs the rows to exist.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // If the cast or listener registration throws, service may be null and
                // serviceBound stays false. Loading below still runs and then shows an empty list.
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
                service.addQueueListener(ActivityGenreSongs.this);
                service.addUiListener(ActivityGenreSongs.this);
            } catch (Exception ex) {
            }
            try {
                genreName = getIntent().getStringExtra("genre_name");
            } catch (Exception ex) {
            }

            // Loading happens only here and in later reloads, so the lists stay empty until the
            // first connection.
            loadSongs();
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; the service field keeps its last reference.
            serviceBound = false;
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls, such as restoreScrollPosition from
        // onResume, read the extras of the newest launch.
        try {
            setIntent(intent);
        } catch (Exception ex) {

        }
        super.onNewIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    // Activity lifetime
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_genre_songs);

        LinearLayout primaryContainer = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottomContainer = (LinearLayout) findViewById(org.videolan.R.id.bottom);

        headerText = (TextView) findViewById(R.id.header_txt);
        shuffleButton = (ImageView) findViewById(R.id.shuffle_button);

        layoutInflater = LayoutInflater.from(this);

        // Both views are inflated without a parent. They become the two ViewPager pages through
        // ViewPagerAdapter, not part of the activity layout.
        songListView = (ListView) layoutInflater.inflate(R.layout.listview, null);
        albumGridView = (GridView) layoutInflater.inflate(R.layout.gridview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Page 0 is the song list and page 1 the album grid. onPageSelected, menuButtonClicked and
        // loadSongs all rely on this order.
        pagerAdapter = new ViewPagerAdapter(2,
                new String[]{getString(R.string.songs), getString(R.string.albums)},
                new View[]{songListView, albumGridView});

        viewPager.setAdapter(pagerAdapter);
        // The tabs take their titles from the pager adapter's title array, in the same order as
        // the pages.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                try {
                    // Shuffle acts on the song list only, so it is hidden while the album page is
                    // shown.
                    if (i == 0) {
                        shuffleButton.setVisibility(View.VISIBLE);
                    } else {
                        shuffleButton.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                }
            }
        });

        try {
            // A limit of 2 keeps both pages attached while swiping, so each view keeps its adapter
            // and scroll state.
            viewPager.setOffscreenPageLimit(2);
        } catch (Exception ex) {
        }

        try {
            // Mode 0 is Context.MODE_PRIVATE. A failure here leaves prefs5 null and themeIndex at
            // 0.
            prefs5 = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = prefs5.getInt("theme", 0);
        } catch (Exception ex) {
        }

        // Views of the now-playing strip, which the timer task below refreshes.
        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);

        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                // When songs is empty the list shows the placeholder adapter, so there is no song
                // row to read. In song rows the tag's dateText carries the song URI.
                if (songs.size() > 0) {
                    openMultiSelectSongs(((ViewHolder) v.getTag()).dateText);
                }
                return true;
            }
        });

        albumGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                // Same guard for the grid. In album cells titleText and artistText carry the album
                // name and artist.
                if (albums.size() > 0) {
                    openAlbumSongsMultiSelect(((ViewHolder) v.getTag()).titleText, ((ViewHolder) v.getTag()).artistText);
                }
                return true;
            }
        });


        // The Timer thread must not touch views, so each tick posts a Runnable to uiHandler. The
        // handler is created here on the main thread and runs its Runnables there.
        updateTimer = new Timer();
        uiHandler = new Handler();

        updateTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // update play/pause button
                        try {
                            // The icon changes only when the state flips. isPlaying starts false,
                            // so if music is already playing the first tick swaps the play image
                            // out.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    playPauseButton.setImageResource(2131165373);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ex) {
                        }

                        // update media info container
                        try {
                            // currentSongUri starts empty, so the first tick with a current song
                            // fills the strip. Later it refreshes only when the URI changes, and
                            // notifyDataSetChanged redraws the song rows for the new current song.
                            if (!currentSongUri.equals(service.getCurrentUri())) {
                                currentSongUri = service.getCurrentUri();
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
        updateTimer.schedule(updateTask, 100, 200);
    }

    @Override
    public void onResume() {
        try {
            // Binding is started in onResume. The foreground start comes first, so the service
            // keeps running as a started service after this screen unbinds.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);  // start background service
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }

        // Runs on every resume so a theme chosen on another screen applies when returning here.
        reloadTheme();

        // When already bound, onServiceConnected will not fire again, so scroll extras from a
        // newer intent are applied here instead.
        if (serviceBound) {
            restoreScrollPosition();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // service stuff
        try {
            // unbind from the service
            if (serviceBound) {
                // Listeners are removed before unbinding so the service stops calling back into a
                // destroyed activity.
                service.removeUiListener(this);
                service.removeQueueListener(this);

                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ex) {
        }

        try {
            // Stops the 200 ms polling; without this the timer thread keeps posting after the
            // screen is gone.
            updateTimer.cancel();
        } catch (Exception ex) {
        }

        super.onDestroy();
    }


    /**
     * Non-cancelable dialog shown while the service rescans; only dismissLoadingDialog closes it.
     */
    public void showLoadingDialog() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.layout_loading_media_files, null);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setView(root);
            builder.setCancelable(false);

            loadingDialog = builder.show();
        } catch (Exception ex) {
        }
    }

    public void dismissLoadingDialog() {
        try {
            // Null when no rescan has been started from this screen.
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        } catch (Exception ex) {
        }
    }


    // service stuff
    @Override
    public void onToggled(boolean val) {
        // Service callback: rebuilds both lists from the service's current data, then closes any
        // loading dialog left by a rescan.
        loadSongs();
        dismissLoadingDialog();
    }

    @Override
    public void onChanged(boolean val) {
        // Service callback that closes this screen.
        finish();
    }



    // player stuff
    TimerTask updateTask;
    Timer updateTimer;
    Handler uiHandler;
    boolean isPlaying = false;
    /**
     * Starts empty so it never matches a real URI before the first timer tick.
     */
    String currentSongUri = "";


    // Media info container
    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;

    // Media info container
    public void playPauseButtonClicked(View v) {
        try {
            // isPlaying is the value the timer last saw, so it can lag the service by up to 200
            // ms.
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Tapping the song that is already current only resumes it when paused, instead of restarting
     * it. In every case the queue is then replaced by this genre's whole list.
     */
    public void songClicked(View v) {
        try {
            // play the clicked song in the list
            if (service.getCurrentUri().equals(((ViewHolder) v.getTag()).dateText)) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(((ViewHolder) v.getTag()).dateText);
            }

            // queue up all the songs too in the service
            service.resetQueues(queueUris);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception ex) {
        }
    }

    public void addSongToQueue(String s) {
        try {
            // Appends the song to the end of the service queue.
            service.enqueueLastSong(s);
        } catch (Exception ex) {
        }
    }

    public void playSongNext(String s) {
        try {
            // Inserts the song right after the current one in the service queue.
            service.enqueueNextSong(s);
        } catch (Exception ex) {
        }
    }

    public void shareSong(String s) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("audio/*");
            // The song path string is parsed directly as the content Uri to share.
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(s));
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_song)));
        } catch (Exception ex) {
        }
    }

    public void setRingtone(String s) {
        try {
            // Setting the ringtone needs the WRITE_SETTINGS permission. Without it, the system
            // page for this package opens and nothing is set, so the user must choose the action
            // again after granting.
            if (!Settings.System.canWrite(this)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                requestIntent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(requestIntent);
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(s));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void deleteSong(String s) {
        try {
            confirmDeleteSong(s);
        } catch (Exception ex) {
        }
    }

    public void editSongTags(String s) {
        try {
            openEditTags(s);
        } catch (Exception ex) {
        }
    }

    public void openPlayer() {
        try {
            Intent i2 = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player activity forward instead of stacking
                // a new one.
                i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i2);
        } catch (Exception ex) {
        }
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    public void playAllSongs() {
        try {
            // Display error if the list is empty
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            String queueTitle = genreName;

            // queue up all the songs too in the service
            service.playSong(service.getSongsByFolder(genreName).get(0).getPath());
            service.resetQueues(service.getSongUris(service.getSongsByFolder(genreName)));
            service.setQueueTitle(queueTitle);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    public void shuffleButtonClicked(View v) {
        try {
            // Display error if the list is empty
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            Random rand = new Random();
            // nextInt(size) returns 0 to size-1; for example, 5 songs give an index from 0 to 4.
            String uri = songs.get(rand.nextInt(songs.size())).getPath();

            // Play the song
            if (service.getCurrentUri().equals(uri)) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(uri);
            }

            // queue up all the songs too in the service
            service.resetQueues(queueUris);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);

            // set repeat mode
            service.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }


    // Activity Stuff
    public void backButtonClicked(View v) {
        finish();
    }

    public void shareSongs(ArrayList<String> list) {
        try {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for(int i = 0; i < list.size(); i++) {
                // Each path becomes a Uri for the EXTRA_STREAM list that ACTION_SEND_MULTIPLE
                // expects.
                uris.add(Uri.parse(list.get(i)));
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        } catch (Exception ex) {
        }
    }

    public void confirmDeleteSong(final String uri) {
        try {
            // Get user confirmation first
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityGenreSongs.this);
            builder.setMessage(getResources().getString(R.string.delete_song));

            // The confirmation closes first, and deleteSongFile then opens its own wait dialog.
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    deleteSongFile(uri);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a non-cancelable wait dialog until DeleteSongResult cancels it. The Handler is created
     * here on the main thread, so the result runs there.
     */
    public void deleteSongFile(String uri) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityGenreSongs.this);
        builder.setView(layout);
        builder.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = builder.show();

        Handler myHandler = new Handler();
        // The path goes in both as a Uri, for deleting, and as the raw string, for removing the
        // song from the service library.
        DeleteSongTask myTask = new DeleteSongTask(this, this, Uri.parse(uri), null, "", myHandler, dialog, uri);
        myTask.start();
    }


    public void favoritesListButtonClicked(View v) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityFavoriteSongs.class));
        } catch (Exception ex) {
        }
    }


    /**
     * Exact string match against the URI seen by the last timer tick; false before that tick.
     */
    public boolean isCurrentSong(String id) {
        return id.equals(currentSongUri);
    }

    public void changeCover(String albumName, String albumArtist) {
        try {
            ArrayList<String> albumSongs = new ArrayList<String>();
            // Collects the album's song paths by name and artist into a new list.
            albumSongs.addAll(service.getSongPaths(service.getSongsByAlbum(albumName, albumArtist)));

            if (albumSongs.size() > 0) {
                // open the activity
                service.setQueueSongs(albumSongs);
                Intent intent = new Intent(ActivityGenreSongs.this, ActivityEditTags3.class);
                intent.putExtra("edit_type", "change_cover");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void deleteSongs(ArrayList<String> list) {
        try {
            // Opens a confirmation; deletion starts only after OK.
            confirmDeleteList(list);
        } catch (Exception ex) {
        }
    }

    public void confirmDeleteList(final ArrayList<String> list) {
        try {
            // Get user confirmation first
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityGenreSongs.this);
            builder.setMessage(getResources().getString(R.string.delete));

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Deletes the given paths in the background once the user confirms.
                    deleteSongFiles(list);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Paths are turned into Uris for deleting. The original strings are kept so the same entries
     * can be removed from the service library afterwards.
     */
    public void deleteSongFiles(ArrayList<String> list) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityGenreSongs.this);
        builder.setView(layout);
        builder.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = builder.show();

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < list.size(); i++) {
            uris.add(Uri.parse(list.get(i)));
        }

        Handler myHandler = new Handler();
        DeleteListTask myTask = new DeleteListTask(this, this, uris, null, "", myHandler, dialog, list);
        myTask.start();
    }

    public void deleteWholeList(View v) {
        try {
            // The list is captured when the dialog opens, not when OK is pressed.
            final ArrayList<String> list = service.getSongPaths(service.getSongsByFolder(genreName));

            // Get user confirmation first
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityGenreSongs.this);
            builder.setMessage(getResources().getString(R.string.delete));

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    deleteAllSongFiles(list);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Uses DeleteAllTask, whose result also closes this screen once the whole genre has been
     * deleted.
     */
    public void deleteAllSongFiles(ArrayList<String> list) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityGenreSongs.this);
        builder.setView(layout);
        builder.setCancelable(false);

        androidx.appcompat.app.AlertDialog dialog = builder.show();

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < list.size(); i++) {
            uris.add(Uri.parse(list.get(i)));
        }

        Handler myHandler = new Handler();
        DeleteAllTask myTask = new DeleteAllTask(this, this, uris, null, "", myHandler, dialog, list);
        myTask.start();
    }

    public void renameAlbum(String albumName, String albumArtist) {
        try {
            ArrayList<String> paths = new ArrayList<String>();
            paths.addAll(service.getSongPaths(service.getSongsByAlbum(albumName, albumArtist)));

            if (paths.size() > 0) {
                // open the activity
                service.setQueueSongs(paths);
                Intent intent = new Intent(ActivityGenreSongs.this, ActivityEditTags2.class);
                intent.putExtra("edit_type", "rename_album");
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } catch (Exception e) {
                }
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
        }
    }

    public void openEditTags(String uri) {
        try {
            // Open the Edit Tags activity
            Intent intent = new Intent(ActivityGenreSongs.this, ActivityEditTags.class);
            // The editor receives the single song URI as the "sent_song_uri" extra.
            intent.putExtra("sent_song_uri", uri);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void eqButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityEqualizer.class));
        } catch (Exception ex) {
        }
    }

    public void queueButtonClicked(View v) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityPlayingQueue.class));
        } catch (Exception ex) {
        }
    }

    public void lyricsButtonClicked(View v) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityLyrics.class));
        } catch (Exception ex) {
        }
    }

    public void refreshButtonClicked(View v) {
        try {
            // The rescan runs in the service. The dialog shown next stays until the service calls
            // onToggled.
            service.saveAndRescan();
            showLoadingDialog();
        } catch (Exception ex) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            service.skipToNext();
        } catch (Exception ex) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            // Delegates to the service, which picks between restarting the song and going back.
            service.restartOrPrevious();
        } catch (Exception ex) {
        }
    }

    public void openMultiSelectSongs(String uri) {
        try {
            // The first visible row index and its top pixel offset go to the multi-select screen
            // as tmp1 and tmp2, so it can open at the same scroll. With no visible rows
            // getChildAt(0) is null, the exception is swallowed and nothing opens.
            int pos = songListView.getFirstVisiblePosition();
            int top = songListView.getChildAt(0).getTop();

            Intent i2 = new Intent(getApplicationContext(), ActivityMultiSelectGenreSongs.class);
            try {
                i2.putExtra("tmp1", pos);
                i2.putExtra("tmp2", top);
                i2.putExtra("tmp3", uri);
                // intent_extra names the source screen, and genre_name lets the target load the
                // same genre.
                i2.putExtra("intent_extra", "genre_songs");
                i2.putExtra("genre_name", genreName);
            } catch (Exception ex) {
            }
            try {
                i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i2);
        } catch (Exception ex) {
        }
    }

    public void openAlbumSongsMultiSelect(String albumName, String albumArtist) {
        try {
            // Grid version of the scroll hand-off. tmp3 and tmp4 carry the pressed album's name
            // and artist.
            int pos = albumGridView.getFirstVisiblePosition();
            int top = albumGridView.getChildAt(0).getTop();

            Intent i2 = new Intent(getApplicationContext(), ActivityMultiSelectGenreAlbums.class);
            try {
                i2.putExtra("tmp1", pos);
                i2.putExtra("tmp2", top);
                i2.putExtra("tmp3", albumName);
                i2.putExtra("tmp4", albumArtist);
                i2.putExtra("intent_extra", "genre_albums");
                i2.putExtra("genre_name", genreName);
            } catch (Exception ex) {
            }
            try {
                i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i2);
        } catch (Exception ex) {
        }
    }

    public void albumClicked(View v) {
        try {
            // Open the album songs list
            String albumName = ((ViewHolder) v.getTag()).titleText;
            String albumArtist = ((ViewHolder) v.getTag()).artistText;
            Intent i2 = new Intent(getApplicationContext(), ActivityAlbumSongs.class);
            i2.putExtra("album_name", albumName);
            i2.putExtra("artist_name", albumArtist);
            try {
                i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i2);
        } catch (Exception ex) {
        }
    }

    /**
     * Same logic as songClicked, for a URI that comes from the row menu instead of a tap.
     */
    public void playSong(String uri) {
        try {
            // play the clicked song in the list
            if (service.getCurrentUri().equals(uri)) {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            } else {
                service.playSong(uri);
            }

            // queue up all the songs too in the service
            service.resetQueues(queueUris);
            service.setQueueTitle(genreName);
            service.setQueueType(getString(R.string.genre));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception ex) {
        }
    }

    public void showSongDetails(String uri) {
        try {
            // Returns null for an unknown path, in which case no dialog is shown.
            Song song = service.getSongByPath(uri);
            if (song != null) {
                LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_details, null);

                TextView nameView = (TextView) root.findViewById(R.id.name);
                TextView albumView = (TextView) root.findViewById(R.id.album);
                TextView artistView = (TextView) root.findViewById(R.id.artist);
                TextView durView = (TextView) root.findViewById(R.id.dur);
                TextView pathView = (TextView) root.findViewById(R.id.file_path);
                TextView sizeView = (TextView) root.findViewById(R.id.size);

                // Duration
                long millis = song.getDuration();
                // Example: 3,725,000 ms gives 1 hour, 62 minutes mod 60 = 2, and 3,725 seconds mod
                // 60 = 5, so "01:02:05".
                String dur = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));


                // Set the fields
                nameView.setText(song.getTitle());
                albumView.setText(song.getArtist());
                artistView.setText(song.getAlbum());
                durView.setText(dur);
                pathView.setText(song.getPath());

                // The cast applies to the byte length before the division, so it is float
                // division. For example, 5,242,880 bytes / 1,048,576 = 5.0.
                float sizeInMegabytes = (float) androidx.documentfile.provider.DocumentFile.fromSingleUri(this, Uri.parse(song.getPath())).length() / (1024 * 1024);
                sizeView.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), sizeInMegabytes));

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityGenreSongs.this);
                builder.setView(root);
                builder.show();
            }
        } catch (Exception ex) {
        }
    }



    public void playAllButtonClicked(View v) {
        playAllSongs();
    }

    public void openSongMenu(final View v) {
        try {

            // Inflate the Popup Menu layout
            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_song, popup.getMenu());

            // Show the popup menu
            popup.show();

            // The menu button sits two levels below the row view that carries the ViewHolder tag,
            // so changing the row layout's nesting breaks this lookup.
            View vi = (View) v.getParent().getParent();
            final String songUri = ((ViewHolder) vi.getTag()).dateText;

            // Menu handling

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    try {

                        if (item.getItemId() == R.id.play) {

                            playSong(songUri);

                        } else if (item.getItemId() == R.id.play_next) {

                            playSongNext(songUri);

                        } else if (item.getItemId() == R.id.add_to_queue) {

                            addSongToQueue(songUri);

                        } else if (item.getItemId() == R.id.add_to_playlist) {

                            showSongPlaylistMenu(songUri, v);

                        } else if (item.getItemId() == R.id.set_ringtone) {

                            setRingtone(songUri);

                        } else if (item.getItemId() == R.id.share) {

                            shareSong(songUri);

                        } else if (item.getItemId() == R.id.details) {

                            showSongDetails(songUri);

                        } else if (item.getItemId() == R.id.delete) {

                            deleteSong(songUri);

                        } else if (item.getItemId() == R.id.edit_tags) {

                            editSongTags(songUri);

                        }

                    } catch (Exception ex) {
                    }

                    return false;
                }
            });

        } catch (Exception ex) {
        }
    }


    public void openAlbumMenu(final View v) {
        try {
            // Inflate the Popup Menu layout
            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_album, popup.getMenu());

            // Show the popup menu
            popup.show();


            // In album cells the button sits three levels deep; this depth must match the grid
            // item layout.
            View vi = (View) v.getParent().getParent().getParent();
            final String albumName = ((ViewHolder) vi.getTag()).titleText;
            final String albumArtist = ((ViewHolder) vi.getTag()).artistText;

            // Menu handling

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(final MenuItem item) {

                    try {

                        if (item.getItemId() == R.id.play) {

                            // Same pattern as playAllSongs: the first track of the service's album
                            // list plays, and the whole album becomes the queue under the album
                            // title.
                            service.playSong(service.getSongsByAlbum(albumName, albumArtist).get(0).getPath());
                            service.resetQueues(service.getSongUris(service.getSongsByAlbum(albumName, albumArtist)));
                            service.setQueueTitle(albumName);
                            service.setQueueType(getString(R.string.album));
                            service.setQueueModified(false);
                            service.setQueueSelected(false);

                            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_album), Toast.LENGTH_SHORT).show();

                        } else if (item.getItemId() == R.id.play_next) {

                            // The album's songs go right after the current song; add_to_queue
                            // below appends them at the end instead.
                            service.enqueueNext(service.getSongUris(service.getSongsByAlbum(albumName, albumArtist)));

                        } else if (item.getItemId() == R.id.add_to_queue) {

                            service.enqueueLast(service.getSongUris(service.getSongsByAlbum(albumName, albumArtist)));

                        } else if (item.getItemId() == R.id.add_to_playlist) {

                            showListPlaylistMenu(service.getSongPaths(service.getSongsByAlbum(albumName, albumArtist)), v);

                        } else if (item.getItemId() == R.id.rename) {

                            renameAlbum(albumName, albumArtist);

                        } else if (item.getItemId() == R.id.change_cover) {

                            changeCover(albumName, albumArtist);

                        } else if (item.getItemId() == R.id.share) {

                            shareSongs(service.getSongPaths(service.getSongsByAlbum(albumName, albumArtist)));

                        } else if (item.getItemId() == R.id.delete) {

                            deleteSongs(service.getSongPaths(service.getSongsByAlbum(albumName, albumArtist)));

                        }

                    } catch (Exception ex) {
                    }

                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    public void menuButtonClicked(final View v) {
        try {

            // Inflate the Popup Menu layout
            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_main_genre_songs, popup.getMenu());

            // show or hide stuff
            if(viewPager.getCurrentItem() == 1) {
                popup.getMenu().removeItem(R.id.sort);
            }


            // Show the popup menu
            popup.show();

            // Menu handling

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(final MenuItem item) {

                    try {

                        if (item.getItemId() == R.id.sort) {

                            // Null is passed because these handlers do not use their View
                            // argument.
                            sortButtonClicked(null);

                        } else if (item.getItemId() == R.id.refresh) {

                            refreshButtonClicked(null);

                        } else if (item.getItemId() == R.id.search) {

                            searchButtonClicked(null);

                        } else if (item.getItemId() == R.id.sleep_timer) {

                            sleepTimerButtonClicked(null);

                        } else if (item.getItemId() == R.id.equalizer) {

                            eqButtonClicked(null);

                        } else if(item.getItemId() == R.id.settings) {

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

    public void reloadTheme() {
        try {
            // Reload the theme
            themeIndex = prefs5.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ex) {
        }
    }


    // Sort stuff
    public void sortButtonClicked(View view) {
        // An empty genre only gets a toast; the sort dialog never opens.
        if (songs.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
            return;
        }
        showSortDialog();
    }

    public void setSortOrder(String sortOrder) {
        try {
            // The order is stored in the service. It shows on screen only after the next
            // loadSongs, which the sort dialog's OK triggers.
            service.setSortGenreSongs(sortOrder);
        } catch (Exception ex) {
        }
    }

    public void showSortDialog() {
        try {

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.chooser_sort_genre_songs, null);

            RadioGroup radioGroup = (RadioGroup) root.findViewById(R.id.sort_genre_songs_chooser);

            // Preselects the stored order. Children 0, 2, 4 and 6 must be the RadioButtons, and an
            // unknown value leaves none checked.
            String currentSortOrder = service.getSortGenreSongs();

            if (currentSortOrder.equalsIgnoreCase("name")) {
                ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            } else if (currentSortOrder.equalsIgnoreCase("date")) {
                ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
            } else if (currentSortOrder.equalsIgnoreCase("album")) {
                ((RadioButton) radioGroup.getChildAt(4)).setChecked(true);
            } else if (currentSortOrder.equalsIgnoreCase("artist")) {
                ((RadioButton) radioGroup.getChildAt(6)).setChecked(true);
            }

            // Each selection is saved at once; the OK button only reloads the list.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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


            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setView(root);
            // Not cancelable, so leaving the dialog always goes through OK and a reload.
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    loadSongs();
                }
            });

            builder.show();

        } catch (Exception ex) {
        }
    }


    public void sleepTimerButtonClicked(View view) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.layout_sleep_timer_dialog, null);

            final TextView text = (TextView) root.findViewById(R.id.sleep_timer_txt);
            final SeekBar seekBar = (SeekBar) root.findViewById(R.id.sleep_timer_seekbar);

            // Reset so that pressing OK without touching the seekbar does not restart the timer.
            sleepTimerChanged = false;
            // Worked example: 5,400,000 ms remaining gives 5,400 s, under the cap. 20,000,000 ms
            // gives 20,000 s, capped to 10,800 s, and ImageUtils.secondsToMinutes then converts it
            // for the seekbar.
            sleepTimerMinutes = (int) (service.getSleepTimerRemaining() / 1000); // first set seconds
            if(sleepTimerMinutes > (60 * 60 * 3)) {
                sleepTimerMinutes = (60 * 60 * 3); // show 3 hours at most on the seekbar
            }
            sleepTimerMinutes = ImageUtils.secondsToMinutes(sleepTimerMinutes); // now convert to minutes

            // The initial progress is set before the listener is attached, so it does not mark the
            // timer as changed.
            seekBar.setProgress(sleepTimerMinutes);
            if (sleepTimerMinutes == 0) {
                text.setText(getString(R.string.off));
            } else {
                text.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    sleepTimerMinutes = seekBar.getProgress();
                    sleepTimerChanged = true;
                    if (sleepTimerMinutes == 0) {
                        text.setText(getString(R.string.off));
                    } else {
                        text.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sleepTimerMinutes = seekBar.getProgress();
                    if (sleepTimerMinutes == 0) {
                        text.setText(getString(R.string.off));
                    } else {
                        text.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }
            });

            // Setup the dialog
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setView(root);
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (sleepTimerChanged) {
                        // Minutes become milliseconds: 30 gives 1,800,000. If the seekbar was
                        // moved to 0, 0 is passed.
                        service.startSleepTimer(1000 * 60 * sleepTimerMinutes);
                    }
                    // The toast shows for any nonzero value, even when the timer was left
                    // unchanged.
                    if (sleepTimerMinutes != 0) {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepTimerMinutes), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ex) {
        }
    }

    public void themesButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityThemes.class));
        } catch (Exception ex) {
        }
    }

    public void settingsButtonClicked(View view) {
        try {
            Intent i2 = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i2);
        } catch (Exception ex) {
        }
    }

    public void searchButtonClicked(View view) {
        try {
            Intent i2 = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                i2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(i2);
        } catch (Exception ex) {
        }
    }

    /**
     * State shared by the sleep timer dialog's listeners and its OK handler; reset each time the
     * dialog opens.
     */
    int sleepTimerMinutes = 0;
    boolean sleepTimerChanged = false;


    // playlist stuff
    public void addSongToPlaylistAt(String song, int position) {
        try {
            // position is the menu item id, which the popup builders set to the playlist's index
            // in getPlaylists().
            service.addSongToPlaylist(service.getPlaylists().get(position).getName(), song);
        } catch (Exception ex) {
        }
    }

    public void addListToPlaylistAt(ArrayList<String> list, int position) {
        try {
            service.addSongsToPlaylist(service.getPlaylists().get(position).getName(), list);
        } catch (Exception ex) {
        }
    }

    public void addAllSongsToPlaylistAt(int position) {
        try {
            ArrayList<String> list = new ArrayList<String>();
            // Adds every song currently listed for this genre, in display order.
            for(int i = 0; i < songs.size(); i++) {
                list.add(songs.get(i).getPath());
            }
            service.addSongsToPlaylist(service.getPlaylists().get(position).getName(), list);
        } catch (Exception ex) {
        }
    }

    public void openPlaylistChooserWholeList(final View v) {
        try {
            if(songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            // Inflate the Popup Menu layout
            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            // Populate list
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    // Each playlist item gets id i, its index in getPlaylists(); the click handler
                    // maps ids back through this index.
                    popup.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception ex) {
            }

            // Show the popup menu
            popup.show();


            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Any id other than make_playlist is taken as a playlist index.
                        if (item.getItemId() == R.id.make_playlist) createPlaylistFromAll();
                        else addAllSongsToPlaylistAt(item.getItemId());
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch(Exception ex) {}
    }

    public void createPlaylistButtonClicked(View view) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText) root.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setView(root);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The name is trimmed, so a blank or spaces-only name creates nothing and
                    // shows a toast.
                    String name = editText.getText().toString().trim();
                    if(!name.isEmpty()) {
                        service.createPlaylist(name);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        } catch(Exception ex) {}
    }

    public void createPlaylistWithSong(final String song) {
        try {
            final ArrayList<String> list = new ArrayList<String>();
            // Wraps the single song so it can use the same list-based creation call.
            list.add(song);

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText) root.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setView(root);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String name = editText.getText().toString().trim();
                    if(!name.isEmpty()) {
                        service.createPlaylistWithSongs(list, name);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        } catch(Exception ex) {}
    }

    public void createPlaylistWithList(final ArrayList<String> list) {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText) root.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setView(root);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String name = editText.getText().toString().trim();
                    if(!name.isEmpty()) {
                        service.createPlaylistWithSongs(list, name);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        } catch(Exception ex) {}
    }

    public void createPlaylistFromAll() {
        try {
            ArrayList<String> list = new ArrayList<String>();
            // The path list is built before the dialog opens, from the songs shown at that moment.
            for(int i = 0; i < songs.size(); i++) {
                list.add(songs.get(i).getPath());
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout root = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);

            final EditText editText = (EditText) root.findViewById(R.id.edit_text);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

            builder.setView(root);

            final ArrayList<String> finalList = list;
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String name = editText.getText().toString().trim();
                    if(!name.isEmpty()) {
                        service.createPlaylistWithSongs(finalList, name);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        } catch(Exception ex) {}
    }

    public void showSongPlaylistMenu(final String songUri, final View v) {
        try {
            // Inflate the Popup Menu layout
            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            // Populate list
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception ex) {
            }

            // Show the popup menu
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) createPlaylistWithSong(songUri);
                        else addSongToPlaylistAt(songUri, item.getItemId());
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    public void showListPlaylistMenu(final ArrayList<String> list, final View v) {
        try {
            // Inflate the Popup Menu layout
            PopupMenu popup = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());

            // Populate list
            try {
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                }
            } catch (Exception ex) {
            }

            // Show the popup menu
            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.make_playlist) createPlaylistWithList(list);
                        else addListToPlaylistAt(list, item.getItemId());
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    public void loadSongs() {
        // fetch the scroll position
        try {
            // Saved before the adapters are replaced, because setAdapter resets the scroll
            // position.
            songListScroll = songListView.onSaveInstanceState();
            albumListScroll = albumGridView.onSaveInstanceState();
        } catch (Exception ex) {
        }

        // get the actual list of songs
        try {
            // A new list is assigned before addAll, so if the service call fails songs is empty
            // rather than stale.
            songs = new ArrayList<Song>();
            songs.addAll(service.getSongsByFolder(genreName));
        } catch (Exception ex) {
        }

        // get the actual list of albums
        try {
            albums = new ArrayList<Folder>();
            // one entry per album
            for(int i = 0; i < songs.size(); i++) {
                if(!hasAlbum(songs.get(i).getArtist(), songs.get(i).getAlbum())) {
                    Folder folder = new Folder(songs.get(i).getArtist(), songs.get(i).getAlbum(), songs.get(i).getPath());
                    albums.add(folder);
                }
            }
            // Comparator to sort the albums list by album name
            Comparator<Folder> folderCompare = new Comparator<Folder>() {
                public int compare(Folder f1, Folder f2) {
                    String f1Name = f1.getName().toUpperCase();
                    String f2Name = f2.getName().toUpperCase();

                    //ascending order
                    return f1Name.compareTo(f2Name);
                }
            };
            Collections.sort(albums, folderCompare);
        } catch(Exception ex) {
        }

        // get the queue songs array
        try {
            // Same length and order as songs; for example, 3 songs give indexes 0 to 2 holding
            // their paths.
            queueUris = new String[songs.size()];
            for(int i = 0; i < songs.size(); i++) {
                queueUris[i] = songs.get(i).getPath();
            }
        } catch (Exception ex) {
        }

        // set the adapters
        try {
            songAdapter = new SongAdapter(this, songs);
            albumAdapter = new AlbumAdapter(this, albums);
            // One empty-string item gives the placeholder a single row to show.
            emptyAdapter = new EmptySearchAdapter(this, new ArrayList<String>(Collections.singleton("")));
            songListView.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
            albumGridView.setAdapter(albums.size() > 0 ? albumAdapter : emptyAdapter);
            // Two columns for album cells; one column so the placeholder spans the full width.
            albumGridView.setNumColumns(albums.size() > 0 ? 2 : 1);
        } catch (Exception ex) {
        }

        // load the header text
        try {
            headerText.setText(getString(R.string.genre) + "  •  " + genreName);
        } catch (Exception ex) {
        }

        // set shuffle button visibility
        try {
            if(viewPager.getCurrentItem() == 0) shuffleButton.setVisibility(View.VISIBLE);
            else shuffleButton.setVisibility(View.GONE);
        } catch (Exception ex) {
        }

        // restore the exact scroll position
        try {
            // Reapplies the states saved at the top so a reload keeps both scroll positions.
            songListView.onRestoreInstanceState(songListScroll);
            albumGridView.onRestoreInstanceState(albumListScroll);
        } catch (Exception ex) {
        }
    }

    public void restoreScrollPosition() {
        try {
            // -1 is the default when an extra is absent.
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            String tmp3 = getIntent().getStringExtra("intent_extra");
            // The extras are removed so later resumes do not jump back to the same position.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");

            // A row offset of exactly -1 reads as missing, so that position is not restored.
            if(tmp1 != -1 && tmp2 != -1) {
                // The grid restores only the item position; the list also restores the pixel
                // offset held in tmp2.
                if (tmp3.equalsIgnoreCase("multiselect_genre_albums")) {
                    albumGridView.setSelection(tmp1);
                } else {
                    songListView.setSelectionFromTop(tmp1, tmp2);
                }
            }
        } catch (Exception ex) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            // This flag must be set for the status and navigation bar colours below to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
                window.setBackgroundDrawableResource(themeBackgrounds[themeIndex]);
            } else if (themeIndex == -1) {
                // The custom wallpaper is read from the app's files directory. If the file is
                // missing, the current background stays.
                File wallpaper_org = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (wallpaper_org.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(wallpaper_org.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception ex) {
        }
    }



    // helper methods
    public boolean hasAlbum(String name, String author) {
        // Compares only the first argument with each Folder's getName, ignoring case. The scan is
        // linear, so building the album list takes time quadratic in the song count.
        try {
            for(int i = 0; i < albums.size(); i++) {
                if(albums.get(i).getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }


    /**
     * Deletes one song. The activity passes a Handler made on the main thread, and run posts the
     * outcome through it.
     */
    public class DeleteSongTask extends UriLoaderThread {

        final ActivityGenreSongs activity;
        final Handler handler;
        final String path;
        final androidx.appcompat.app.AlertDialog dialog;

        public DeleteSongTask(ActivityGenreSongs activity, Context context, Uri uri, String name, String appendage, Handler handler, androidx.appcompat.app.AlertDialog dialog, String path) {
            super(context, uri, name, appendage);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.path = path;
        }

        @Override
        public void run() {
            boolean success = false;
            try {
                // The deletion goes through DocumentFile on the song's Uri. An exception counts as
                // failure.
                success = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri).delete();
            } catch(Exception ex) {}
            // Posting hands the result to the Handler's thread, where DeleteSongResult touches the
            // dialog and shows the toast.
            handler.post(new DeleteSongResult(this, success));
        }

    }

    public class DeleteSongResult extends SetEnabledTask {

        final DeleteSongTask task;

        public DeleteSongResult(DeleteSongTask task, boolean state) {
            super(state);
            this.task = task;
        }

        @Override
        public void run() {
            // The wait dialog closes before the outcome toast.
            task.dialog.cancel();
            // value holds the success flag passed in by DeleteSongTask.
            if(!value) {
                Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.delete_failed_permission_denied), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                // The song is removed from the service library only when the file deletion
                // succeeded.
                task.activity.service.removeSong(task.path);
            }
        }

    }

    /**
     * Deletes several songs one by one. It keeps going after failures and reports both counts
     * through the Handler.
     */
    public class DeleteListTask extends UriListLoader {

        final ActivityGenreSongs activity;
        final Handler handler;
        final androidx.appcompat.app.AlertDialog dialog;
        final ArrayList paths;

        public DeleteListTask(ActivityGenreSongs activity, Context context, ArrayList list, ArrayList list1, String appendage, Handler handler, androidx.appcompat.app.AlertDialog dialog, ArrayList paths) {
            super(context, list, list1, appendage);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public void run() {
            int deleteCount = 0;
            int errorCount = 0;

            for(int i = 0; i < uris.size(); i++) {
                try {
                    // A false return and an exception both count as one error, so deleteCount +
                    // errorCount equals uris.size().
                    if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete()) {
                        deleteCount++;
                    } else {
                        errorCount++;
                    }
                } catch(Exception ex) {
                    errorCount++;
                }
            }

            // Passes both counts, success first, to the result that runs on the Handler's thread.
            handler.post(new DeleteListResult(this, deleteCount, errorCount));
        }

    }

    public class DeleteListResult extends SetValueTask {

        final DeleteListTask task;

        public DeleteListResult(DeleteListTask task, int value1, int value2) {
            super(value1, value2);
            this.task = task;
        }

        @Override
        public void run() {
            task.dialog.cancel();
            // value comes from the two counts given to SetValueTask. When it is nonzero, the
            // failure message is formatted with it; otherwise success is reported.
            if(value != 0) {
                Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }
            // All requested paths are removed from the service library, whether or not their files
            // were deleted.
            task.activity.service.removeSongs(task.paths);
        }

    }
}
