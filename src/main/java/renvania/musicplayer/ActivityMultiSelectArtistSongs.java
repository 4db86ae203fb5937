/*
 * Multi-selection screen for one artist's songs, where the user picks songs from a list and then
 * plays, shuffles, queues, adds to a playlist, shares or deletes them. On resume it starts and
 * binds MainService. Once connected, it reads the artist name from the intent, loads that artist's
 * songs into a one-page pager list, and applies any scroll position or preselected path carried as
 * intent extras. The selection is held as a list of song paths, which the adapter reads through
 * isSelected and isCurrentSong. A timer posts to the main thread every 200 ms to keep the play
 * button and now-playing bar in step with the service. Most actions end in goBackToArtistSongs,
 * which reopens ActivityArtistSongs with the current scroll position and finishes this activity.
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
import android.widget.EditText;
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
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

public class ActivityMultiSelectArtistSongs extends LocalizedActivity implements ToggleListener, ChangeListener {

    /**
     * Set only in onServiceConnected, so until the binding completes it is null; calls through it
     * throw and are caught by the surrounding try blocks.
     */
    MainService service;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    ListView songList;
    MultiSelectSongAdapter songAdapter;

    /**
     * Paths of the chosen songs, kept in pick order until refreshSelection reorders them to follow
     * the song list; play, queue and share actions use this order.
     */
    ArrayList<String> selectedSongs;

    /**
     * The artist's songs as returned by the service, rebuilt on every reloadSongs call.
     */
    ArrayList<Song> songs;

    SharedPreferences preferences;

    boolean bound = false;

    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView;
    TextView artistNameView;
    LayoutInflater inflater;

    Timer refreshTimer;
    TimerTask refreshTask;
    Handler handler;

    /**
     * Scroll state saved just before reloadSongs replaces the adapter and restored right after, so
     * a reload does not jump the list back to the top.
     */
    Parcelable listState;

    /**
     * URI of the track last drawn in the now-playing bar; each refresh tick compares it with the
     * service's URI so the bar and list redraw only when the track changes.
     */
    String currentSongPath = "";

    /**
     * Index into the background drawables used by applyWindowTheme, read from the "theme"
     * preference; the value -1 selects a custom wallpaper file instead.
     */
    int theme13 = 0;

    /**
     * Binding callback that stores the service and registers for queue events, then loads songs;
     * reloadSongs needs the service and artist name, and restoreFromIntent needs the adapter that
     * reloadSongs creates, so the order matters.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
                bound = true;
                service.addQueueListener(ActivityMultiSelectArtistSongs.this);
            } catch (Exception e) {
            }


            // Read before reloadSongs because the song query is keyed on artistName.
            try {
                artistName = getIntent().getStringExtra("artist_name");
            } catch (Exception e) {
            }

            reloadSongs();

            // Applies scroll position and preselection from the launching intent now that the list
            // has data.
            restoreFromIntent();


        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, so onResume will bind again; the stale service reference
            // is left in place.
            bound = false;
        }
    };

    TextView headerText;

    Intent serviceIntent;

    /**
     * If the last toggle selected everything, it clears the selection and leaves the screen;
     * otherwise it puts every song path into the selection. allSelected tracks only this toggle,
     * not selections made by tapping rows.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedSongs.clear();
                allSelected = false;

                goBackToArtistSongs();

            } else {
                selectedSongs.clear();

                for (int i = 0; i < songs.size(); i++) {
                    selectedSongs.add(songs.get(i).getPath());
                }
                allSelected = true;
                songAdapter.notifyDataSetChanged();

            }
            refreshSelection();
            // The count is formatted into the localized string, e.g. 12 selected songs gives that
            // string with 12 filled in.
            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
        } catch (Exception e) {
        }

    }

    public void openPlayer() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                // Brings an existing player activity forward instead of stacking a new copy on the
                // back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {

        }

    }

    /**
     * Colors the status and navigation bars, then chooses the window background from theme13.
     * Example: 1 picks the second table entry, -1 loads the custom wallpaper file, and 5 is out of
     * range and falls back to the first entry.
     */
    public void applyWindowTheme(Activity a) {
        try {
            Window w = a.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(a.getResources().getColor(R.color.topStatusBarColorMax));
            w.setNavigationBarColor(a.getResources().getColor(R.color.bottomNavColorMax));

            // background drawables for the built-in themes
            int[] themeBackgrounds = new int[]{R.drawable.z_bk_1,
                    2131165412
            };

            // Any in-range index maps directly to a bundled drawable.
            if (theme13 >= 0 && theme13 < themeBackgrounds.length)
                w.setBackgroundDrawableResource(themeBackgrounds[theme13]);
            else {
                // -1 means a user-chosen wallpaper stored in the app files
                if (theme13 == -1) {
                    try {
                        // The custom wallpaper lives under the app's private files directory in an
                        // "app" subfolder.
                        File f = new File(getFilesDir().getPath() + "/app/" + "custom_wallpaper_org.png");
                        if (f.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                            w.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }
                    } catch (Exception e) {

                    }

                    // Returns so the default background is not applied over a custom choice; if
                    // the file is missing the window keeps its current background.
                    return;
                }
                // Out-of-range values other than -1 fall back to the first background.
                w.setBackgroundDrawableResource(themeBackgrounds[0]);
            }
        } catch (Exception e) {

        }


    }

    /**
     * Shows a blocking wait dialog, turns each path into a Uri and starts a DeleteTask. The task
     * reports back through the handler created here, and that report closes the dialog.
     */
    public void deleteSongs(ArrayList<String> paths) {

        LayoutInflater li = LayoutInflater.from(ActivityMultiSelectArtistSongs.this);
        LinearLayout dialogContent = (LinearLayout) li.inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectArtistSongs.this);
        builder.setView(dialogContent);
        // Not cancelable, so the user cannot dismiss the wait dialog while files are being
        // deleted.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        ArrayList uris = new ArrayList();

        for (int i = 0; i < paths.size(); i++) {
            uris.add(Uri.parse(paths.get(i)));
        }

        // Created on the calling UI thread, so results posted by the task run on the main looper
        // where views and toasts may be used.
        final Handler handler = new Handler();

        DeleteTask t = new DeleteTask(this, ActivityMultiSelectArtistSongs.this, uris, null, "", handler, dialog, paths);
        t.start();


    }

    /**
     * The screen simply closes whenever this change callback fires, because its song list may no
     * longer match.
     */
    @Override
    public void onChanged(boolean enabled) {

        finish();
    }

    /**
     * Linear search over the selected paths; the adapter calls this per row to color selected
     * rows.
     */
    public boolean isSelected(String path) {
        return selectedSongs.contains(path);
    }

    /**
     * Copies the selection into an array in its current order and appends it to the end of the
     * play queue, then returns to the artist list.
     */
    public void addSelectedSongsToQueue(View view) {
        try {
            if (selectedSongs.size() > 0) {

                String newOrder[] = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    newOrder[i] = selectedSongs.get(i);
                }
                service.enqueueLast(newOrder);


                goBackToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * ID is the menu item id, which openPlaylistChooserSelectedSongs set to the playlist's index,
     * so it indexes getPlaylists() directly.
     */
    public void addSelectedToPlaylist(int ID) {
        try {
            service.addSongsToPlaylist(((Playlist) service.getPlaylists().get(ID)).getName(), selectedSongs);

            goBackToArtistSongs();
        } catch (Exception e) {
        }

    }

    /**
     * A toggle notification re-queries the artist's songs and rebuilds the adapter.
     */
    @Override
    public void onToggled(boolean enabled) {

        reloadSongs();
    }

    /**
     * Used by the adapter to highlight the row of the playing track; currentSongPath is updated by
     * RefreshTask.
     */
    public boolean isCurrentSong(String path) {
        return path.equals(currentSongPath);
    }

    public void backButtonClicked(View view) {

        goBackToArtistSongs();

    }

    public void bottomClicked(View view) {
        openPlayer();
    }

    /**
     * Shows a toast for an empty selection; otherwise it asks for confirmation before anything is
     * deleted.
     */
    public void checkAndDeleteSelectedSongs(View view) {
        try {
            if (selectedSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            } else {
                showDeleteConfirmation();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inflates the shared multi-select menu and removes the entries that do not apply to an
     * artist's songs, then routes each remaining item to the matching action.
     */
    public void menuButtonClicked(final View a) {
        try {
            final PopupMenu popup = new PopupMenu(ActivityMultiSelectArtistSongs.this, a);
            getMenuInflater().inflate(R.menu.menu_multi_select, popup.getMenu());
            popup.getMenu().removeItem(R.id.select_all);
            popup.getMenu().removeItem(R.id.add_selected_to_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_playlist);

            popup.show();


            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
                        } else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            // The anchor view is passed on so the playlist chooser pops up at the
                            // same button.
                            openPlaylistChooserSelectedSongs(a);
                        } else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);
                        } else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception e) {
                    }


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

    /**
     * Back returns to the artist list with its scroll position instead of the default back
     * behavior.
     */
    @Override
    public void onBackPressed() {
        goBackToArtistSongs();
    }

    /**
     * Builds the views and starts the refresh timer; the service is not bound here but in
     * onResume, so song loading waits for the connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_artist_songs);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);

        LinearLayout header = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottom = (LinearLayout) findViewById(org.videolan.R.id.bottom);


        inflater = LayoutInflater.from(ActivityMultiSelectArtistSongs.this);

        // The list is inflated on its own and handed to the pager adapter as its only page.
        songList = (ListView) inflater.inflate(R.layout.listview, null);


        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.songs)}, new View[]{songList});
        viewPager.setAdapter(pagerAdapter);

        try {
            // Mode 0 is a private preferences file shared with the rest of the app under the name
            // "my_settings".
            preferences = getApplicationContext().getSharedPreferences("my_settings", 0);

            theme13 = preferences.getInt("theme", 0);


        } catch (Exception e) {
        }


        try {
            selectedSongs = new ArrayList<String>();
        } catch (Exception e) {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);

        headerText = (TextView) findViewById(R.id.header_txt);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        // The timer runs on its own thread; RefreshTask only posts work to this UI-thread handler.
        refreshTimer = new Timer();
        handler = new Handler();

        refreshTask = new RefreshTask();
        // First tick after 100 ms, then every 200 ms until onDestroy cancels the timer.
        refreshTimer.schedule(refreshTask, 100, 200);

    }

    /**
     * Unregisters the queue listener before unbinding so the service holds no reference to a dead
     * activity, then stops the timer so no further UI posts are queued.
     */
    @Override
    public void onDestroy() {
        try {

            if (bound) {
                service.removeQueueListener(this);
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {

        }

        try {

            refreshTimer.cancel();
        } catch (Exception e) {

        }

        super.onDestroy();
    }


    /**
     * Replacing the stored intent lets the restoreFromIntent call in onResume read the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {

            setIntent(intent);
        } catch (Exception e) {

        }

        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Starts and binds the service when not yet bound. If it is already bound, onServiceConnected
     * will not fire again, so extras from a new intent are applied here.
     */
    @Override
    public void onResume() {

        try {
            if (!bound) {

                serviceIntent = new Intent(this, MainService.class);
                // Starting the service as well as binding keeps it running after this activity
                // unbinds.
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

            }
        } catch (Exception e) {
        }

        // The theme is re-read on every resume so a change made on another screen takes effect
        // here.
        loadTheme();

        if (bound) {
            restoreFromIntent();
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
     * Builds a popup listing each playlist with item id equal to its index and order index plus
     * one, after the menu's own create-playlist entry. Choosing an entry adds the selection to
     * that playlist or opens the create dialog.
     */
    public void openPlaylistChooserSelectedSongs(final View btn) {
        try {
            if (selectedSongs.size() > 0) {


                PopupMenu popup = new PopupMenu(ActivityMultiSelectArtistSongs.this, btn);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try{

                // Each loop pass calls getPlaylists() again; if the service is not yet bound, the
                // catch leaves only the create entry.
                for (int i = 0; i < service.getPlaylists().size(); i++) {
                    popup.getMenu().add(1, i, i + 1, ((Playlist) service.getPlaylists().get(i)).getName());
                }}catch (Exception e){

                }

                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {

                                addSelectedToPlaylist(item.getItemId());
                            }
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {

        }

    }

    // periodically syncs the play/pause button and the now-playing bar with the service
    class RefreshTask extends TimerTask {
        /**
         * Runs on the timer thread and touches no views itself; all UI work goes through
         * handler.post to the main thread.
         */
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    try {

                        // The icon is changed only when the playing state flips, not on every
                        // tick.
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
                        // When the track URI changes, it redraws the bar and refreshes the list so
                        // isCurrentSong can mark the new row.
                        if (!currentSongPath.equals(service.getCurrentUri())) {
                            currentSongPath = service.getCurrentUri();

                            songNameView.setText(service.getCurrentTitle());
                            artistNameView.setText(service.getCurrentArtist());

                            albumArtView.setImageBitmap(service.getAlbumArt());

                            songAdapter.notifyDataSetChanged();

                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }


    /**
     * The row's menu button selects or deselects its parent row, the same as tapping the row.
     */
    public void openSongMenu(View a) {

        songClicked((View) a.getParent());
    }

    /**
     * Acts on the playing flag cached by the last refresh tick, which can be up to 200 ms behind
     * the service.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (playing) {
                service.pausePlayback();
            } else {
                service.resumePlayback();
            }
        } catch (Exception e) {

        }

    }

    boolean allSelected = false;
    boolean playing = false;

    String artistName = "";


    /**
     * Starts the first selected song, replaces the queues with the selection in order, and labels
     * the queue with the artist name and the artist type before returning to the list.
     */
    public void playSelectedSongs(final View btn) {
        try {
            if (selectedSongs.size() > 0) {
                String newOrder[] = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    newOrder[i] = selectedSongs.get(i);
                }

                service.playSong(newOrder[0]);

                service.resetQueues(newOrder);
                service.setQueueTitle(artistName);
                service.setQueueType(getString(R.string.artist));

                // Marks the new queue as built from a selection and not yet edited.
                service.setQueueModified(false);
                service.setQueueSelected(true);


                goBackToArtistSongs();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Inserts the selection right after the current track instead of replacing the queue.
     */
    public void playSelectedSongsNext(View view) {
        try {
            if (selectedSongs.size() > 0) {

                String newOrder[] = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    newOrder[i] = selectedSongs.get(i);
                }
                service.enqueueNext(newOrder);
                goBackToArtistSongs();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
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


    /**
     * Leaves the selection screen first, then builds a multi-stream send intent for audio and lets
     * the user pick the target app from a chooser.
     */
    public void shareSelectedSongs(View view) {
        try {
            if (selectedSongs.size() > 0) {

                goBackToArtistSongs();
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < selectedSongs.size(); i++) {
                    uris.add(Uri.parse(selectedSongs.get(i)));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Starts a uniformly random selected song, e.g. 4 selected gives nextInt(4), so index 0 to 3.
     * The full selection becomes the queue in selection order, and repeat mode is set to 3.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedSongs.size() > 0) {

                String newOrder[] = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++) {
                    newOrder[i] = selectedSongs.get(i);
                }

                Random rnd = new Random();
                String randomSong = selectedSongs.get(rnd.nextInt(selectedSongs.size()));
                service.playSong(randomSong);

                service.resetQueues(newOrder);
                service.setQueueTitle(artistName);
                service.setQueueType(getString(R.string.artist));

                service.setQueueModified(false);
                service.setQueueSelected(true);

                service.setRepeatMode(3);


                goBackToArtistSongs();

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * The row's ViewHolder tag supplies the key through its dateText field; the tap toggles that
     * key in the selection and recolors the row's selector directly instead of rebinding the
     * adapter.
     */
    public void songClicked(View a) {

        try {
            if (isSelected(((ViewHolder) a.getTag()).dateText)) {

                selectedSongs.remove(((ViewHolder) a.getTag()).dateText);

                ((LinearLayout) a.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);

            } else {
                selectedSongs.add(((ViewHolder) a.getTag()).dateText);
                ((LinearLayout) a.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }

            // Reorders the selection to follow the song list after every tap.
            refreshSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));

            // Deselecting the last song leaves the multi-select screen.
            if (selectedSongs.size() == 0) {
                goBackToArtistSongs();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reloads the stored theme index before applying it, so this works both on first resume and
     * after the preference has changed.
     */
    public void loadTheme() {
        try {

            theme13 = preferences.getInt("theme", 0);


            applyWindowTheme(ActivityMultiSelectArtistSongs.this);

        } catch (Exception e) {
        }
    }


    /**
     * Asks for a playlist name and creates it with the selected songs; the name is trimmed, and a
     * blank name only shows a toast. The dialog closes in both cases.
     */
    public void showCreatePlaylistDialog() {

        try {
            LinearLayout playlistEditText = (LinearLayout) inflater.inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = (EditText) playlistEditText.findViewById(R.id.edit_text);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectArtistSongs.this);
            builder.setView(playlistEditText).setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            String textt = editText.getText().toString().trim();
                            if (!textt.isEmpty()) {
                                service.createPlaylistWithSongs(selectedSongs, textt);
                                goBackToArtistSongs();
                            } else {
                                Toast.makeText(ActivityMultiSelectArtistSongs.this.getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                            }

                            dialog.cancel();
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();

        } catch (Exception e) {
        }


    }


    /**
     * The positive button passes the live selection list to deleteSongs, and that list is later
     * handed to the service as the paths to remove.
     */
    public void showDeleteConfirmation() {
        try {
            if (selectedSongs.size() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMultiSelectArtistSongs.this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                deleteSongs(selectedSongs);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Records the first visible row index and its pixel top offset so ActivityArtistSongs can
     * restore the same scroll position, then reopens that activity.
     */
    public void goBackToArtistSongs() {
        try {

            // the scroll position is handed back so the artist list opens where it was
            int index = songList.getFirstVisiblePosition();
            View v = songList.getChildAt(0);

            int top = v.getTop();


            Intent intent = new Intent(getApplicationContext(), ActivityArtistSongs.class);
            try {
                intent.putExtra("tmp1", index);
                intent.putExtra("tmp2", top);
                // Tells the artist screen that it is being reopened from this multi-select screen.
                intent.putExtra("intent_extra", "multiselect_artist_songs");
                intent.putExtra("artist_name", artistName);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);

        } catch (Exception e) {
        }
        // Placed outside the try, so this activity finishes even when the list has no child row or
        // the intent fails to start.
        finish();
    }

    /**
     * Rebuilds the selection in song-list order and drops paths that are no longer among the
     * songs. Example: selection [c, a] with songs [a, b, c] becomes [a, c].
     */
    public void refreshSelection() {
        try {
            ArrayList<String> tmp1 = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getPath())) {
                    tmp1.add(songs.get(i).getPath());
                }
            }

            selectedSongs.clear();
            selectedSongs.addAll(tmp1);

        } catch (Exception e) {

        }

    }

    /**
     * Saves the scroll state, re-queries the artist's songs, installs a new adapter and restores
     * the scroll; each step is guarded separately so one failure does not skip the rest.
     */
    public void reloadSongs() {
        try {
            listState = songList.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = new ArrayList<>();
            songs.addAll(service.getSongsByArtist(artistName));
        } catch (Exception e) {
        }

        try {

            songAdapter = new MultiSelectSongAdapter(ActivityMultiSelectArtistSongs.this, songs);

            songList.setAdapter(songAdapter);
        } catch (Exception e) {
        }

        try {
            songList.onRestoreInstanceState(listState);
        } catch (Exception e) {

        }

    }

    /**
     * Reads the scroll index (tmp1), top offset (tmp2) and a path to preselect (tmp3) from the
     * intent, then removes them so a later onResume does not apply them again.
     */
    public void restoreFromIntent() {

        try {

            int index = getIntent().getIntExtra("tmp1", -1);
            int top = getIntent().getIntExtra("tmp2", -1);

            String p = getIntent().getStringExtra("tmp3");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            // -1 is the default for a missing extra, so scrolling happens only when both values
            // were passed.
            if (index != -1 && top != -1) {
                songList.setSelectionFromTop(index, top);
            }


            // A passed path is added to the selection, and the list and header count are refreshed
            // to show it.
            if (p != null) {
                selectedSongs.add(p);

                songAdapter.notifyDataSetChanged();

                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedSongs.size()));
            }

        } catch (Exception e) {

        }


    }

    /**
     * Worker that deletes each Uri as a single document, counting successes in number1 and
     * failures in number2. A thrown exception also counts as a failure, and the totals are posted
     * to the UI thread.
     */
    class DeleteTask extends UriListLoader {

        final ActivityMultiSelectArtistSongs activity;
        final Handler handler;
        final AlertDialog dialog;
        final ArrayList paths;
        DeleteTask(ActivityMultiSelectArtistSongs activity, Context context , ArrayList uris, ArrayList list, String name, Handler handler, AlertDialog dialog, ArrayList paths) {
            super(context,uris,list,name);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.paths = paths;
        }

        public void run() {
            int number1=0;
            int number2=0;

            // counts deleted files in number1 and failed ones in number2
            for (int i = 0; i < uris.size(); i++) {

                try {
                    // fromSingleUri works on the parsed path strings built in deleteSongs;
                    // delete() returns false when the file could not be removed.
                    androidx.documentfile.provider.DocumentFile tmp1 = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i));

                    if (tmp1.delete()) {
                        number1++;
                    }else{
                        number2++;
                    }

                } catch (Exception e) {
                    number2++;
                }


            }

            // Results are posted through the UI-thread handler so the dialog and toasts are
            // touched only on the main thread.
            handler.post(new DeleteResultTask(this,number1,number2));

        }

        }

    /**
     * Runs on the main thread once deletion ends. It closes the wait dialog, shows a failure count
     * or a success toast, tells the service to drop the deleted paths, and returns to the artist
     * list.
     */
    class DeleteResultTask extends SetValueTask{

        final DeleteTask task;

        DeleteResultTask(DeleteTask deleteTask,int object1,int object2) {
            super(object1,object2);
            task = deleteTask;
        }

        @Override
        public void run(){
            task.dialog.cancel();
            // A nonzero value is shown as a count in the failure message; zero gives the success
            // toast.
            if (value != 0)
                Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();

            }
            //REMOVE SONGS FROM SERVICE
            task.activity.service.removeSongs(task.paths);

            task.activity.goBackToArtistSongs();

        }
    }
}
