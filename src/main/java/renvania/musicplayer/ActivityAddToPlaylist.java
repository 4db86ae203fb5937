/*
 * Lets the user pick songs from the service's visible song list and add them to the playlist named
 * by the launching intent's "playlist_name" extra. onResume starts and binds MainService.
 * onServiceConnected registers the activity as a queue listener, reads the playlist name, shows
 * the selection count and calls reloadSongs, which copies and sorts the songs into a
 * MultiSelectSongAdapter inside a one-page ViewPager. Tapping a row toggles its key in
 * selectedSongs. The OK button sends the selection to the service and closes the screen. A timer
 * ticks every 200 ms and posts to the UI thread to keep the bottom player's play state, title,
 * artist and art in step with the service. A reported queue change closes the screen.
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
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;

public class ActivityAddToPlaylist extends LocalizedActivity implements ToggleListener, ChangeListener {

    ListView songList;
    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;
    LayoutInflater inflater;

    // variables
    SharedPreferences preferences;
    Intent serviceIntent;
    MainService service;
    /**
     * Becomes true only in onServiceConnected; onResume checks it before starting and binding the
     * service again.
     */
    boolean isBound = false;
    MultiSelectSongAdapter adapter;
    /**
     * Last play state shown on the play/pause button; each timer tick compares it with the service
     * and swaps the icon only when the two differ.
     */
    boolean isPlaying = false;
    /**
     * Starts empty, so the first tick that reads a current uri from the service fills in the
     * title, artist and art; isCurrent compares against it.
     */
    String currentSongPath = "";
    int theme3 = 0;
    /**
     * Stays empty until onServiceConnected copies the intent extra into it; addSongsToPlaylist
     * passes it to the service.
     */
    String playlistName = "";
    TextView songNameText;
    TextView artistNameText;
    TextView headerText;
    ImageView albumArt;
    ImageView playPauseView;

    /**
     * Holds the keys of the selected rows; songClicked adds a key only when it is absent, so taps
     * never create duplicates.
     */
    ArrayList<String> selectedSongs;
    /**
     * Null until reloadSongs runs; syncSelection throws on null, the exception is caught, and the
     * selection stays as it was.
     */
    ArrayList<Song> songs;
    // handlers
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * Created on the UI thread in onCreate, so the runnables the timer posts through it touch
     * views on that thread and not on the timer's own thread.
     */
    Handler handler;

    // restore variables
    Parcelable listState;

    int backgroundIds[] = {R.drawable.z_bk_1, 2131165412};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_add_to_playlist);

        // bind views
        LinearLayout rootLayout = findViewById(R.id.root);
        LinearLayout headerLayout = findViewById(R.id.header);
        LinearLayout bottomLayout = findViewById(org.videolan.R.id.bottom);
        inflater = LayoutInflater.from(this);
        // Inflated with no parent, because the pager adapter, not the activity layout, adds it to
        // the view tree.
        songList = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = findViewById(R.id.viewpager);

        // single page holding the song list
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songList});
        // The adapter is built with a single page titled with the songs string, and the list is
        // its only view.
        viewPager.setAdapter(pagerAdapter);
        // init variables
        try {
            preferences = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme3 = preferences.getInt("theme", 0);
        } catch (Exception ex) {
        }

        // init selection
        try {
            // Created in onCreate, before the service connects, so the header update in
            // onServiceConnected can already read its size.
            selectedSongs = new ArrayList<>();
        } catch (Exception ex) {
        }

        // bind views
        albumArt = findViewById(R.id.album_art);
        headerText = findViewById(R.id.header_txt);
        songNameText = findViewById(R.id.song_name);
        artistNameText = findViewById(R.id.artist_name);
        playPauseView = findViewById(R.id.play_pause);

        // init handlers
        refreshTimer = new Timer();
        handler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // run on the ui thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // if music's state changed refresh ui
                        try {
                            // Before binding, service is null and this throws; the catch skips the
                            // tick, so the button shows nothing until the connection is made.
                            if (isPlaying != service.isPlaying()) {
                                isPlaying = service.isPlaying();
                                if (isPlaying) {
                                    playPauseView.setImageResource(2131165373);
                                } else {
                                    playPauseView.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ex) {
                        }

                        // if song changed refresh the information
                        try {
                            // Every step below runs only when the service reports a different
                            // current uri, which spares the views from being redrawn every 200 ms.
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                currentSongPath = service.getCurrentUri();
                                songNameText.setText(service.getCurrentTitle());
                                artistNameText.setText(service.getCurrentArtist());
                                albumArt.setImageBitmap(service.getAlbumArt());
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        };
        // The first run comes after 100 ms, then one every 200 ms, until onDestroy cancels the
        // timer.
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // onServiceConnected reads "playlist_name" through getIntent, so storing the newest
            // intent makes that read see it.
            setIntent(intent);
        } catch (Exception ex) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // init service
        try {
            // bind or launch
            if (!isBound) {
                serviceIntent = new Intent(this, MainService.class);
                // The service is started before it is bound, so it keeps running after this screen
                // unbinds.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }

        // setup theme
        refreshTheme();

        // super
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // unbind from service
        try {
            if (isBound) {
                // The listener is removed before unbinding so the service no longer calls
                // onChanged on this activity.
                service.removeQueueListener(this);
                unbindService(connection);
                isBound = false;
            }
        } catch (Exception ex) {
        }

        // stop handlers
        try {
            // Cancelling stops future ticks; a runnable already posted to the handler can still
            // run once.
            refreshTimer.cancel();
        } catch (Exception ex) {
        }

        // super
        super.onDestroy();
    }

    public void backButtonClicked(View view) {
        closeActivity();
    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    public void menuButtonClicked(View view) {
        try {
            // setup popup menu
            PopupMenu popupMenu = new PopupMenu(ActivityAddToPlaylist.this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main_add_to_playlist, popupMenu.getMenu());

            // show menu
            popupMenu.show();

            // bind to item click event
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        item.getItemId();
                    } catch (Exception ex) {
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
        }
    }

    public void nextButtonClicked(View view) {
        try {
            // Before the service connects, service is null and the click does nothing because the
            // exception is caught.
            service.skipToNext();
        } catch (Exception ex) {
        }
    }

    public void okClicked(View view) {
        addSongsToPlaylist();
    }

    public void openSongMenu(View view) {
        // The clicked control sits inside a row, and the row carries the ViewHolder tag, so the
        // row is passed on for toggling.
        View parent = (View) view.getParent();
        songClicked(parent);
    }

    public void playPauseButtonClicked(View view) {
        try {
            // Uses the cached state, which can trail the service by up to one 200 ms tick.
            if (isPlaying) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception ex) {
        }
    }

    public void prevButtonClicked(View view) {
        try {
            service.restartOrPrevious();
        } catch (Exception ex) {
        }
    }

    public void songClicked(View view) {
        try {
            // check if selected or unselected
            if (isSelected(((ViewHolder) view.getTag()).dateText)) {
                // remove
                selectedSongs.remove(((ViewHolder) view.getTag()).dateText);
                LinearLayout selector = view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                // add
                selectedSongs.add(((ViewHolder) view.getTag()).dateText);
                LinearLayout selector = view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);
            }

            // check if selected songs are still in the list
            syncSelection();

            // update text
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
        } catch (Exception ex) {
        }
    }

    public void addSongsToPlaylist() {
        try {
            // With nothing selected, the screen stays open and only a toast is shown.
            if (selectedSongs.size() > 0) {
                // add selected songs
                service.addSongsToPlaylist(playlistName, selectedSongs);

                // finish activity
                closeActivity();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any failure in the service call is shown to the user as a toast with the exception's
            // message, and the screen stays open.
            Toast.makeText(getApplicationContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void refreshTheme() {
        try {
            // Reading the preference again on each resume picks up a theme changed elsewhere; if
            // preferences is null the window is left unchanged.
            theme3 = preferences.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ex) {
        }
    }

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            // For example, theme3 = 1 uses backgroundIds[1], -1 loads the user's wallpaper file if
            // it exists, and 9 falls back to backgroundIds[0].
            if (theme3 >= 0 && theme3 < backgroundIds.length) {
                window.setBackgroundDrawableResource(backgroundIds[theme3]);
            } else if (theme3 == -1) {
                File customWallpaperPath = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (customWallpaperPath.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(customWallpaperPath.getAbsolutePath());
                    Drawable drawable = new BitmapDrawable(bitmap);
                    window.setBackgroundDrawable(drawable);
                }
            } else {
                window.setBackgroundDrawableResource(backgroundIds[0]);
            }
        } catch (Exception ex) {
        }
    }

    public void closeActivity() {
        finish();
    }

    public void syncSelection() {
        try {
            // check which ones are still in the list
            ArrayList<String> temp = new ArrayList<>();

            // find selected ones
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getPath())) {
                    temp.add(songs.get(i).getPath());
                }
            }

            // replace with old, valid and selected ones
            selectedSongs.clear();
            selectedSongs.addAll(temp);
        } catch (Exception ex) {
        }
    }

    public void reloadSongs() {
        // save list state
        try {
            // The scroll position is saved before the adapter is replaced so the list can return
            // to where the user was.
            listState = songList.onSaveInstanceState();
        } catch (Exception ex) {
        }

        // get songs
        try {
            songs = new ArrayList<>();
            // Copying into a new list means the sort below reorders only this list and not the
            // collection the service returned.
            songs.addAll(service.getVisibleSongs());

            // sort songs
            songs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song k1, Song k2) {
                    // Comparing upper-cased titles sorts without regard to case, so "apple" comes
                    // before "Banana".
                    return k1.getTitle().toUpperCase().compareTo(k2.getTitle().toUpperCase());
                }
            });
        } catch (Exception ex) {
        }

        // show them
        try {
            // A new adapter is made on every reload, so the list shows the freshly sorted songs.
            adapter = new MultiSelectSongAdapter(this, songs);
            songList.setAdapter(adapter);
        } catch (Exception ex) {
        }

        // restore scroll
        try {
            // Restores the position saved above after the new adapter is set.
            songList.onRestoreInstanceState(listState);
        } catch (Exception ex) {
        }
    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // bring a running player to the front
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public boolean isSelected(String path) {
        // A linear search over the selected keys, using String.equals.
        return selectedSongs.contains(path);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onChanged(boolean fileChanged) {
        finish();
    }

    public boolean isCurrent(String path) {
        // Compares with the uri cached by the last timer tick that saw a change, not with a fresh
        // value from the service.
        return path.equals(currentSongPath);
    }

    @Override
    public void onToggled(boolean validSelection) {
        // Any toggle notification reloads and re-sorts the whole list; validSelection is not read.
        reloadSongs();
    }

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            try {
                // If the cast or registration fails, the header step and reloadSongs below still
                // run, because each step has its own try block.
                MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
                service = binder.getService();
                isBound = true;

                // register as listener
                service.addQueueListener(ActivityAddToPlaylist.this);
            } catch (Exception ex) {
            }

            // update page header
            try {
                // getStringExtra returns null when the extra is absent, and that null becomes the
                // playlist name.
                playlistName = getIntent().getStringExtra("playlist_name");
                // Shows the selection count as soon as the connection is made, which is 0 on a
                // fresh screen.
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            } catch (Exception ex) {
            }

            // show songs
            reloadSongs();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onResume start and bind the service again after the
            // connection is lost.
            isBound = false;
        }
    };
}
