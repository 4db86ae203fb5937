/*
 * Lets the user pick songs from the player service's current queue and remove them together, while
 * a bottom bar mirrors what is playing. On resume the activity starts and binds MainService; once
 * connected it registers as a queue listener, builds the list from the service's queue paths and
 * applies any scroll position or preselected song passed in the intent. Selection is kept as a
 * list of song paths, which the list adapter reads back through isSelected and isCurrentSong. A
 * timer polls the service on the UI thread to refresh the play button and song details. Leaving
 * always goes back to ActivityPlayingQueue2 with the scroll position and finishes this screen.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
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
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * As a ToggleListener it rebuilds the list; as a ChangeListener it closes itself.
 */
public class ActivityMultiSelectPlayingQueue2 extends LocalizedActivity implements ToggleListener, ChangeListener {
    Handler uiHandler;
    Intent serviceIntent;
    /**
     * Null until onServiceConnected runs; every call through it sits in a try block, so before
     * binding those calls land in the catch and do nothing.
     */
    MainService playerService;
    boolean isBound = false;
    ListView queueListView;
    ArrayList<Song> queueItems;
    MultiSelectPlayingQueueAdapter queueAdapter;
    TimerTask refreshTask;
    Timer refreshTimer;
    String[] queueUris;
    boolean isPlaying = false;
    /**
     * Compared with the service's current path on every poll; a difference refreshes the
     * now-playing text and the list highlight.
     */
    String currentSongId = "";
    TextView headerText;
    /**
     * 0 or 1 picks an entry of themeBackgrounds, -1 picks the saved custom wallpaper file, and any
     * other value falls back to the first entry.
     */
    int themeIndex = 0;
    SharedPreferences settings;
    ImageView playPauseImage, albumArtImage;
    TextView songNameText, artistNameText;
    /**
     * Paths of the chosen songs; rebuildSelection keeps this in queue order and drops paths that
     * are no longer in the queue.
     */
    ArrayList<String> selectedSongs;
    LayoutInflater inflater;
    /**
     * Scroll state captured before the adapter is replaced, so a reload does not jump back to the
     * top.
     */
    Parcelable listState;
    ViewPagerAdapter adapter;
    ViewPager viewPager;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                playerService = binder.getService();
                isBound = true;
                // Paired with removeQueueListener in onDestroy.
                playerService.addQueueListener((ChangeListener) ActivityMultiSelectPlayingQueue2.this);
            } catch (Exception ignored) {

            }
            // Order matters: reloadSongs creates the adapter and fills the list, which
            // handleIntentExtras needs before it can scroll or mark a song.
            reloadSongs();
            handleIntentExtras();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the next onResume sees it false and binds again.
            isBound = false;
        }
    };

    int[] themeBackgrounds = new int[]{
            R.drawable.z_bk_1,
            2131165412,
    };

    /**
     * The reorder flag brings an existing player activity to the front instead of stacking a new
     * one.
     */
    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {
            }
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Replacing the stored intent lets handleIntentExtras read the extras of the newest
            // launch rather than the first one.
            setIntent(intent);
        } catch (Exception ignored) {

        }
        super.onNewIntent(intent);
    }

    /**
     * Reads tmp1 as first visible row, tmp2 as that row's pixel offset and tmp3 as a song path to
     * preselect, then deletes them so a later onResume does not apply them twice. For example
     * tmp1=12 and tmp2=-30 puts row 12 thirty pixels above the top edge.
     */
    public void handleIntentExtras() {
        try {
            int extra1 = getIntent().getIntExtra("tmp1", -1);
            int extra2 = getIntent().getIntExtra("tmp2", -1);
            String extra3 = getIntent().getStringExtra("tmp3");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            // -1 is the default for an absent extra, so scrolling needs both values.
            if (extra1 != -1 && extra2 != -1) {
                queueListView.setSelectionFromTop(extra1, extra2);
            }
            if (extra3 != null) {
                selectedSongs.add(extra3);
                queueAdapter.notifyDataSetChanged();
                // The header shows the count of selected paths after the addition.
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * isPlaying is the value from the last poll, so a tap acts on that state, not on one queried
     * now.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (isPlaying) {
                playerService.pausePlayback();
            } else {
                playerService.resumePlayback();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playing_queue_2);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(org.videolan.R.id.bottom);
        headerText = (TextView) findViewById(R.id.header_txt);
        inflater = LayoutInflater.from(ActivityMultiSelectPlayingQueue2.this);
        // The list is inflated on its own and handed to the ViewPagerAdapter as its single page,
        // titled with the songs string.
        queueListView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new ViewPagerAdapter(1,
                new String[]{getString(R.string.songs)},
                new View[]{queueListView});
        viewPager.setAdapter(adapter);
        try {
            // Mode 0 is Context.MODE_PRIVATE.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            themeIndex = settings.getInt("theme", 0);
        } catch (Exception ignored) {
        }
        try {
            selectedSongs = new ArrayList<>();
        } catch (Exception ignored) {

        }
        albumArtImage = (ImageView) findViewById(R.id.album_art);
        songNameText = (TextView) findViewById(R.id.song_name);
        artistNameText = (TextView) findViewById(R.id.artist_name);
        playPauseImage = (ImageView) findViewById(R.id.play_pause);
        refreshTimer = new Timer();
        uiHandler = new Handler();
        // Polls the service for play state and current song changes
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's background thread; posting to uiHandler, which
                // was created on the main thread here, moves the view updates onto the UI thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The icon is only reset when the polled state differs from the cached
                            // one.
                            if (isPlaying != playerService.isPlaying()) {
                                isPlaying = playerService.isPlaying();
                                if (isPlaying) {
                                    playPauseImage.setImageResource(2131165373);
                                } else {
                                    playPauseImage.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ignored) {

                        }
                        try {
                            if (!currentSongId.equals(playerService.getCurrentUri())) {
                                currentSongId = playerService.getCurrentUri();
                                songNameText.setText(playerService.getCurrentTitle());
                                artistNameText.setText(playerService.getCurrentArtist());
                                albumArtImage.setImageBitmap(playerService.getAlbumArt());
                                // Redraws rows so the adapter can move the now-playing highlight
                                // via isCurrentSong.
                                queueAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
            }
        };
        // First poll after 100 ms, then every 200 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    /**
     * Refuses when the selection contains the playing song's path; otherwise the service drops
     * every selected path and the screen returns to the normal queue.
     */
    public void removeSelectedSongsFromQueue(View v) {
        try {
            if (selectedSongs.size() > 0) {
                if (selectedSongs.contains(playerService.getCurrentUri())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.currently_playing_song_can_not_be_removed_from_queue), Toast.LENGTH_SHORT).show();
                } else {
                    playerService.removeFromQueues(selectedSongs);
                    Toast.makeText(getApplicationContext(), getString(R.string.removed_from_queue), Toast.LENGTH_SHORT).show();
                    returnToPlayingQueue();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {

        }
    }

    public void queueClicked(View v) {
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

    public void menuButtonClicked(View v) {
        try {
            PopupMenu popup = new PopupMenu(ActivityMultiSelectPlayingQueue2.this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select_playing_queue, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Shares the same path as a direct button press, passing a null view.
                        if (item.getItemId() == R.id.remove_from_queue) {
                            removeSelectedSongsFromQueue(null);
                        }
                    } catch (Exception ignored) {

                    }
                    // Returning false tells PopupMenu the click was not consumed here.
                    return false;
                }
            });
        } catch (Exception ignored) {

        }
    }

    public void backButtonClicked(View v) {
        returnToPlayingQueue();
    }

    /**
     * Saves the first visible row and the top pixel of the first child so ActivityPlayingQueue2
     * can restore the same scroll. With an empty list getChildAt(0) is null, the try block is
     * abandoned and no activity is started, yet finish still runs.
     */
    public void returnToPlayingQueue() {
        try {
            int index = queueListView.getFirstVisiblePosition();
            int top = queueListView.getChildAt(0).getTop();
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue2.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                // Tells the receiving screen which activity sent it back.
                intent.putExtra("intent_extra", "multiselect_playing_queue_2");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {

            }
            startActivity(intent);
        } catch (Exception ignored) {
        }
        // Outside the try so this screen closes even if starting the next one failed.
        finish();
    }

    /**
     * Rebuilds selectedSongs by walking the queue, so the result follows queue order and holds
     * each queued path at most once. Example: queue paths a, b, c with selection c, x, a gives a,
     * c.
     */
    public void rebuildSelection() {
        try {
            ArrayList<String> newSelection = new ArrayList<>();
            for (int i = 0; i < queueItems.size(); i++) {
                if (isSelected(queueItems.get(i).getPath())) {
                    newSelection.add(queueItems.get(i).getPath());
                }
            }
            // Clearing and refilling keeps the same list object the rest of the activity holds.
            selectedSongs.clear();
            selectedSongs.addAll(newSelection);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds queueItems by resolving each queue path through the service, puts a new adapter on
     * the list, and restores the scroll state saved first.
     */
    public void reloadSongs() {
        try {
            listState = queueListView.onSaveInstanceState();
        } catch (Exception ignored) {
        }
        try {
            queueUris = playerService.getQueueUris();
            queueItems = new ArrayList<>();
            for (int i = 0; i < queueUris.length; i++) {
                // Paths the service cannot resolve are skipped, so queueItems can be shorter than
                // queueUris.
                if (playerService.getSongByPath(queueUris[i]) != null) {
                    queueItems.add(playerService.getSongByPath(queueUris[i]));
                }
            }
        } catch (Exception ignored) {

        }
        try {
            queueAdapter = new MultiSelectPlayingQueueAdapter(ActivityMultiSelectPlayingQueue2.this, queueItems);
            queueListView.setAdapter(queueAdapter);
        } catch (Exception ignored) {

        }
        try {
            queueListView.onRestoreInstanceState(listState);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called by the adapter per row to choose the selected or unselected background.
     */
    public boolean isSelected(String uri) {
        return selectedSongs.contains(uri);
    }

    public void songClicked(View view) {
        try {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();
            // The view holder's dateText carries the row's song path, which is what selectedSongs
            // stores.
            if (isSelected(viewHolder.dateText)) {
                // ArrayList.remove drops one occurrence per call, so the loop repeats until none
                // are left.
                while (selectedSongs.remove(viewHolder.dateText)) {
                }
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedSongs.add(viewHolder.dateText);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }
            // Tidies the list after the toggle so the header count matches queued paths only.
            rebuildSelection();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            // Deselecting the last song leaves multi-select mode.
            if (selectedSongs.size() == 0) {
                returnToPlayingQueue();
            }
        } catch (Exception ignored) {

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

    public void prevButtonClicked(View v) {
        try {
            playerService.restartOrPrevious();
        } catch (Exception ignored) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            playerService.skipToNext();
        } catch (Exception ignored) {
        }
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    /**
     * Compared against the path cached by the last poll, not against the service directly.
     */
    public boolean isCurrentSong(String uri) {
        return uri.equals(currentSongId);
    }

    @Override
    public void onDestroy() {
        try {
            // Unbind only when bound; unbinding an unbound connection throws, which the catch
            // would swallow.
            if (isBound) {
                playerService.removeQueueListener((ChangeListener) this);
                unbindService(serviceConnection);
                isBound = false;
            }
        } catch (Exception ignored) {
        }
        try {
            // Stops future polls; without this the task would keep posting to views of a destroyed
            // activity.
            refreshTimer.cancel();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Re-reads the theme on each resume so a change made on another screen shows here.
     */
    public void reloadTheme() {
        try {
            themeIndex = settings.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        try {
            if (!isBound) {
                // Starting the service as well as binding keeps it alive after this activity
                // unbinds; BIND_AUTO_CREATE creates it if needed.
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ignored) {
        }
        reloadTheme();
        // When already bound, onServiceConnected will not fire again, so extras delivered through
        // onNewIntent are applied here.
        if (isBound) handleIntentExtras();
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

    @Override
    public void onToggled(boolean on) {
        // A queue toggle from the service rebuilds the list in place.
        reloadSongs();
    }

    /**
     * Any change event closes this screen.
     */
    @Override
    public void onChanged(boolean enter) {
        finish();
    }

    /**
     * Colours the status and navigation bars and sets the window background from themeIndex.
     */
    public void applyWindowTheme(Activity v) {
        try {
            Window window = v.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(v.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(v.getResources().getColor(R.color.bottomNavColorMax));
            // The bounds check keeps an out-of-range index from reaching the array.
            if (themeIndex >= 0 && themeIndex < themeBackgrounds.length) {
                window.setBackgroundDrawableResource(themeBackgrounds[themeIndex]);
            } else if (themeIndex == -1) {
                // If the custom wallpaper file is absent, the window background is left as it is.
                File file = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Drawable d = new BitmapDrawable(myBitmap);
                    window.setBackgroundDrawable(d);
                }
            } else {
                window.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception ignored) {

        }
    }
}
