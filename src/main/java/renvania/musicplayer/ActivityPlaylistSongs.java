/*
 * Shows the songs of one named playlist and lets the user play, reorder, remove, share, delete and
 * edit them, while a mini player stays in step with the bound MainService. onResume starts and
 * binds the service, and onServiceConnected reads the playlist name from the intent and builds the
 * list through refreshSongList, which onToggled runs again later. Nearly every action goes through
 * the service field, which stays null until binding completes, so each call sits in a try block
 * that drops it silently if it fails. A Timer polls the service every 200 ms and posts view
 * updates through a Handler. File deletion runs on a background thread that posts its result back
 * the same way.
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
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortController;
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
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;

/**
 * Receives both ToggleListener and ChangeListener callbacks from the service. They are registered
 * in onServiceConnected and removed in onDestroy.
 */
public class ActivityPlaylistSongs extends LocalizedActivity implements ToggleListener, ChangeListener
{
    /**
     * Set from the binder in onServiceConnected and null until then. Callers reach it inside try
     * blocks, so a call made before binding is dropped.
     */
    MainService service;
    /**
     * Stops onResume from binding twice and onDestroy from unbinding a connection that was never
     * made.
     */
    boolean serviceBound = false;
    Intent serviceIntent;

    /**
     * Copy of the playlist's songs taken by refreshSongList. removeListener indexes into it by row
     * position, so it must keep the adapter's order.
     */
    ArrayList<Song> songs;
    ModifyPlaylistSongAdapter songAdapter;
    /**
     * Used when the playlist is empty, so the list shows a single blank row instead of nothing.
     */
    EmptySearchAdapter emptyAdapter;
    DragSortListView songList;
    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;

    /**
     * Last playing state seen by the polling task. playPauseButtonClicked chooses pause or resume
     * from this cached value rather than asking the service.
     */
    boolean isPlaying = false;
    /**
     * Last current song uri seen by the polling task. The first poll that returns a different uri
     * fills the mini player.
     */
    String currentSongUri = "";
    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    Timer timer;
    LayoutInflater inflater;
    Handler handler;
    TimerTask timerTask;
    AlertDialog loadingDialog;
    String playlistName = "";
    TextView headerView;
    /**
     * Song paths in playlist order, rebuilt together with songs. They are handed to resetQueues so
     * the play queue follows this list.
     */
    String[] songPaths;
    /**
     * Scroll state saved just before the adapter is replaced and restored right after, so a
     * refresh does not jump back to the top.
     */
    Parcelable listState = null;
    Playlist playlist;

    /**
     * Holds seconds for a moment while the sleep dialog is set up, then minutes; the OK button
     * converts it to milliseconds.
     */
    int sleepMinutes = 0;
    /**
     * Set only when the seek bar moves after its listener is attached, so pressing OK without
     * touching the bar leaves the service's timer alone.
     */
    boolean sleepTimerChanged = false;

    SharedPreferences prefs;
    /**
     * Index into themeBackgrounds, or -1 for the custom wallpaper. It is reread from prefs on each
     * onResume.
     */
    int themeIndex = 0;

    /**
     * Window backgrounds by theme index. Any index outside the array other than -1 falls back to
     * the first entry.
     */
    int[] themeBackgrounds = {
            R.drawable.z_bk_1,
            2131165412
    };

    /**
     * Colours the status and navigation bars and sets the window background from themeIndex. With
     * two entries, index 1 picks the second background and index 7 falls back to the first, while
     * index -1 loads the saved wallpaper file. Any exception leaves the window as it was.
     */
    public void applyWindowTheme(Activity activity) {
        try
        {
            Window window = activity.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int resId = themeBackgrounds[0];
            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length)
            {
                resId = themeBackgrounds[themeIndex];
            }
            else if(themeIndex == -1)
            {
                // Theme -1 is a user-chosen wallpaper stored in the app's files
                File file = new File(getFilesDir().getPath()+"/app/"+"custom_wallpaper_org.png");
                if (file.exists())
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }

                // Returning here skips the resource background below, so when the file is missing
                // the window keeps its previous background.
                return;
            }

            window.setBackgroundDrawableResource(resId);
        } catch (Exception e) {}
    }

    /**
     * Finishes setup once the service is bound: registers this activity for callbacks, then builds
     * the list. The playlist name must be read before refreshSongList because that method looks
     * the playlist up by name.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            try
            {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                serviceBound = true;
                service.addQueueListener(ActivityPlaylistSongs.this);
                service.addUiListener(ActivityPlaylistSongs.this);
            } catch (Exception e) {}

            try {
                // getStringExtra returns null when the extra is absent, and that null is what the
                // lookup below then receives.
                playlistName = getIntent().getStringExtra("playlist_name");
            } catch (Exception e) {}
            refreshSongList();
            // Runs after the list is filled. Earlier, setSelectionFromTop would act on an empty
            // adapter and the one-shot scroll extras would already be consumed.
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the views but not the data; the list stays empty until onServiceConnected runs
     * refreshSongList. The drag-sort list is inflated on its own and given to a one-page
     * ViewPager. The polling timer starts here, 100 ms after creation and then every 200 ms.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_songs);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(org.videolan.R.id.bottom);

        inflater = LayoutInflater.from(this);

        // Inflated with no parent; the pager adapter receives it as its only page.
        songList = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songList});
        viewPager.setAdapter(pagerAdapter);

        songList.setDropListener(dropListener);
        songList.setRemoveListener(removeListener);

        // The controller both draws the floating row and handles touches, so it is set as float
        // view manager and as touch listener. Dragging starts from the img1 handle and removal
        // from the remove view.
        DragSortController floatViewManager = new DragSortController(songList);
        floatViewManager.setDragHandleId(R.id.img1);
        floatViewManager.setClickRemoveId(R.id.remove);
        floatViewManager.setRemoveEnabled(true);
        floatViewManager.setDragInitMode(0);
        floatViewManager.setSortEnabled(true);
        floatViewManager.setRemoveMode(1);
        floatViewManager.setBackgroundColor(getResources().getColor(R.color.shuffleBkColor2));

        songList.setFloatViewManager(floatViewManager);
        songList.setOnTouchListener(floatViewManager);
        songList.setDragEnabled(true);
        songList.setMaxScrollSpeed(4.0f);
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // songClicked climbs from text_container to the row view to read the song path
                // from its ViewHolder.
                songClicked(view.findViewById(R.id.text_container));
            }
        });
        songList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Skipped when the playlist is empty, because the visible row then comes from
                // emptyAdapter and carries no song. Returning true consumes the long press so no
                // click follows it.
                if (songs.size() > 0)
                {
                    openMultiSelect(view.findViewById(R.id.text_container));
                }

                return true;
            }
        });

        try {
            // prefs must be set here because applyThemeFromPrefs reads it on every onResume.
            prefs = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = prefs.getInt("theme", 0);
        } catch (Exception e) {}

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        albumArtView = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        headerView = (TextView) findViewById(R.id.header_txt);

        timer = new Timer();
        // Created on the main thread, so runnables posted to it from the timer thread run where
        // views may be touched.
        handler = new Handler();
        // Polls the service to keep the mini player in sync
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Before binding, service is null and this throws; the catch skips the
                            // tick. The icon changes only when the state flips, not on every tick.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    playPauseButton.setImageResource(2131165373);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {}

                        try
                        {
                            // A new current uri refreshes title, artist and art, and redraws the
                            // list rows against the new uri.
                            if (!currentSongUri.equals(service.getCurrentUri())) {
                                currentSongUri = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.getAlbumArt());
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {}
                    }
                });
            }
        };
        timer.schedule(timerTask, 100, 200);
    }

    /**
     * Removes the listeners before unbinding, so the service is no longer asked to call back into
     * this finished activity. Cancelling the timer stops the polling thread.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            if (serviceBound)
            {
                service.removeUiListener(this);
                service.removeQueueListener(this);

                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {}

        try
        {
            timer.cancel();
        } catch (Exception e) {}

        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later getIntent calls, such as those in restoreScrollPosition,
     * read the extras of the intent that brought this activity back to the front.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        try
        {
            setIntent(intent);
        } catch (Exception e) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the service in the foreground and binds it on the first resume or after a disconnect.
     * Later resumes only reapply the theme and the saved scroll position. On the first bind,
     * onServiceConnected restores the scroll, because the list is not built yet at this point.
     */
    @Override
    public void onResume()
    {
        try
        {
            if (!serviceBound)
            {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {}
        applyThemeFromPrefs();
        if (serviceBound)
        {
            restoreScrollPosition();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Only tells the service to move the song; the local songs list and the adapter are not
     * changed here.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            try
            {
                service.moveInPlaylist(playlistName, from, to);
            } catch (Exception e) {}
        }
    };

    /**
     * which is the row position at removal time, mapped to a path through songs before any
     * refresh.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener()
    {
        @Override
        public void remove(int which) {
            try
            {
                service.removeSongFromPlaylist(playlistName, songs.get(which).getPath());
            } catch (Exception e) {}
        }
    };

    /**
     * Rebuilds the list from the service's current playlist and closes the rescan dialog if one is
     * open.
     */
    @Override
    public void onToggled(boolean playing)
    {
        refreshSongList();
        dismissLoadingDialog();
    }

    /**
     * Any change reported by the service closes this screen, whatever addedNewFiles says.
     */
    @Override
    public void onChanged(boolean addedNewFiles)
    {
        finish();
    }

    public void eqButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityEqualizer.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Opens a dialog whose seek bar sets the sleep timer in minutes. The remaining milliseconds
     * from the service are divided by 1000 into seconds and capped at 10800, three hours, before
     * ImageUtils.secondsToMinutes converts them. For example, 5,400,000 ms remaining gives 5400
     * seconds before conversion.
     */
    public void sleepTimerButtonClicked(View v)
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.layout_sleep_timer_dialog, null);
            TextView sleepTimerTxt = (TextView) dialogLayout.findViewById(R.id.sleep_timer_txt);
            final SeekBar seekBar = (SeekBar) dialogLayout.findViewById(R.id.sleep_timer_seekbar);

            sleepTimerChanged = false;
            sleepMinutes = (int) (service.getSleepTimerRemaining() / 1000);
            if (sleepMinutes > 3 * 60 * 60)
            {
                sleepMinutes = 3 * 60 * 60;
            }

            sleepMinutes = ImageUtils.secondsToMinutes(sleepMinutes);
            // setProgress runs before the listener is attached, so showing the current value does
            // not set sleepTimerChanged.
            seekBar.setProgress(sleepMinutes);
            sleepTimerTxt.setText(sleepMinutes == 0 ? getString(R.string.off) : String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepMinutes));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser)
                {
                    // Fires on every change, so the label follows the thumb while it is dragged.
                    sleepMinutes = seekBar1.getProgress();
                    sleepTimerChanged = true;
                    if (sleepMinutes == 0)
                    {
                        sleepTimerTxt.setText(getString(R.string.off));
                    }
                    else
                    {
                        sleepTimerTxt.setText(String.format(Locale.getDefault(), ActivityPlaylistSongs.this.getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    sleepMinutes = seekBar.getProgress();
                    if (sleepMinutes == 0)
                    {
                        sleepTimerTxt.setText(getString(R.string.off));
                    }
                    else
                    {
                        sleepTimerTxt.setText(String.format(Locale.getDefault(), ActivityPlaylistSongs.this.getString(R.string.this_many_minutes), sleepMinutes));
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(dialogLayout);
            // Not cancelable, so the dialog closes only through OK or Cancel.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (sleepTimerChanged)
                    {
                        // The cast to long comes before the multiplication, so 45 minutes gives
                        // 2,700,000 ms; a zero value is sent as a 0 ms timer.
                        service.startSleepTimer((long)sleepMinutes*60*1000);
                    }
                    // The toast shows for any nonzero value, even when the timer was left
                    // unchanged.
                    if (sleepMinutes != 0)
                    {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepMinutes), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception e) {}
    }

    public void favoritesListButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Rebuilds songs, songPaths and both adapters from the service's current copy of the playlist.
     * Each step has its own try, so if the lookup fails the later steps run on the previous songs
     * list. Scroll state is saved first and restored last, around the setAdapter call that would
     * reset it.
     */
    public void refreshSongList()
    {
        try
        {
            listState = songList.onSaveInstanceState();
        } catch (Exception e) {}

        try
        {
            playlist = service.getPlaylist(playlistName);
            songs = new ArrayList<>();
            // Copied into a new list, so the adapter holds this snapshot rather than the
            // playlist's own list object.
            songs.addAll(playlist.getSongs());
        } catch (Exception e) {}

        try
        {
            songPaths = new String[songs.size()];
            for (int i = 0; i < songs.size(); ++i)
            {
                songPaths[i] = songs.get(i).getPath();
            }
        } catch (Exception e) {}

        try
        {
            songAdapter = new ModifyPlaylistSongAdapter(this, songs);
            // The empty adapter gets a one-item list, so it shows a single placeholder row.
            emptyAdapter = new EmptySearchAdapter(this, new ArrayList<>(Collections.singleton("")));
            songList.setAdapter(songs.size() > 0 ? songAdapter : emptyAdapter);
        } catch (Exception e) {}

        try
        {
            headerView.setText(getString(R.string.playlist) + " "+ " • " + " " + playlistName);
        } catch (Exception e) {}

        try
        {
            songList.onRestoreInstanceState(listState);
        } catch (Exception e) {}
    }

    /**
     * Reads the first visible position and pixel offset passed in as tmp1 and tmp2 and scrolls
     * back to them. The extras are removed at once so each pair is used only once, and -1 in
     * either means none were passed. For example, tmp1 5 and tmp2 -30 put row 5 with its top 30
     * pixels above the list's top.
     */
    public void restoreScrollPosition()
    {
        try
        {
            int position = getIntent().getIntExtra("tmp1", -1);
            int offset = getIntent().getIntExtra("tmp2", -1);
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            if (position != -1 && offset != -1)
            {
                songList.setSelectionFromTop(position, offset);
            }
        } catch (Exception e) {}
    }

    public void dismissLoadingDialog()
    {
        try
        {
            if (loadingDialog != null)
            {
                loadingDialog.cancel();
            }
        } catch (Exception e) {}
    }

    public void nextButtonClicked(View v)
    {
        try
        {
            service.skipToNext();
        } catch (Exception e) {}
    }

    /**
     * Shows the per-song menu for the row that holds the tapped button. The song path comes from
     * that row's ViewHolder. Every item returns false, leaving the event to default handling.
     */
    public void openSongMenu(View v)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_playlist_song, popupMenu.getMenu());
            popupMenu.show();
            // Assumes the view two levels up carries the ViewHolder tag; if it does not, the cast
            // throws and the catch drops the menu's actions.
            View layout = (View) v.getParent().getParent();
            final ViewHolder holder = (ViewHolder) layout.getTag();
            final String songPath = holder.dateText;
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.play)
                        {
                            playSong(songPath);
                        }
                        else if (item.getItemId() == R.id.play_next)
                        {
                            playSongNext(songPath);
                        }
                        else if (item.getItemId() == R.id.add_to_queue)
                        {
                            addToQueue(songPath);
                        }
                        else if (item.getItemId() == R.id.remove_from_playlist)
                        {
                            removeFromPlaylist(songPath);
                        }
                        else if (item.getItemId() == R.id.set_ringtone)
                        {
                            setAsRingtone(songPath);
                        }
                        else if (item.getItemId() == R.id.share)
                        {
                            shareSong(songPath);
                        }
                        else if (item.getItemId() == R.id.details)
                        {
                            showSongDetails(songPath);
                        }
                        else if (item.getItemId() == R.id.delete)
                        {
                            deleteSongPrompt(songPath);
                        }
                        else if (item.getItemId() == R.id.edit_tags)
                        {
                            editSongTags(songPath);
                        }
                    } catch (Exception e) {}

                    return false;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Resumes instead of restarting when the chosen song is already current. It then replaces the
     * queue with this playlist in its shown order and labels the queue with the playlist name.
     */
    public void playSong(String songPath)
    {
        try
        {
            if (service.getCurrentUri().equals(songPath))
            {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            }
            else
            {
                service.playSong(songPath);
            }

            // songPaths holds the order as of the last refresh; the queue is also marked as not
            // modified and not selected.
            service.resetQueues(songPaths);
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {}
    }

    /**
     * Same steps as playSong, with the path read from the tapped row's ViewHolder.
     */
    public void songClicked(View v)
    {
        try
        {
            View layout = (View) v.getParent().getParent();
            final ViewHolder holder = (ViewHolder) layout.getTag();
            final String songPath = holder.dateText;

            if (service.getCurrentUri().equals(songPath))
            {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            }
            else
            {
                service.playSong(songPath);
            }

            service.resetQueues(songPaths);
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
        } catch (Exception e) {}
    }

    public void playAllButtonClicked(View v)
    {
        playAllSongs();
    }

    /**
     * Starts a random song from the playlist, then queues the whole playlist in its listed order
     * and sets repeat mode 3. With four songs, nextInt(4) yields 0 to 3, so any row can be picked;
     * a pick that is already current is resumed, not restarted.
     */
    public void shuffleButtonClicked(View v)
    {
        try
        {
            if (songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            Random rng = new Random();
            String nextUri = songs.get(rng.nextInt(songs.size())).getPath();
            if (service.getCurrentUri().equals(nextUri))
            {
                if (!service.isPlaying()) {
                    service.resumePlayback();
                }
            }
            else
            {
                service.playSong(nextUri);
            }

            service.resetQueues(songPaths);
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            service.setRepeatMode(3);
            Toast.makeText(getApplicationContext(), getString(R.string.shuffling_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {}
    }

    public void addToQueue(String songPath)
    {
        try
        {
            service.enqueueLastSong(songPath);
        } catch (Exception e) {}
    }

    /**
     * Asks the service to create a playlist with the trimmed name; a blank or spaces-only name
     * only shows a toast. Duplicate names are passed to the service unchanged.
     */
    public void createPlaylistButtonClicked(View v)
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) dialogLayout.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(dialogLayout);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    String newPlaylistName = editText.getText().toString().trim();
                    if (!newPlaylistName.isEmpty())
                    {
                        service.createPlaylist(newPlaylistName);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception e) {}
    }

    /**
     * Opens the add-songs screen for this playlist, unless the service has no visible songs to
     * offer. The extras pass the source screen and the playlist name along.
     */
    public void addSongsButtonClicked(View v)
    {
        try
        {
            if (service.getVisibleSongs().size() == 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.no_songs_found), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(getApplicationContext(), ActivityAddToPlaylist.class);
            {
                try {
                    intent.putExtra("intent_extra", "playlist_songs");
                    intent.putExtra("playlist_name", playlistName);
                } catch (Exception e) {}
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void removeFromPlaylist(String songPath)
    {
        try
        {
            service.removeSongFromPlaylist(playlistName, songPath);
        } catch (Exception e) {}
    }

    public void themesButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityThemes.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void lyricsButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityLyrics.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void searchButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Fills the details dialog for a song the service knows; for an unknown path nothing is shown.
     */
    public void showSongDetails(String songPath)
    {
        try
        {
            Song song = service.getSongByPath(songPath);
            if (song != null)
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.layout_dialog_details, null);
                TextView title = (TextView) dialogLayout.findViewById(R.id.name);
                TextView album = (TextView) dialogLayout.findViewById(R.id.album);
                TextView artist = (TextView) dialogLayout.findViewById(R.id.artist);
                TextView duration = (TextView) dialogLayout.findViewById(R.id.dur);
                TextView path = (TextView) dialogLayout.findViewById(R.id.file_path);
                TextView size = (TextView) dialogLayout.findViewById(R.id.size);

                long time = song.getDuration();
                // Splits milliseconds into hours, minutes and seconds, so 3,725,000 ms gives
                // 01:02:05.
                String timeStr = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                                                                TimeUnit.MILLISECONDS.toHours(time),
                                                                TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1),
                                                                TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1));

                title.setText(song.getTitle());
                album.setText(song.getArtist());
                artist.setText(song.getAlbum());
                duration.setText(timeStr);
                path.setText(song.getPath());
                // Bytes from DocumentFile.length divided by 1,048,576 give megabytes, so 5,242,880
                // bytes gives 5.0 for the string's format.
                size.setText(String.format(Locale.getDefault(), getString(R.string.this_many_megabytes), androidx.documentfile.provider.DocumentFile.fromSingleUri(this, Uri.parse(song.getPath())).length() / 1048576.0f));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setView(dialogLayout);
                builder.show();
            }
        } catch (Exception e) {}
    }

    /**
     * Setting the default ringtone needs the write-settings permission. Without it, the user is
     * sent to this app's entry in the system write-settings screen and must pick the song again
     * afterwards.
     */
    public void setAsRingtone(String songPath)
    {
        try
        {
            if (Settings.System.canWrite(this))
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(songPath));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ringtone_set), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.write_settings_permission_required), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception e) {}
    }

    /**
     * Offers the song uri to other apps through the system chooser.
     */
    public void shareSong(String songPath)
    {
        try
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(songPath));
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_song)));
        } catch (Exception e) {}
    }

    public void editSongTags(String songPath)
    {
        try
        {
            openSongTagEditor(songPath);
        } catch (Exception e) {}
    }

    public void deleteSongPrompt(String songPath)
    {
        try
        {
            showDeleteDialog(songPath);
        } catch (Exception e) {}
    }

    public void playSongNext(String songPath)
    {
        try
        {
            service.enqueueNextSong(songPath);
        } catch (Exception e) {}
    }

    /**
     * The empty check uses the local songs snapshot, but the first song and the queue come
     * straight from the service's playlist. A change not yet refreshed here is therefore still
     * played. Unlike playSong, it always starts from the first song.
     */
    public void playAllSongs()
    {
        try
        {
            if (songs.size() == 0)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                return;
            }

            service.playSong(service.getPlaylistSongs(playlistName).get(0).getPath());
            service.resetQueues(service.getSongUris(service.getPlaylistSongs(playlistName)));
            service.setQueueTitle(playlistName);
            service.setQueueType(getString(R.string.playlist));
            service.setQueueModified(false);
            service.setQueueSelected(false);
            Toast.makeText(getApplicationContext(), getString(R.string.playing_this_list), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {}
    }

    /**
     * Compares against the uri cached by the polling task, so it can trail the service by up to
     * one 200 ms tick.
     */
    public boolean isCurrentSong(String path)
    {
        return path.equals(currentSongUri);
    }

    public void prevButtonClicked(View v)
    {
        try
        {
            service.restartOrPrevious();
        } catch (Exception e) {}
    }

    /**
     * Decides from the cached isPlaying, which can lag a state change by one polling tick.
     */
    public void playPauseButtonClicked(View v)
    {
        try
        {
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {}
    }

    /**
     * The loading dialog is closed by dismissLoadingDialog, which onToggled calls.
     */
    public void refreshButtonClicked(View v)
    {
        try
        {
            service.saveAndRescan();
            showLoadingDialog();
        } catch (Exception e) {}
    }

    public void queueButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Opens the multi-select screen with the long-pressed song, the playlist name and the current
     * scroll place. The tmp1 and tmp2 keys are the same ones restoreScrollPosition reads.
     */
    public void openMultiSelect(View v)
    {
        try
        {
            View layout = (View) v.getParent().getParent();
            final ViewHolder holder = (ViewHolder) layout.getTag();
            final String path = holder.dateText;

            int tmp1 = songList.getFirstVisiblePosition();
            // Top of the first visible row in pixels; it is zero or negative when that row is
            // partly scrolled off.
            int tmp2 = songList.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlaylistSongs.class);
            {
                try
                {
                    intent.putExtra("tmp1", tmp1);
                    intent.putExtra("tmp2", tmp2);
                    intent.putExtra("tmp3", path);
                    intent.putExtra("intent_extra", "playlist_songs");
                    intent.putExtra("playlist_name", playlistName);
                } catch (Exception e) {}
            }
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void settingsButtonClicked(View v)
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Kept in loadingDialog so dismissLoadingDialog can close it. It is not cancelable, so it
     * stays open until that call.
     */
    public void showLoadingDialog()
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.layout_loading_media_files, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(dialogLayout);
            builder.setCancelable(false);

            loadingDialog = builder.show();
        } catch (Exception e) {}
    }

    public void backButtonClicked(View v)
    {
        finish();
    }

    /**
     * Each handler is called with a null view; none of them reads its argument.
     */
    public void menuButtonClicked(View v)
    {
        try
        {
            PopupMenu popupMenu = new PopupMenu(this, v);
            getMenuInflater().inflate(R.menu.menu_main_playlist_songs, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        if (item.getItemId() == R.id.refresh)
                        {
                            refreshButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.search)
                        {
                            searchButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.sleep_timer)
                        {
                            sleepTimerButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.equalizer)
                        {
                            eqButtonClicked(null);
                        }
                        else if (item.getItemId() == R.id.settings)
                        {
                            settingsButtonClicked(null);
                        }
                    } catch (Exception e) {}
                    return false;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * prefs is set in onCreate; if that failed, the null access here is caught and the theme is
     * left unchanged.
     */
    public void applyThemeFromPrefs()
    {
        try
        {
            themeIndex = prefs.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {}
    }

    public void openSongTagEditor(String songPath)
    {
        try
        {
            Intent intent = new Intent(this, ActivityEditTags.class);
            intent.putExtra("sent_song_uri", songPath);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Shows a waiting dialog the user cannot cancel, then deletes the file on a DeleteSongTask
     * thread. The Handler is made here on the main thread so the result is handled there, and the
     * dialog is passed along so the callback can close it.
     */
    public void deleteSongFile(String songPath)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.show();
        Handler handler = new Handler();
        // The uri is parsed from the song path, and the raw path is also kept so the callback can
        // remove the song from the service by path.
        new DeleteSongTask(this, this, Uri.parse(songPath), null, "", handler, dialog, songPath).start();
    }

    /**
     * Asks for confirmation first; only OK closes this dialog and starts the deletion.
     */
    public void showDeleteDialog(final String songPath)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getResources().getString(R.string.delete_song));

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    deleteSongFile(songPath);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception e) {}
    }

    public void openPlayerScreen()
    {
        try
        {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {}
            startActivity(intent);
        } catch (Exception e) {}
    }

    public void bottomClicked(View v)
    {
        openPlayerScreen();
    }

    /**
     * Worker thread that deletes the document behind the song uri and hands the outcome to
     * DeleteSongCallback on the main thread.
     */
    class DeleteSongTask extends UriLoaderThread
    {
        final ActivityPlaylistSongs activity;
        final Handler handler;
        final AlertDialog dialog;
        final String songPath;

        DeleteSongTask(ActivityPlaylistSongs activity, Context context, Uri uri, String normalized, String rawPath, Handler handler, AlertDialog dialog, String songPath)
        {
            super(context, uri, normalized, rawPath);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.songPath = songPath;
        }

        @Override
        public void run()
        {
            boolean success = false;
            try
            {
                // Any exception, including one caused by a null from fromSingleUri, leaves success
                // false.
                success = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri).delete();
            } catch (Exception e) {}

            // Posted in every case, so the waiting dialog is closed even when deletion fails.
            handler.post(new DeleteSongCallback(this, success));
        }
    }

    /**
     * Posted back after deletion. It closes the waiting dialog and, if the deletion succeeded, shows
     * the success toast and drops the song from the service.
     */
    class DeleteSongCallback extends SetEnabledTask
    {
        /**
         * Gives the callback the activity, dialog and path that the task carried.
         */
        final DeleteSongTask task;

        DeleteSongCallback(DeleteSongTask task, boolean deleted)
        {
            super(deleted);
            this.task = task;
        }

        @Override
        public void run()
        {
            task.dialog.cancel();
            // value is the deleted flag passed to the superclass constructor.
            if (value)
            {
                Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                // Removing the song from the service only after the file is gone keeps the library
                // from dropping a song that still exists.
                task.activity.service.removeSong(task.songPath);
            }
        }
    }
}
