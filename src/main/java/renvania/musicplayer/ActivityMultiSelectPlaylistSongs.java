/*
 * Lets the user pick several songs of one playlist and act on them together: play, shuffle, queue,
 * remove from the playlist, share or delete. onResume starts and binds MainService, and
 * onServiceConnected then loads the playlist into the list and applies any scroll position or
 * preselected song passed in the intent. The selection is kept as path strings in selectedSongs,
 * which each action hands to the service before returning to ActivityPlaylistSongs. A timer polls
 * the service every 200 ms to refresh the mini player, and deletion runs through DeleteTask, which
 * posts a PostDeleteAction back to the handler created in deleteFiles.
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
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.async.SetValueTask;
import renvania.musicplayer.async.UriListLoader;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;

/**
 * Registers itself with the service as a queue listener, so onToggled reloads the list and
 * onChanged closes this screen.
 */
public class ActivityMultiSelectPlaylistSongs extends LocalizedActivity implements ToggleListener, ChangeListener {

    MainService s;
    Intent si;
    Timer t;
    Handler h;
    /**
     * Polling task created and scheduled in onCreate and stopped through the timer in onDestroy.
     */
    TimerTask tt_ui;
    SharedPreferences pref9;
    ListView listView;
    MultiSelectSongAdapter adapter;
    /**
     * Paths of the selected songs, matched against ViewHolder.dateText on clicks and against
     * Song.getPath elsewhere; refreshSelectionFromSongs keeps it in playlist order.
     */
    ArrayList<String> selectedSongs;
    ArrayList<Song> songs;
    ImageView playPauseB, albumArt;
    TextView songName, artistName;
    LayoutInflater inflater;
    ViewPager vp;
    ViewPagerAdapter vpa;
    TextView headerText;
    Playlist playlist;

    /**
     * Scroll state saved before the adapter is replaced, so reloading the playlist does not jump
     * back to the top.
     */
    Parcelable listState;
    boolean isBound = false;
    /**
     * Flipped only by toggleSelectAll to decide whether the next call selects everything or clears
     * the selection.
     */
    boolean allSelected = false;
    boolean playing = false;
    String playlistName;
    /**
     * URI of the current song as last seen by the poller; it starts empty, so the first poll tick
     * always refreshes the mini player.
     */
    String c_id = "";

    /**
     * Index into wallpapers; -1 selects the custom wallpaper file, and any other out-of-range
     * value falls back to the first wallpaper.
     */
    int theme;

    int[] wallpapers = new int[]{R.drawable.z_bk_1, R.drawable.t_bk_1};

    public ActivityMultiSelectPlaylistSongs() {
        playlistName = "";
        theme = 0;
    }

    public void no_song_selected() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
    }

    /**
     * Records the first visible row and the pixel offset of its top so ActivityPlaylistSongs can
     * restore the same scroll position; REORDER_TO_FRONT brings an existing instance forward
     * instead of stacking a new one. If the list has no child views, getChildAt(0) throws, so no
     * intent is started, but finish() still runs because it sits outside the outer try.
     */
    public void returnToPlaylist() {
        try {
            int tmp1, tmp2;
            tmp1 = listView.getFirstVisiblePosition();
            tmp2 = listView.getChildAt(0).getTop();
            Intent i = new Intent(getApplicationContext(), ActivityPlaylistSongs.class);
            try {
                i.putExtra("tmp1", tmp1);
                i.putExtra("tmp2", tmp2);
                i.putExtra("intent_extra", "multiselect_playlist_songs");
                i.putExtra("playlist_name", playlistName);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ex) {
            }
            startActivity(i);
        } catch (Exception ex) {
        }
        finish();
    }

    /**
     * Runs after bindService in onResume: it stores the service, registers the queue listener,
     * reads the playlist name, and only then reloads the list and applies intent extras, because
     * applyPendingIntentExtras needs the adapter that reloadPlaylist installs.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            try {
                MainService.LocalBinder b = (MainService.LocalBinder) iservice;
                s = b.getService();
                isBound = true;
                s.addQueueListener(ActivityMultiSelectPlaylistSongs.this);
            } catch (Exception ex) {
            }

            try {
                // Read from the current intent, which onNewIntent may have replaced, so a reused
                // instance shows the newly requested playlist.
                playlistName = getIntent().getStringExtra("playlist_name");
            } catch (Exception ex) {
            }

            reloadPlaylist();
            applyPendingIntentExtras();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };

    /**
     * Rebuilds the adapter from the service's current copy of the playlist; the songs are put in a
     * new list so the adapter holds its own list instance. Each step has its own try, so a missing
     * playlist still lets the header and scroll restore run.
     */
    public void reloadPlaylist() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception ex) {
        }

        try {
            playlist = s.getPlaylist(playlistName);
            songs = new ArrayList<>();
            songs.addAll(playlist.getSongs());
        } catch (Exception ex) {
        }
        try {
            adapter = new MultiSelectSongAdapter(this, songs);
            listView.setAdapter(adapter);
        } catch (Exception ex) {
        }

        try {
            headerText.setText(playlistName);
        } catch (Exception ex) {
        }

        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception ex) {
        }
    }

    /**
     * Called from every onResume so a theme chosen on another screen is applied when this one
     * returns.
     */
    public void loadTheme() {
        try {
            theme = pref9.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Toggles the tapped row by the path kept in its ViewHolder and recolors the row's selector
     * directly without rebinding the adapter. For example, with 3 songs selected, tapping a
     * selected row leaves 2 and the header shows that count; deselecting the last one returns to
     * the playlist screen.
     */
    public void songClicked(View v) {
        try {
            if (isSelected(((ViewHolder) v.getTag()).dateText)) {
                selectedSongs.remove(((ViewHolder) v.getTag()).dateText);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedSongs.add(((ViewHolder) v.getTag()).dateText);
                ((LinearLayout) v.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }
            refreshSelectionFromSongs();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            if (selectedSongs.size() == 0) {
                returnToPlaylist();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the selection in playlist order and drops any path not in songs. For example,
     * selected [c, a] with songs [a, b, c] becomes [a, c], which decides which song
     * playSelectedSongs starts first.
     */
    public void refreshSelectionFromSongs() {
        try {
            ArrayList<String> valid_ones = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getPath())) {
                    valid_ones.add(songs.get(i).getPath());
                }
            }
            selectedSongs.clear();
            selectedSongs.addAll(valid_ones);
        } catch (Exception ex) {
        }
    }

    /**
     * Decides from the playing flag cached by the poller, so it can lag the real state by up to
     * one 200 ms tick.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (playing) {
                s.pausePlayback();
            } else {
                s.resumePlayback();
            }
        } catch (Exception ex) {
        }
    }

    public void bottomClicked(View v) {
        openPlayer();
    }

    /**
     * Inflates the shared multi-select menu and removes the four entries that are not offered on
     * this screen. The listener returns false for every item.
     */
    public void menuButtonClicked(View v) {
        try {
            PopupMenu p = new PopupMenu(ActivityMultiSelectPlaylistSongs.this, v);
            getMenuInflater().inflate(R.menu.menu_multi_select, p.getMenu());
            p.getMenu().removeItem(R.id.select_all);
            p.getMenu().removeItem(R.id.add_selected_to_favorites);
            p.getMenu().removeItem(R.id.remove_selected_from_favorites);
            p.getMenu().removeItem(R.id.add_selected_to_playlist);
            p.show();

            p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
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
                        } else if (item.getItemId() == R.id.remove_selected_from_playlist) {
                            removeSelectedSongsFromPlaylist(null);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedSongs(null);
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
     * True only when id equals the URI last recorded by the poller.
     */
    public boolean isCurrentSong(String id) {
        if (id.equals(c_id)) {
            return true;
        }
        return false;
    }

    public boolean isSelected(String id) {
        return selectedSongs.contains(id);
    }

    /**
     * Starts one randomly chosen selected song, then replaces the queue with all selected paths in
     * playlist order and labels it with the playlist name. The chosen index comes from nextInt
     * over the selection size, so with 4 selected it is 0 to 3.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (selectedSongs.size() > 0) {
                String[] valid_songs = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    valid_songs[i] = selectedSongs.get(i);
                }

                Random r = new Random();
                String song_to_play = selectedSongs.get(r.nextInt(selectedSongs.size()));

                s.playSong(song_to_play);
                s.resetQueues(valid_songs);
                s.setQueueTitle(playlistName);
                s.setQueueType(getString(R.string.playlist));
                s.setQueueModified(false);
                s.setQueueSelected(true);
                // Passes repeat mode 3 to the service, unlike playSelectedSongs, which leaves the
                // repeat mode untouched.
                s.setRepeatMode(3);

                returnToPlaylist();
            } else {
                no_song_selected();
            }
        } catch (Exception ex) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            s.restartOrPrevious();
        } catch (Exception ex) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            s.skipToNext();
        } catch (Exception ex) {
        }
    }

    public void openPlayer() {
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
     * Plays the first selected path, which is the earliest in playlist order after
     * refreshSelectionFromSongs, and makes the whole selection the new queue marked as unmodified.
     */
    public void playSelectedSongs(View v) {
        try {
            if (selectedSongs.size() > 0) {
                String[] valid_songs = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    valid_songs[i] = selectedSongs.get(i);
                }

                s.playSong(valid_songs[0]);
                s.resetQueues(valid_songs);
                s.setQueueTitle(playlistName);
                s.setQueueType(getString(R.string.playlist));
                s.setQueueModified(false);
                s.setQueueSelected(true);

                returnToPlaylist();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                no_song_selected();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Inserts the selection right after the current song through enqueueNext, leaving the rest of
     * the queue in place.
     */
    public void playSelectedSongsNext(View v) {
        try {
            if (selectedSongs.size() > 0) {
                String[] valid_songs = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    valid_songs[i] = selectedSongs.get(i);
                }
                s.enqueueNext(valid_songs);
                returnToPlaylist();
            } else {
                no_song_selected();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Appends the selection to the end of the queue through enqueueLast.
     */
    public void addSelectedSongsToQueue(View v) {
        try {
            if (selectedSongs.size() > 0) {
                String[] valid_songs = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    valid_songs[i] = selectedSongs.get(i);
                }
                s.enqueueLast(valid_songs);
                returnToPlaylist();
            } else {
                no_song_selected();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Hands the selectedSongs list itself to the service together with the playlist name.
     */
    public void removeSelectedSongsFromPlaylist(View v) {
        try {
            if (selectedSongs.size() > 0) {
                s.removeSongsFromPlaylist(playlistName, selectedSongs);
                returnToPlaylist();
            } else {
                no_song_selected();
            }
        } catch (Exception ex) {
        }
    }

    public void shareSelectedSongs(View v) {
        try {
            if (selectedSongs.size() > 0) {
                returnToPlaylist();

                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < selectedSongs.size(); i++) {
                    Uri u = Uri.parse(selectedSongs.get(i));
                    uris.add(u);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                no_song_selected();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only checks for an empty selection; confirmDelete checks again before it shows the dialog.
     */
    public void checkAndDeleteSelectedSongs(View v) {
        try {
            if (selectedSongs.size() == 0) {
                no_song_selected();
                return;
            }
            confirmDelete();
        } catch (Exception ex) {
        }

    }

    /**
     * Nothing is deleted until the user confirms with the positive button.
     */
    public void confirmDelete() {
        try {
            if (selectedSongs.size() > 0) {
                AlertDialog.Builder b = new AlertDialog.Builder(ActivityMultiSelectPlaylistSongs.this);
                b.setMessage(getResources().getString(R.string.delete_songs));
                b.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Passes the live selectedSongs list, so it reflects any change made while
                        // the dialog was open.
                        deleteFiles(selectedSongs);
                    }
                });
                b.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                b.show();
            } else {
                no_song_selected();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a non-cancelable waiting dialog, turns each path into a Uri, and creates a Handler on
     * the calling thread so DeleteTask can post its result back to it. The projection is null and
     * the sort order empty, so the loader base class receives only the context and the URIs.
     */
    public void deleteFiles(final ArrayList<String> paths) {
        LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(ll);
        b.setCancelable(false);
        final AlertDialog dialog = b.show();

        ArrayList temp = new ArrayList();
        for (int i = 0; i < paths.size(); i++) {
            temp.add(Uri.parse(paths.get(i)));
        }
        Handler handler = new Handler();


        new DeleteTask(ActivityMultiSelectPlaylistSongs.this, this, temp, null, "", handler, dialog, paths).start();
    }

    /**
     * Consumes one-shot extras: tmp1 and tmp2 restore the scroll position, and tmp3 preselects one
     * song path. They are removed right after reading, so a later onResume does not apply them
     * again. For example, tmp1=5 and tmp2=-12 put row 5 at 12 px above the top; a default of -1
     * counts as absent, so an offset of exactly -1 is skipped as well.
     */
    public void applyPendingIntentExtras() {
        try {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            String tmp3 = getIntent().getStringExtra("tmp3");
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");
            if (tmp1 != -1 && tmp2 != -1) {
                listView.setSelectionFromTop(tmp1, tmp2);
            }

            if (tmp3 != null) {
                selectedSongs.add(tmp3);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * When everything is already selected it clears the selection and leaves; otherwise it selects
     * every playlist path. The following refresh keeps the result in playlist order and updates
     * the header count.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedSongs.clear();
                allSelected = false;
                returnToPlaylist();
            } else {
                selectedSongs.clear();
                for (int i = 0; i < songs.size(); i++) {
                    selectedSongs.add(songs.get(i).getPath());
                }
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            refreshSelectionFromSongs();
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
        } catch (Exception ex) {
        }
    }

    /**
     * The row's menu button toggles the selection of its parent row instead of opening a menu.
     */
    public void openSongMenu(View v) {
        View p = (View) v.getParent();
        songClicked(p);
    }

    public void backButtonClicked(View v) {
        returnToPlaylist();
    }

    /**
     * Colors the system bars and picks the window background from theme: 0 or 1 uses the matching
     * built-in wallpaper, -1 uses the custom wallpaper file, and any other value uses the first
     * wallpaper.
     */
    public void applyWindowTheme(Activity a) {
        try {
            Window w = a.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(a.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(a.getResources().getColor(R.color.bottomNavColorMax));
            if (theme >= 0 && theme < wallpapers.length) {
                w.setBackgroundDrawableResource(wallpapers[theme]);
            } else if (theme == -1) {
                // If the custom file does not exist, the background is left as it was.
                File f = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    Drawable d = new BitmapDrawable(bitmap);
                    w.setBackgroundDrawable(d);
                }
            } else {
                w.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Back leaves through returnToPlaylist, so the playlist screen gets the scroll position.
     */
    @Override
    public void onBackPressed() {
        returnToPlaylist();
    }

    /**
     * Builds the screen: the list view is inflated by hand and shown as the only page of a
     * ViewPager. The selection list and theme are set up before the poll timer starts, so the
     * poller never sees them unset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playlist_songs);

        LinearLayout root = findViewById(R.id.root);

        LinearLayout header = findViewById(R.id.header);
        LinearLayout bottom = findViewById(org.videolan.R.id.bottom);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent because ViewPagerAdapter is given the view to place.
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        vp = findViewById(R.id.viewpager);
        vpa = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{listView});

        vp.setAdapter(vpa);
        try {
            pref9 = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme = pref9.getInt("theme", 0);
        } catch (Exception ex) {
        }

        try {
            selectedSongs = new ArrayList<>();
        } catch (Exception ex) {
        }

        albumArt = findViewById(R.id.album_art);
        headerText = findViewById(R.id.header_txt);
        songName = findViewById(R.id.song_name);
        artistName = findViewById(R.id.artist_name);
        playPauseB = findViewById(R.id.play_pause);

        // The first tick runs after 100 ms and then every 200 ms; each tick posts to h so the view
        // updates run on the thread that created h in onCreate.
        t = new Timer();
        h = new Handler();
        tt_ui = new TimerTask() {
            @Override
            public void run() {
                h.post(new Runnable() {
                    public void run() {
                        try {
                            // Changes the play/pause icon only when the service state differs from
                            // the cached flag, so most ticks do no view work.
                            if (playing != s.isPlaying()) {
                                playing = s.isPlaying();
                                if (playing) {
                                    playPauseB.setImageResource(R.drawable.pause_1);
                                } else {
                                    playPauseB.setImageResource(R.drawable.play_1);
                                }
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            // When the current URI changes, it updates the title, artist and album
                            // art and rebinds the rows now that c_id has changed. Before the
                            // service is bound, s is null and the exception is swallowed until the
                            // next tick.
                            if (!c_id.equals(s.getCurrentUri())) {
                                c_id = s.getCurrentUri();
                                songName.setText(s.getCurrentTitle());
                                artistName.setText(s.getCurrentArtist());
                                albumArt.setImageBitmap(s.getAlbumArt());
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        };
        t.schedule(tt_ui, 100, 200);
    }

    /**
     * Unregisters the queue listener before unbinding, while s is still usable, and cancels the
     * timer so no more ticks are posted.
     */
    @Override
    public void onDestroy() {
        try {
            if (isBound) {
                s.removeQueueListener(this);
                unbindService(serviceConnection);
                isBound = false;
            }
        } catch (Exception ex) {
        }
        try {
            t.cancel();
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so onServiceConnected and applyPendingIntentExtras read the new
     * extras.
     */
    @Override
    protected void onNewIntent(Intent i) {
        try {
            setIntent(i);
        } catch (Exception ex) {
        }
        super.onNewIntent(i);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Binds only when not already bound. If the service is already connected, the extras are
     * applied here; otherwise onServiceConnected applies them once it connects.
     */
    @Override
    public void onResume() {
        try {
            if (!isBound) {
                si = new Intent(ActivityMultiSelectPlaylistSongs.this, MainService.class);
                startForegroundService(si);
                bindService(si, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
        }

        loadTheme();
        if (isBound) {
            applyPendingIntentExtras();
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

    /**
     * Reloads the list from the service whenever the queue listener is toggled.
     */
    @Override
    public void onToggled(boolean toggleState) {
        reloadPlaylist();
    }

    /**
     * Any queue change reported by the service closes this screen.
     */
    @Override
    public void onChanged(boolean queueTypeChanged) {
        finish();
    }

    /**
     * Deletes each URI through DocumentFile and counts how many deletions succeed and how many
     * fail. Its context and uris come from the UriListLoader constructor.
     */
    class DeleteTask extends UriListLoader {

        final ActivityMultiSelectPlaylistSongs activity;
        final Handler handler;
        final AlertDialog dialog;
        final ArrayList paths;

        DeleteTask(final ActivityMultiSelectPlaylistSongs activity, Context context, ArrayList uris, ArrayList projection, String sortOrder, Handler handler, AlertDialog dialog, ArrayList paths) {
            super(context, uris, projection, sortOrder);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public void run() {
            // Any exception, including one from a URI that cannot be resolved, counts as a
            // failure, so success plus failed always equals the number of URIs.
            int success = 0;
            int failed = 0;
            for (int i = 0; i < uris.size(); i++) {
                try {
                    androidx.documentfile.provider.DocumentFile f = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, (Uri) uris.get(i));
                    if (f.delete()) {
                        success++;
                    } else {
                        failed++;
                    }
                } catch (Exception ex) {
                    failed++;
                }
            }
            // Posts the counts back to the handler from deleteFiles so the dialog, toast and
            // service update happen on that handler's thread.
            handler.post(new PostDeleteAction(this, success, failed));
        }
    }

    /**
     * Receives the two counts from DeleteTask and hands them to SetValueTask; it closes the
     * waiting dialog, reports the result and leaves the screen.
     */
    class PostDeleteAction extends SetValueTask {

        final DeleteTask task;

        PostDeleteAction(final DeleteTask task, final int success, final int failed) {
            super(success, failed);
            this.task = task;
        }

        @Override
        public void run() {
            task.dialog.cancel();
            // A nonzero inherited value selects the failure message formatted with that value;
            // zero shows the success message.
            String message = value != 0 ? String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value) : task.activity.getString(R.string.deleted_successfully);
            Toast.makeText(task.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            // Hands the original path strings to the service, then returns to the playlist screen.
            task.activity.s.removeSongs(task.paths);
            task.activity.returnToPlaylist();
        }
    }
}
