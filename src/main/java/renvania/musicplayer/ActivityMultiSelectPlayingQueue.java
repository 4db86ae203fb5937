/*
 * Shows the playback queue as a list whose rows the user taps to select, and removes the selected
 * songs from the service's queues. On resume it starts and binds MainService. Once connected, it
 * registers as a queue listener, rebuilds the list from the service's ordered queue, and applies
 * the scroll position and preselected song carried by the launching intent. A timer posts to the
 * main thread every 200 ms to mirror the play state and the current track in the bottom bar. Going
 * back, emptying the selection or removing songs reopens ActivityPlayingQueue with the scroll
 * offset and finishes this screen.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;

public class ActivityMultiSelectPlayingQueue extends LocalizedActivity implements ToggleListener, ChangeListener {

    /**
     * Null until onServiceConnected runs; every call made on it sits inside a try block.
     */
    MainService service;
    Intent serviceIntent;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    SharedPreferences preferences;
    ListView listView;
    MultiSelectPlayingQueueAdapter adapter;
    /**
     * Song paths the user has selected, compared against a row's dateText or a Song's getPath;
     * restoreSelection can add a path that is already present.
     */
    ArrayList<String> selectedSongs;
    /**
     * Songs currently listed, in queue order; rebuilt by refreshQueue and used by
     * syncSelectedSongs to keep the selection limited to listed songs.
     */
    ArrayList<Song> displayedSongs;
    String[] orderedQueue;
    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    TextView headerText;
    /**
     * List scroll state saved before refreshQueue swaps the adapter and restored right after, so a
     * rebuild keeps the user's place.
     */
    Parcelable listState;
    boolean serviceBound = false;
    /**
     * Last play state seen by the timer; the icon is only changed when the service's state differs
     * from it.
     */
    boolean playing = false;
    /**
     * Path of the song the timer last saw as current; a mismatch with the service triggers a
     * bottom-bar and list refresh.
     */
    String currentSongId = "";
    /**
     * Index read from the "theme" preference: 0 or 1 picks an entry of themeWallpapers, -1 picks
     * the custom wallpaper file, any other value falls back to entry 0.
     */
    int theme18 = 0;
    /**
     * Its length sets which theme values count as bundled wallpapers.
     */
    int[] themeWallpapers = new int[]{
            R.drawable.z_bk_1,
            2131165412
    };

    ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName p1, IBinder p2) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) p2;
                service = binder.getService();
                serviceBound = true;
                // Registering lets the service call onChanged, which closes this screen.
                service.addQueueListener((ChangeListener) ActivityMultiSelectPlayingQueue.this);
            } catch (Exception e) {
            }
            // Runs after binding so the list comes from the service's queue and the intent's
            // scroll position and preselected song are applied on top of it.
            refreshQueue();
            restoreSelection();
        }

        @Override
        public void onServiceDisconnected(ComponentName p1) {
            // Only the flag is cleared; seeing it false, the next onResume binds again.
            serviceBound = false;
        }
    };

    public void applyWindowTheme(Activity activity) {
        try {
            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // Example: theme 1 uses themeWallpapers[1], theme -1 uses the custom file, theme 7
            // falls to the else branch and uses themeWallpapers[0].
            if (theme18 >= 0 && theme18 < themeWallpapers.length) {
                w.setBackgroundDrawableResource(themeWallpapers[theme18]);
            } else if (theme18 == -1) {
                // theme -1 uses the custom wallpaper stored in the app's files
                File cwf = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                // When the custom file is absent nothing is set and the window keeps its current
                // background.
                if (cwf.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(cwf.getAbsolutePath());
                    w.setBackgroundDrawable(new BitmapDrawable(b));
                }
            } else {
                w.setBackgroundDrawableResource(themeWallpapers[0]);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onChanged(boolean success) {
        // Any queue change the service reports closes the screen, whatever the success flag.
        finish();
    }

    public boolean isSelected(String date) {
        // Path membership test used by songClicked and syncSelectedSongs.
        return selectedSongs.contains(date);
    }

    @Override
    public void onToggled(boolean success) {
        // Rebuilds the list from the service's current queue.
        refreshQueue();
    }

    public boolean isCurrentSong(String date) {
        // Compares with the path the timer last recorded as playing.
        return date.equals(currentSongId);
    }

    public void backButtonClicked(View view) {
        returnToPlayingQueue();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public void menuButtonClicked(View view) {
        try {
            final PopupMenu popup = new PopupMenu(ActivityMultiSelectPlayingQueue.this, view);
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_multi_select_playing_queue, popup.getMenu());

            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Only the remove_from_queue item acts; the null argument is fine because
                        // removeSelectedSongsFromQueue ignores its view.
                        if (item.getItemId() == R.id.remove_from_queue) {
                            removeSelectedSongsFromQueue(null);
                        }
                    } catch (Exception e) {
                    }

                    // Returning false reports the click to PopupMenu as unhandled.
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

    @Override
    public void onBackPressed() {
        returnToPlayingQueue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playing_queue);

        LinearLayout root = findViewById(R.id.root);
        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(org.videolan.R.id.bottom);
        headerText = findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        // The list is inflated on its own and handed to the pager as its single page, titled with
        // the songs string.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        try {
            preferences = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            // Read here so reloadTheme in onResume has preferences to work with; a missing key
            // gives theme 0.
            theme18 = preferences.getInt("theme", 0);
        } catch (Exception e) {
        }

        try {
            selectedSongs = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseButton = findViewById(R.id.play_pause);

        timer = new Timer();
        handler = new Handler();

        // TimerTask runs on a background thread, so each tick posts to the main-thread Handler
        // before touching views.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Play state and track are checked in separate try blocks so a failure
                            // in one does not skip the other.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();

                                if (playing) {
                                    playPauseButton.setImageResource(2131165373);
                                } else {
                                    playPauseButton.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (!currentSongId.equals(service.getCurrentUri())) {
                                currentSongId = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.getAlbumArt());

                                // Redraws the rows after the current song changes.
                                adapter.notifyDataSetChanged();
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

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                // The listener is removed before unbinding so the service holds no reference to
                // the destroyed activity.
                service.removeQueueListener((ChangeListener) this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
        }

        try {
            timer.cancel();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Storing the new intent lets restoreSelection read the extras of a reorder-to-front
            // launch instead of the first intent's.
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
            // The serviceBound guard keeps repeated resumes from binding again while a connection
            // is held.
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);

                startForegroundService(serviceIntent);

                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }

        reloadTheme();

        if (serviceBound) {
            // When already bound, onServiceConnected will not fire again, so extras from a newer
            // intent are applied here.
            restoreSelection();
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

    public void playPauseButtonClicked(View view) {
        try {
            // Chooses pause or resume from the state last polled by the timer, which can lag the
            // service by up to one 200 ms tick.
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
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
            Intent queue = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {
                queue.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(queue);
        } catch (Exception e) {
        }
    }

    public void removeSelectedSongsFromQueue(View view) {
        try {
            // Empty selection only shows a toast; a selection holding the playing song's path is
            // refused as a whole; otherwise every selected path is removed and the screen returns
            // to the queue.
            if (selectedSongs.size() > 0) {
                if (selectedSongs.contains(service.getCurrentUri())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
                } else {
                    service.removeFromQueues(selectedSongs);

                    Toast.makeText(getApplicationContext(), getString(R.string.removed_from_queue), Toast.LENGTH_SHORT).show();
                    returnToPlayingQueue();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    public void songClicked(View view) {
        try {
            if (isSelected(((ViewHolder) view.getTag()).dateText)) {
                // The loop removes every copy of the path, since remove deletes only one
                // occurrence per call.
                while (selectedSongs.remove(((ViewHolder) view.getTag()).dateText)) {
                }

                LinearLayout selector = view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedSongs.add(((ViewHolder) view.getTag()).dateText);

                LinearLayout selector = view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);
            }

            // Drops selected paths that are no longer listed before the count is shown.
            syncSelectedSongs();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));

            // Deselecting the last song leaves multi-select mode.
            if (selectedSongs.size() == 0) {
                returnToPlayingQueue();
            }

        } catch (Exception e) {
        }
    }

    public void reloadTheme() {
        try {
            theme18 = preferences.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }

    public void returnToPlayingQueue() {
        try {
            // Index and pixel offset of the first visible row let ActivityPlayingQueue restore the
            // same scroll position; with no rows getChildAt(0) returns null, the throw skips
            // starting the queue screen, and finish below still runs.
            int index = listView.getFirstVisiblePosition();
            int _top = listView.getChildAt(0).getTop();

            Intent queue = new Intent(getApplicationContext(), ActivityPlayingQueue.class);

            try {
                queue.putExtra("tmp1", index);
                queue.putExtra("tmp2", _top);
                // Marks this screen as the source for the receiving activity.
                queue.putExtra("intent_extra", "multiselect_playing_queue");
                queue.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(queue);
        } catch (Exception e) {
        }

        // Outside the try so this screen closes even when starting the queue screen fails.
        finish();
    }

    public void syncSelectedSongs() {
        try {
            // Walks displayedSongs rather than the selection, so the result is in queue order and
            // holds each listed path once. Example: selection [c, a, a, z] with listed [a, b, c]
            // becomes [a, c].
            ArrayList tmpList = new ArrayList();
            for (int i = 0; i < displayedSongs.size(); i++) {
                if (isSelected(displayedSongs.get(i).getPath()))
                    tmpList.add(displayedSongs.get(i).getPath());
            }
            selectedSongs.clear();
            selectedSongs.addAll(tmpList);
        } catch (Exception e) {
        }
    }

    public void refreshQueue() {
        try {
            // Saved before the adapter is replaced, because setAdapter resets the scroll.
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }

        try {
            orderedQueue = service.getOrderedQueue();
            displayedSongs = new ArrayList<>();

            for (int i = 0; i < orderedQueue.length; i++) {
                // Queue paths for which getSongByPath returns null are left out of the list.
                if (service.getSongByPath(orderedQueue[i]) != null) {
                    displayedSongs.add(service.getSongByPath(orderedQueue[i]));
                }
            }
        } catch (Exception e) {
        }

        try {
            // A fresh adapter over the new list; the activity is passed so rows can consult it.
            adapter = new MultiSelectPlayingQueueAdapter(ActivityMultiSelectPlayingQueue.this, displayedSongs);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    public void restoreSelection() {
        try {
            // Both offsets default to -1, which means no scroll position was passed.
            int songsListTopId = getIntent().getIntExtra("tmp1", -1);
            int songsListTop = getIntent().getIntExtra("tmp2", -1);
            String selected = getIntent().getStringExtra("tmp3");

            // Extras are removed after reading so a later resume does not apply them twice.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            if (songsListTopId != -1 && songsListTop != -1) {
                listView.setSelectionFromTop(songsListTopId, songsListTop);
            }

            if (selected != null) {
                // A song passed in the intent starts selected, and the header shows the new count.
                selectedSongs.add(selected);
                adapter.notifyDataSetChanged();

                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            }
        } catch (Exception e) {
        }
    }

    public void openPlayer() {
        try {
            Intent it = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // Reorder-to-front reuses a running player instead of stacking a new one.
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(it);
        } catch (Exception e) {
        }
    }

}
