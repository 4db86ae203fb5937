/*
 * Shows the music service's playback queue as a drag-sortable list, with a now-playing bar and
 * menu shortcuts to other screens. onResume starts and binds the service. onServiceConnected then
 * registers this activity as queue and UI listener, loads the queue into a PlayingQueueAdapter and
 * restores the scroll position. Drag and remove edits change the local song list and are written
 * back to the service. A 200 ms timer posts to a main-thread handler to mirror the play state and
 * current song into the header, and nearly every service call is wrapped in a catch block that
 * ignores failures.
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
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Registered with the service as both ToggleListener and ChangeListener: onToggled rebuilds the
 * list and closes any loading dialog, while onChanged closes the activity.
 */
public class ActivityPlayingQueue2 extends LocalizedActivity implements ToggleListener, ChangeListener {
    /**
     * Theme index read from the "theme" preference. An index inside themeBackgrounds picks that
     * entry, -1 picks the saved custom wallpaper file, and any other value falls back to the first
     * entry.
     */
    int theme23;
    Intent serviceIntent;
    MainService musicService;
    /**
     * True from onServiceConnected until onDestroy unbinds or the service disconnects; the poll
     * and onResume check it before using musicService.
     */
    boolean bound = false;
    /**
     * Last play state copied from the service by the poll; playPauseButtonClicked chooses pause or
     * resume from this copy instead of asking the service.
     */
    boolean playing = false;
    /**
     * Path of the song the poll last saw playing; the remove listener and isCurrentSong compare
     * queue entries against it.
     */
    String currentSongPath = "";
    Timer timer;
    TimerTask timerTask;
    Handler handler;
    ImageView playPauseButton;
    ImageView albumArt;
    TextView songNameView;
    TextView artistNameView;

    AlertDialog loadingDialog;
    /**
     * Queue in display order; reloadQueue rebuilds it, the drop and remove listeners edit it in
     * place, and the adapter is built over this same list.
     */
    ArrayList<Song> songs;
    /**
     * Paths of the queue, refilled from songs after every drag or remove so the service receives
     * the new order.
     */
    String[] songPaths;
    PlayingQueueAdapter adapter;
    LayoutInflater inflater;
    ViewPagerAdapter pagerAdapter;
    DragSortListView listView;
    /**
     * List scroll state captured just before reloadQueue replaces the adapter, so a reload keeps
     * the user's place.
     */
    Parcelable listState = null;
    ViewPager viewPager;
    SharedPreferences prefs;

    /**
     * Minutes chosen in the sleep timer dialog, shared between the seekbar listener and the OK
     * button.
     */
    int sleepTimerMinutes = 0;
    /**
     * Set only when the seekbar moves, so pressing OK without touching it leaves the running timer
     * alone.
     */
    boolean sleepTimerChanged = false;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                musicService = binder.getService();
                bound = true;
                // Listeners are registered here, once the binder is available, and removed again
                // in onDestroy before unbinding.
                musicService.addQueueListener(ActivityPlayingQueue2.this);
                musicService.addUiListener(ActivityPlayingQueue2.this);
            } catch (Exception e) {
            }
            // Loading runs after binding because reloadQueue reads the queue from musicService;
            // the scroll restore needs the rows that reloadQueue creates.
            reloadQueue();
            restoreScrollPosition();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
        }
    };
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int source, int destination) {
            try {
                // Moves one entry, for example from source 0 to destination 2 in [A, B, C]:
                // removing A gives [B, C], and inserting at 2 gives [B, C, A].
                Song song = songs.get(source);
                songs.remove(source);
                songs.add(destination, song);

                songPaths = new String[songs.size()];
                for (int i = 0; i < songs.size(); i++) {
                    songPaths[i] = songs.get(i).getPath();
                }
                // The whole reordered path list replaces the service's shuffle queue, and the
                // queue is flagged as modified.
                musicService.setShuffleQueue(songPaths);
                musicService.setQueueModified(true);

                adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            String path = songs.get(which).getPath();
            // The playing song cannot be removed; a toast explains this and songs stays unchanged.
            if (path.equals(currentSongPath)) {
                Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
            } else {
                songs.remove(which);

                songPaths = new String[songs.size()];
                for (int i = 0; i < songs.size(); i++) {
                    songPaths[i] = songs.get(i).getPath();
                }
                // The service removes the entry by path, so the local list and the service queue
                // lose the same song.
                musicService.removeFromQueue(path);
                musicService.setQueueModified(true);
            }
            // Runs in both branches, so the list is redrawn from songs whether or not the entry
            // was removed.
            adapter.notifyDataSetChanged();
        }
    };
    int[] themeBackgrounds = {R.drawable.z_bk_1, 2131165412};

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // With two entries in themeBackgrounds, only 0 and 1 use this branch; for example,
            // theme 5 goes to the last branch and gets entry 0.
            if ((theme23 >= 0) && (theme23 < themeBackgrounds.length)) {
                window.setBackgroundDrawableResource(themeBackgrounds[theme23]);
            } else if (theme23 == -1) {
                // The custom wallpaper is read from app/custom_wallpaper_org.png under the app's
                // private files directory; if the file is missing, the window background is left
                // as it was.
                File file = new File(getFilesDir().getPath() + "/app/" + "custom_wallpaper_org.png");
                if (file.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Drawable d = new BitmapDrawable(b);
                    window.setBackgroundDrawable(d);
                }
            } else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onChanged(boolean changed) {
        // Any change reported by the service closes this screen instead of refreshing it.
        finish();
    }

    public boolean isCurrentSong(String path) {
        return path.equals(currentSongPath);
    }

    @Override
    public void onToggled(boolean resumed) {
        // Called when a rescan started by refreshButtonClicked finishes, so the list is rebuilt
        // and the loading dialog from showLoadingDialog is closed.
        reloadQueue();
        dismissLoadingDialog();
    }

    public void backButtonClicked(View view) {
        finish();
    }

    public void bottomClicked(View view) {
        openPlayerActivity();
    }

    public void createPlaylistButtonClicked(View view) {
        try {
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText input = dialogLayout.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // A name that is blank after trimming only shows a toast; the dialog closes
                    // either way.
                    String filename = input.getText().toString().trim();
                    if (!filename.isEmpty()) {
                        musicService.createPlaylist(filename);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    dialogInterface.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    public void eqButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityEqualizer.class));
        } catch (Exception e) {
        }
    }

    public void favoritesListButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityFavoriteSongs.class));
        } catch (Exception e) {
        }
    }

    public void lyricsButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityLyrics.class));
        } catch (Exception e) {
        }
    }

    public void menuButtonClicked(View view) {
        try {
            PopupMenu popuMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_main_playing_queue, popuMenu.getMenu());
            popuMenu.show();
            // Each menu item calls the matching button handler with a null view; those handlers do
            // not read the view.
            popuMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                    // Returning false reports the click as unhandled to PopupMenu, after the
                    // action has already run.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            musicService.skipToNext();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playing_queue_2);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(org.videolan.R.id.bottom);
        inflater = LayoutInflater.from(this);
        // The drag-sort list is inflated on its own and handed to the ViewPagerAdapter as its
        // single page, titled with the songs string.
        listView = (DragSortListView) inflater.inflate(R.layout.listview_dslv, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        // The drop and remove listeners must be attached before dragging is enabled below, because
        // they carry every edit to the service.
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        // One controller does the dragging, the click-to-remove and the float view: drags start
        // from the img1 handle, removal comes from the remove view, and the dragged row gets the
        // multi-select colour.
        DragSortController cf = new DragSortController(listView);
        cf.setDragHandleId(R.id.img1);
        cf.setClickRemoveId(R.id.remove);
        cf.setRemoveEnabled(true);
        cf.setDragInitMode(0);
        cf.setSortEnabled(true);
        cf.setRemoveMode(1);
        cf.setBackgroundColor(getResources().getColor(R.color.multiSelectedColor));

        listView.setFloatViewManager(cf);
        listView.setOnTouchListener(cf);
        listView.setDragEnabled(true);
        listView.setMaxScrollSpeed(4);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                // Both the click and long-click handlers pass the row's text_container, because
                // playingSongClicked and openMultiSelect climb two parents from it to reach the
                // row that holds the ViewHolder tag.
                playingSongClicked(view.findViewById(R.id.text_container));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                // Multi-select opens only when the queue has songs; the long click is always
                // consumed, so no normal click follows it.
                if (songs.size() > 0) {
                    openMultiSelect(view.findViewById(R.id.text_container));
                }
                return true;
            }
        });

        try {
            // Theme is read once here and again by applyThemeFromSettings on every resume, so
            // changes made on the themes screen take effect when returning.
            prefs = getApplicationContext().getSharedPreferences("my_settings", MODE_PRIVATE);
            theme23 = prefs.getInt("theme", 0);
        } catch (Exception e) {
        }

        playPauseButton = (ImageView) findViewById(R.id.play_pause);
        albumArt = (ImageView) findViewById(R.id.album_art);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);

        timer = new Timer();
        handler = new Handler();
        // The TimerTask runs on the Timer's background thread, so it only posts a Runnable to the
        // handler, which was created on the main thread; all view updates happen there.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bound) {
                            try {
                                // The icon is changed only when the play state differs from the
                                // cached copy, so most 200 ms ticks change nothing.
                                if (playing != musicService.isPlaying()) {
                                    playing = musicService.isPlaying();
                                    if (playing) {
                                        // pause icon
                                        playPauseButton.setImageResource(2131165373);
                                    } else {
                                        playPauseButton.setImageResource(R.drawable.play_1);
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // A change of current song updates the title, artist and album art
                                // and redraws the rows once, rather than on every tick.
                                if (!currentSongPath.equals(musicService.getCurrentUri())) {
                                    currentSongPath = musicService.getCurrentUri();
                                    songNameView.setText(musicService.getCurrentTitle());
                                    artistNameView.setText(musicService.getCurrentArtist());
                                    albumArt.setImageBitmap(musicService.getAlbumArt());
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        };
        // First poll after 100 ms, then every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            if (bound) {
                // Listeners are removed before unbinding, so the service keeps no references to a
                // destroyed activity.
                musicService.removeUiListener(this);
                musicService.removeQueueListener(this);
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception ex) {
        }
        try {
            // Cancelling the timer stops new posts to the handler once the views are gone.
            timer.cancel();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Storing the new intent lets restoreScrollPosition read the tmp1/tmp2 extras sent
            // when this activity is brought back to the front.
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

    @Override
    public void onResume() {
        try {
            if (!bound) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started as a foreground service as well as bound, so unbinding
                // does not by that alone end playback.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }
        applyThemeFromSettings();
        // When already bound, onServiceConnected will not run again, so the scroll restore for a
        // new intent happens here.
        if (bound) restoreScrollPosition();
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

    public void openMultiSelect(View view) {
        try {
            //to return to the last saved position :
            View v = (View) view.getParent();
            v = (View) v.getParent();
            ViewHolder h = (ViewHolder) v.getTag();
            // The row's ViewHolder keeps the song path in dateText; it is sent as tmp3 so the
            // multi-select screen knows which row was pressed.
            String p = h.dateText;
            // First visible position plus that row's pixel offset from the top, for example 12 and
            // -30, let the screen reopen at exactly the same scroll.
            int pos1 = listView.getFirstVisiblePosition();
            View v2 = listView.getChildAt(0);
            int pos2 = v2.getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityMultiSelectPlayingQueue2.class);
            try {
                intent.putExtra("tmp1", pos1);
                intent.putExtra("tmp2", pos2);
                intent.putExtra("tmp3", p);
                // intent_extra marks this screen as the caller, and REORDER_TO_FRONT reuses an
                // existing instance of the multi-select screen instead of stacking a new one.
                intent.putExtra("intent_extra", "playing_queue_2");
            } catch (Exception ex) {
            }
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex2) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void playPauseButtonClicked(View view) {
        try {
            // Chooses the action from the cached play state, which the poll may update up to 200
            // ms late.
            if (playing) {
                musicService.pausePlayback();
            } else {
                musicService.resumePlayback();
            }
        } catch (Exception e) {
        }
    }

    public void playingSongClicked(View view) {
        try {
            View v = (View) view.getParent();
            v = (View) v.getParent();
            ViewHolder h = (ViewHolder) v.getTag();
            // Tapping the song that is already current only resumes it when paused and never
            // restarts it; any other row starts that song by path.
            if (musicService.getCurrentUri().equals(h.dateText)) {
                if (!musicService.isPlaying()) {
                    musicService.resumePlayback();
                }
            } else {
                musicService.playSong(h.dateText);
            }
        } catch (Exception e) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            musicService.restartOrPrevious();
        } catch (Exception e) {
        }
    }

    public void queueButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityPlayingQueue.class));
        } catch (Exception e) {
        }
    }

    public void refreshButtonClicked(View view) {
        try {
            musicService.saveAndRescan();
            // The dialog cannot be cancelled by the user; it stays up until onToggled dismisses it
            // after the service finishes rescanning.
            showLoadingDialog();
        } catch (Exception e) {
        }
    }

    public void saveQueueAsPlaylistButtonClicked(View view) {
        try {
            if (songs.size() == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_songs_here), Toast.LENGTH_SHORT).show();
            } else {
                // Paths are copied when the dialog opens, so the playlist saves the queue as it
                // was at that moment even if it changes before OK.
                final ArrayList<String> songsTmp = new ArrayList<String>();
                for (int i = 0; i < songs.size(); i++) {
                    songsTmp.add(songs.get(i).getPath());
                }

                LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_save_as_playlist, null);
                final EditText input = dialogLayout.findViewById(R.id.edit_text);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(dialogLayout);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String filename = input.getText().toString().trim();
                        if (!filename.isEmpty()) {
                            // The playlist is created only for a name that is not blank after
                            // trimming; a blank name shows a toast.
                            musicService.createPlaylistWithSongs(songsTmp, filename);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                        }
                        dialogInterface.cancel();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.show();
            }
        } catch (Exception e) {
        }
    }

    public void searchButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void settingsButtonClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivitySettings.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void shareQueueButtonClicked(View view) {
        try {
            ArrayList<String> songsTmp = new ArrayList<String>();
            for (int i = 0; i < songs.size(); i++) {
                songsTmp.add(songs.get(i).getPath());
            }
            ArrayList<Uri> files = new ArrayList<Uri>();
            for (int i = 0; i < songsTmp.size(); i++) {
                files.add(Uri.parse(songsTmp.get(i)));
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
        } catch (Exception e) {
        }
    }

    public void sleepTimerButtonClicked(View view) {
        try {
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sleep_timer_dialog, null);
            final TextView sleepTimerTxt = (TextView) dialogLayout.findViewById(R.id.sleep_timer_txt);
            SeekBar sleepTimerSeekBar = (SeekBar) dialogLayout.findViewById(R.id.sleep_timer_seekbar);

            // Reset on every open, so only a seekbar move in this dialog makes OK restart the
            // timer.
            sleepTimerChanged = false;

            // Remaining time comes in milliseconds and is divided down to seconds, then capped at
            // 10,800 seconds (180 minutes). For example, 4 hours remaining is 14,400 s and is
            // capped to 10,800 s before ImageUtils.secondsToMinutes produces the seekbar value.
            sleepTimerMinutes = (int) (musicService.getSleepTimerRemaining() / 1000);
            if (sleepTimerMinutes > (180 * 60)) sleepTimerMinutes = (180 * 60);
            sleepTimerMinutes = ImageUtils.secondsToMinutes(sleepTimerMinutes);

            sleepTimerSeekBar.setProgress(sleepTimerMinutes);
            if (sleepTimerMinutes == 0) {
                sleepTimerTxt.setText(getString(R.string.off));
            } else {
                sleepTimerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
            }

            sleepTimerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Every progress change, from the user or from code, marks the timer as
                    // changed and updates the label; progress 0 shows the off text.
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
                    sleepTimerMinutes = seekBar.getProgress();
                    if (sleepTimerMinutes == 0) {
                        sleepTimerTxt.setText(getString(R.string.off));
                    } else {
                        sleepTimerTxt.setText(String.format(Locale.getDefault(), getString(R.string.this_many_minutes), sleepTimerMinutes));
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            // The dialog cannot be dismissed by tapping outside; only OK or Cancel closes it.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (sleepTimerChanged) {
                        // Minutes are turned into long milliseconds before the multiplication, so
                        // 45 becomes 45 × 60 × 1000 = 2,700,000 ms with no int overflow; 0 is
                        // passed on as it is.
                        musicService.startSleepTimer((long) sleepTimerMinutes * 60l * 1000l);
                    }
                    // The confirmation toast appears whenever the value is not zero, even when the
                    // timer was left unchanged.
                    if (sleepTimerMinutes != 0) {
                        Toast.makeText(getApplicationContext(), String.format(Locale.getDefault(), getString(R.string.music_will_stop_after_this_many_minutes), sleepTimerMinutes), Toast.LENGTH_SHORT).show();
                    }
                    dialogInterface.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.show();
        } catch (Exception e) {
        }
    }

    public void applyThemeFromSettings() {
        try {
            // Reads the preference again so a theme picked on another screen is applied when this
            // one resumes.
            theme23 = prefs.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    public void themesButtonClicked(View view) {
        try {
            startActivity(new Intent(getApplicationContext(), ActivityThemes.class));
        } catch (Exception e) {
        }
    }

    public void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
        } catch (Exception e) {
        }
    }

    public int findCurrentSongIndex() {
        try {
            String p = musicService.getCurrentUri();
            for (int i = 0; i < songs.size(); i++) {
                // Linear search over songs that returns the index of the first entry whose path
                // equals the service's current URI.
                if (p.equals(songs.get(i).getPath())) {
                    return (i);
                }
            }
        } catch (Exception ex) {
        }
        return (1);
    }

    public void reloadQueue() {
        //get list view state :
        try {
            // State is saved before the adapter is replaced below, because setting a new adapter
            // loses the list's scroll position.
            listState = listView.onSaveInstanceState();
        } catch (Exception ex) {
        }

        //get current queue :
        try {
            // Queue paths come from the service; a path with no matching song object is skipped,
            // so songs can be shorter than songPaths.
            songPaths = musicService.getQueueUris();
            songs = new ArrayList<>();
            for (int i = 0; i < songPaths.length; i++) {
                if (musicService.getSongByPath(songPaths[i]) != null) {
                    songs.add(musicService.getSongByPath(songPaths[i]));
                }
            }
        } catch (Exception ex) {
        }

        //reload list view :
        try {
            // A new adapter is built over the fresh songs list; the drop and remove listeners then
            // change that same list and call notifyDataSetChanged on it.
            adapter = new PlayingQueueAdapter(this, songs);
            EmptySearchAdapter adapter2 = new EmptySearchAdapter(this, new ArrayList<>(Collections.singleton("")));
            listView.setAdapter(adapter);
        } catch (Exception ex) {
        }

        //restore list view state :
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception ex) {
        }
    }

    public void restoreScrollPosition() {
        try {
            // tmp1 and tmp2 come from the multi-select screen; -1 means the value was not sent.
            int pos1 = getIntent().getIntExtra("tmp1", -1);
            int pos2 = getIntent().getIntExtra("tmp2", -1);
            String intentExtra = getIntent().getStringExtra("intent_extra");
            // Extras are removed after reading, so a later resume with the same intent scrolls to
            // the current song instead of the old position.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("intent_extra");
            //to return to the last saved position :
            if ((pos1 != -1) && (pos2 != -1)) {
                listView.setSelectionFromTop(pos1, pos2);
            } else {
                listView.setSelection(findCurrentSongIndex());
            }
        } catch (Exception ex) {
        }
    }

    public void showLoadingDialog() {
        try {
            LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loading_media_files, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogLayout);
            builder.setCancelable(false);
            // The shown dialog is kept so dismissLoadingDialog can close it when the rescan
            // finishes.
            loadingDialog = builder.show();
        } catch (Exception e) {
        }
    }

    public void openPlayerActivity() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // REORDER_TO_FRONT brings an existing player screen forward instead of creating
                // another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }
}
