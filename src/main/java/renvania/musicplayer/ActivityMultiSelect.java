/*
 * Lets the user pick several songs from the library list and then play, shuffle, queue, share, add
 * to a playlist or delete them through the bound MainService. onResume starts and binds the
 * service. Once it is connected, the activity registers as a queue listener, builds the sorted
 * song list and applies any scroll position and preselected path carried in the launching intent.
 * The selection lives in selectedPaths, and most actions end in returnToMain, which hands the
 * scroll position back to ActivityMain and finishes this activity. A 200 ms timer mirrors the
 * service's play state and current track into the bottom bar.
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
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import renvania.music.audio.musicplayer.R;
import renvania.musicplayer.ui.ViewPagerAdapter;
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;

/**
 * Activity for selecting many songs and do something with them
 */
public class ActivityMultiSelect extends LocalizedActivity implements ToggleListener, ChangeListener {

    /**
     * Null until onServiceConnected runs, so every call on it sits in a try block that swallows
     * the resulting exception.
     */
    MainService musicService;
    Intent serviceIntent;
    /**
     * Set only by the connection callbacks and onDestroy; onResume uses it to avoid binding twice.
     */
    boolean serviceBound = false;

    SharedPreferences settings;

    ListView listView;
    MultiSelectSongAdapter songAdapter;
    ArrayList<Song> songs;

    /**
     * Paths of the chosen songs, kept in list order by syncSelection. The header count and every
     * bulk action read this list.
     */
    ArrayList<String> selectedPaths;
    /**
     * Tracks whether the last toggleSelectAll selected everything, so the next call clears
     * instead.
     */
    boolean allSelected = false;
    /**
     * Last play state shown on the play/pause button, compared by the timer so the icon is only
     * reset on a change.
     */
    boolean playing = false;

    /**
     * Uri of the track last shown in the bottom bar. It starts empty so the first timer tick that
     * reaches the service fills the bar.
     */
    String currentSongPath = "";




    TextView headerText;

    /**
     * Scroll state captured before the adapter is replaced in refreshSongList and restored right
     * after.
     */
    Parcelable listState;

    /**
     * Background drawables picked by the "theme" setting as an index; see applyWindowTheme.
     */
    int[] wallpapers = {
            R.drawable.z_bk_1,R.drawable.bk_2
    };

    LayoutInflater inflater;
    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;

    ImageView albumArtView;
    TextView songNameView, artistNameView;
    ImageView playPauseButton;

    Timer timer;
    TimerTask timerTask;
    Handler handler;

    /**
     * Saved theme index: 0 or 1 selects from wallpapers, -1 selects the custom wallpaper file.
     */
    int theme9 = 0;

    /** Defines callbacks for service binding, passed to bindService() */
    ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread after bindService succeeds, which is the first point where
        // musicService can be used.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to MainService, cast the IBinder and get the MainService instance
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                musicService = binder.getService();
                serviceBound = true;
                // Registers for queue callbacks; onDestroy removes this listener before unbinding.
                musicService.addQueueListener(ActivityMultiSelect.this);
            } catch (Exception ignored) {}

            // The list is built here rather than in onCreate because it needs the service's song
            // collection, and restoreSelection needs the adapter this creates.
            refreshSongList();
            restoreSelection();

        }

        // Only clears the flag; musicService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * Flips between selecting every listed song and clearing the selection. Clearing leaves the
     * screen through returnToMain, while selecting redraws the rows and updates the header count.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) { //Already selected, unselect
                selectedPaths.clear();
                allSelected = false;
                // returnToMain finishes the activity, but the statements after this branch still
                // run on the current call.
                returnToMain();
            } else { //Not yet selected, select all
                selectedPaths.clear();
                for (int i = 0; i < songs.size(); i++) {
                    selectedPaths.add(songs.get(i).getPath());
                }
                allSelected = true;
                // Rows read the selection when they are drawn, so the adapter must be told to
                // redraw.
                songAdapter.notifyDataSetChanged();
            }

            syncSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
        } catch (Exception ignored) {}
    }

    public void openPlayerActivity() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);} catch (Exception ignored) {}
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Sets the system bar colours and the window background from theme9.
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            // Example: theme 1 gives wallpapers[1]; theme 5 or -2 falls to the last branch and
            // uses wallpapers[0]; -1 loads the saved image if it exists and otherwise leaves the
            // background unchanged.
            if (theme9>= 0 && theme9 < wallpapers.length)
                window.setBackgroundDrawableResource(wallpapers[theme9]);
            else if(theme9 == -1) {
                File file = new File(getFilesDir().getPath()+"/app/custom_wallpaper_org.png");
                if(file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
            else window.setBackgroundDrawableResource(wallpapers[0]);
        } catch (Exception ignored) {}
    }

    /**
     * Shows a waiting dialog the user cannot dismiss and hands the paths to DeleteTask.
     * DeleteResultTask later closes that dialog, reports the result and leaves the screen.
     */
    public void deleteSongs(ArrayList<String> paths) {

        LinearLayout deleteWaitingView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(deleteWaitingView);

        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        ArrayList<Uri> uris = new ArrayList<>();
        for(int i=0;i<paths.size();i++) uris.add(Uri.parse(paths.get(i)));

        // Created here on the main thread so DeleteTask can post its result back to the thread
        // that owns the dialog.
        Handler handler = new Handler();
        new DeleteTask(this, this, uris, null, "", handler, dialog, paths).start();
    }

    /**
     * ChangeListener callback: any change closes this screen without going through returnToMain.
     */
    @Override
    public void onChanged(boolean x) {
        finish();
    }

    /**
     * Linear search, so each call costs O(number of selected songs).
     */
    public boolean isSelected(String path) {
        return selectedPaths.contains(path);
    }

    /**
     * Appends the selection, in list order, to the end of the play queue. An empty selection only
     * shows a toast.
     */
    public void addSelectedSongsToQueue(View view) {
        try {
            if (selectedPaths.size() > 0) {
                String[] paths = new String[selectedPaths.size()];
                for(int i=0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }

                musicService.enqueueLast(paths);

                returnToMain();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * The id is the playlist's index in getPlaylists(), as assigned when
     * openPlaylistChooserSelectedSongs builds the menu.
     */
    public void addToPlaylist(int id) {
        try {
            musicService.addSongsToPlaylist(musicService.getPlaylists().get(id).getName(), selectedPaths);
            returnToMain();
        } catch (Exception ignored) {}
    }

    /**
     * ToggleListener callback: the service's visible songs may have changed, so the list is
     * rebuilt.
     */
    @Override
    public void onToggled(boolean b) {
        refreshSongList();
    }

    /**
     * Compares with the path the timer last copied from the service.
     */
    public boolean isCurrentSong(String path) {
        return path.equals(currentSongPath);
    }

    public void backButtonClicked(View view) {
        returnToMain();
    }

    public void bottomClicked(View view) {
        openPlayerActivity();
    }

    /**
     * Guards on an empty selection before asking for confirmation.
     */
    public void checkAndDeleteSelectedSongs(View view) {
        try {

            if (selectedPaths.size()==0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
                return;
            }

            showDeleteConfirmDialog();

        } catch(Exception ignored) {}
    }

    /**
     * Shows the bulk action menu anchored on the pressed view.
     */
    public void menuButtonClicked(View view) {
        try {
            PopupMenu popupMenu = new PopupMenu(this, view);
            getMenuInflater().inflate(R.menu.menu_multi_select, popupMenu.getMenu());

            // These four entries are removed from this screen's copy of the shared menu resource,
            // so only the remaining actions can be chosen.
            popupMenu.getMenu().removeItem(R.id.select_all);
            popupMenu.getMenu().removeItem(R.id.add_selected_to_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_favorites);
            popupMenu.getMenu().removeItem(R.id.remove_selected_from_playlist);
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all) {
                            toggleSelectAll();
                        }

                        else if (item.getItemId() == R.id.play_selected) {
                            playSelectedSongs(null);
                        }

                        else if (item.getItemId() == R.id.play_selected_next) {
                            playSelectedSongsNext(null);
                        }

                        else if (item.getItemId() == R.id.add_selected_to_queue) {
                            addSelectedSongsToQueue(null);
                        }

                        else if (item.getItemId() == R.id.add_selected_to_playlist) {
                            openPlaylistChooserSelectedSongs(view);
                        }

                        else if (item.getItemId() == R.id.share_selected) {
                            shareSelectedSongs(null);
                        }

                        else if (item.getItemId() == R.id.delete_selected) {
                            checkAndDeleteSelectedSongs(null);
                        }
                    } catch (Exception ignored) {}
                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });

        } catch (Exception ignored) {}
    }

    public void nextButtonClicked(View view) {
        try {
            musicService.skipToNext();
        } catch (Exception ignored) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        returnToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select);

        LinearLayout root, header, bottom;
        root = findViewById(R.id.root);
        header = findViewById(R.id.header);
        bottom = findViewById(org.videolan.R.id.bottom);

        headerText = findViewById(R.id.header_txt);

        inflater = LayoutInflater.from(this);
        listView = (ListView) inflater.inflate(R.layout.listview, null);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // One page that holds the inflated song list.
        pagerAdapter = new ViewPagerAdapter(1, new String[] {
                getString(R.string.songs),
        }, new View[] {
                listView
        });
        viewPager.setAdapter(pagerAdapter);


        try {
            // "theme" is read again in loadTheme on every resume, so changes made elsewhere take
            // effect here.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);
            theme9 = settings.getInt("theme", 0);
        } catch (Exception ignored) {}

        try {
            selectedPaths = new ArrayList<>();
        } catch (Exception ignored) {}

        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseButton = findViewById(R.id.play_pause);

        // The Timer thread cannot touch views, so each tick posts its work to this handler, which
        // belongs to the main thread.
        timer = new Timer();
        handler = new Handler();

        timerTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Before the service is bound, musicService is null and the exception
                            // is swallowed, so the tick does nothing.
                            if(playing != musicService.isPlaying()) {
                                playing = musicService.isPlaying();
                                playPauseButton.setImageResource(playing ? R.drawable.pause_1 : R.drawable.play_1);
                            }
                        } catch (Exception ignored) {}

                        try {
                            // A track change refreshes the title, artist and art and redraws the
                            // rows so the current-song marking moves.
                            if (!currentSongPath.equals(musicService.getCurrentUri())) {
                                currentSongPath = musicService.getCurrentUri();
                                songNameView.setText(musicService.getCurrentTitle());
                                artistNameView.setText(musicService.getCurrentArtist());
                                albumArtView.setImageBitmap(musicService.getAlbumArt());
                                songAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {}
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
                // Removes the listener before unbinding so the service stops calling back into a
                // destroyed activity.
                musicService.removeQueueListener(this);

                unbindService(serviceConnection);
                serviceBound = false;
            }

        } catch (Exception ignored) {}

        try {
            timer.cancel();
        } catch (Exception ignored) {}

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            setIntent(intent);
        } catch (Exception ignored) {}
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    /**
     * Starts MainService in the foreground before binding so it outlives this activity's binding.
     */
    @Override
    public void onResume() {

        try {
            if (!serviceBound) {
                // Start and bind to MainService
                serviceIntent = new Intent(this, MainService.class);

                startForegroundService(serviceIntent);

                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            }
        } catch (Exception ignored) {}

        loadTheme();

        // On the first resume the service is not bound yet, and onServiceConnected calls
        // restoreSelection instead.
        if(serviceBound) {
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

    /**
     * Builds a menu with a "new playlist" entry plus one entry per existing playlist.
     */
    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if (selectedPaths.size()>0) {
                PopupMenu popupMenu = new PopupMenu(this, view);
                getMenuInflater().inflate(R.menu.menu_add_to_playlist, popupMenu.getMenu());

                try {
                    for (int i = 0; i < (musicService.getPlaylists().size()); i++) {
                        // Item id i is the playlist's index and order i+1 sorts the entries.
                        // Example: playlists A and B become ids 0 and 1.
                        popupMenu.getMenu().add(1, i, i+1, musicService.getPlaylists().get(i).getName());
                    }
                } catch (Exception ignored) {}

                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                // Any id other than make_playlist is treated as a playlist index.
                                addToPlaylist(item.getItemId());
                            }
                        } catch (Exception ignored) {}
                        return false;
                    }
                });
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * The tapped control sits inside a row, so its parent row is passed on to toggle the
     * selection.
     */
    public void openSongMenu(View view) {
        songClicked((View)view.getParent());
    }

    /**
     * Decides from the last state the timer copied rather than asking the service again.
     */
    public void playPauseButtonClicked(View view) {
        try {
            if (playing)
                musicService.pausePlayback();
            else
                musicService.resumePlayback();
        } catch (Exception ignored) {}
    }

    /**
     * Starts the first selected song and replaces the queues with the whole selection, then tags
     * the queue with the songs label, an empty title and an unmodified, selected state.
     */
    public void playSelectedSongs(View view) {
        try {
            if (selectedPaths.size()>0) {
                String[] paths = new String[selectedPaths.size()];
                for(int i=0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }

                musicService.playSong(paths[0]);
                musicService.resetQueues(paths);

                musicService.setQueueTitle("");
                musicService.setQueueType(getString(R.string.songs));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(true);

                returnToMain();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Inserts the selection after the current track.
     */
    public void playSelectedSongsNext(View view) {
        try {
            if (selectedPaths.size()>0) {
                String[] paths = new String[selectedPaths.size()];
                for(int i=0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }

                musicService.enqueueNext(paths);

                returnToMain();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    public void prevButtonClicked(View view) {
        try {
            musicService.restartOrPrevious();
        } catch (Exception ignored) {}
    }

    public void queueClicked(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);
            try {intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);} catch (Exception ignored) {}
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Sends every selected Uri through one ACTION_SEND_MULTIPLE chooser.
     */
    public void shareSelectedSongs(View view) {
        try {
            if (selectedPaths.size() > 0) {
                returnToMain();

                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < selectedPaths.size(); i++) {
                    uris.add(Uri.parse(selectedPaths.get(i)));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("audio/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Like playSelectedSongs, but starts from a random selected song. Example: with 4 selected,
     * nextInt(4) gives an index from 0 to 3.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedPaths.size()>0) {
                String[] paths = new String[selectedPaths.size()];
                for(int i=0; i < selectedPaths.size(); i++) {
                    paths[i] = selectedPaths.get(i);
                }

                Random random = new Random();
                String path = selectedPaths.get(random.nextInt(selectedPaths.size()));

                musicService.playSong(path);
                musicService.resetQueues(paths);

                musicService.setQueueTitle("");
                musicService.setQueueType(getString(R.string.songs));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(true);

                musicService.setRepeatMode(3);

                returnToMain();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * The row's ViewHolder dateText holds the song path used as the selection key. A tap toggles
     * that path and recolours the row at once.
     */
    public void songClicked(View view) {
        try {
            if (isSelected(((ViewHolder) view.getTag()).dateText)) {
                selectedPaths.remove(((ViewHolder) view.getTag()).dateText);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedPaths.add(((ViewHolder) view.getTag()).dateText);
                ((LinearLayout) view.findViewById(R.id.selector)).setBackgroundResource(R.color.multiSelectedColor);
            }

            // Puts the list back into song order and drops paths that are no longer listed.
            syncSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
            // Deselecting the last song leaves the screen.
            if (selectedPaths.size()==0) {
                returnToMain();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reloads the saved theme and reapplies it; called on each resume.
     */
    public void loadTheme() {
        try {
            theme9 = settings.getInt("theme", 0);
            applyWindowTheme(this);
        }
        catch (Exception ignored){}
    }


    /**
     * Asks for a name and creates a playlist holding the selection.
     */
    public void showCreatePlaylistDialog() {
        try {
            LinearLayout customDialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText editText = customDialogView.findViewById(R.id.edit_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(customDialogView);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Whitespace is trimmed, so a name of only spaces counts as empty and only
                    // shows a toast.
                    String input = editText.getText().toString().trim();
                    if (!input.isEmpty()) {
                        musicService.createPlaylistWithSongs(selectedPaths, input);
                        returnToMain();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes whether or not a playlist was made.
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception ignored) {}
    }

    /**
     * Checks the selection again before confirming, then starts deletion only on OK.
     */
    public void showDeleteConfirmDialog() {
        try {
            if(selectedPaths.size()>0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        deleteSongs(selectedPaths);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
            else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Sends the list's scroll position to ActivityMain as tmp1 (first visible row) and tmp2 (its
     * top offset), along with a "multiselect" marker, and then finishes.
     */
    public void returnToMain() {
        try {
            int tmp1 = listView.getFirstVisiblePosition();
            // With no visible rows, getChildAt(0) is null, the exception skips the navigation, and
            // only finish runs.
            int tmp2 = listView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            try {
                intent.putExtra("tmp1", tmp1);
                intent.putExtra("tmp2", tmp2);
                intent.putExtra("intent_extra", "multiselect");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignored) {}
            startActivity(intent);
        } catch (Exception ignored) {}
        // Runs even when the navigation failed.
        finish();
    }

    /**
     * Rebuilds the selection by walking songs. Example: selection [c, a, z] with songs [a, b, c]
     * becomes [a, c].
     */
    public void syncSelection() {
        try {
            ArrayList<String> path = new ArrayList<>();
            for(int i=0;i<songs.size();i++)
                if (isSelected(songs.get(i).getPath()))
                    path.add(songs.get(i).getPath());

            selectedPaths.clear();
            selectedPaths.addAll(path);
        } catch(Exception ignore) {}
    }

    /**
     * Rebuilds the list from the service's visible songs in the chosen sort and keeps the scroll
     * position.
     */
    public void refreshSongList() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception ignored) {}

        try {
            // A new list is built each time, and a new adapter is made for it below.
            songs = new ArrayList<>();

            songs.addAll(musicService.getVisibleSongs());
            // Sorts by title first. List.sort is stable, so the key sort below keeps title order
            // among equal keys.
            songs.sort(new Comparator<Song>() {
                @Override
                public int compare(Song k1, Song k2) {
                    return k1.getTitle().toUpperCase().compareTo(k2.getTitle().toUpperCase());
                }
            });

            // Any value other than the three handled here keeps the plain title order.
            String sortBy = musicService.getSortSongs();
            if (sortBy.equalsIgnoreCase("date")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song k1, Song k2) {
                        // Arguments are reversed so the newest comes first. Example: dates 5 and 9
                        // put the song added at 9 before the one added at 5.
                        return Long.compare(k2.getDateAdded(), k1.getDateAdded());
                    }
                });
            }
            else if (sortBy.equalsIgnoreCase("album")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song k1, Song k2) {
                        return k1.getArtist().toUpperCase().compareTo(k2.getArtist().toUpperCase());
                    }
                });
            }
            else if (sortBy.equalsIgnoreCase("artist")) {
                songs.sort(new Comparator<Song>() {
                    @Override
                    public int compare(Song k1, Song k2) {
                        return k1.getAlbum().toUpperCase().compareTo(k2.getAlbum().toUpperCase());
                    }
                });
            }
        }
        catch (Exception ignore) {}

        try {
            songAdapter = new MultiSelectSongAdapter(this, songs);
            listView.setAdapter(songAdapter);
        } catch (Exception ignore) {}

        // Keep the list's scroll position across the adapter reset
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception ignored) {}
    }

    /**
     * Applies the scroll position (tmp1, tmp2) and one preselected path (tmp3) from the launching
     * intent.
     */
    public void restoreSelection() {
        try {
            int tmp1 = getIntent().getIntExtra("tmp1", -1);
            int tmp2 = getIntent().getIntExtra("tmp2", -1);
            String tmp3 = getIntent().getStringExtra("tmp3");
            // The extras are removed so a later resume does not apply them again.
            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            // -1 marks a missing value, and both values are needed to scroll.
            if (tmp1 != -1 && tmp2 != -1) {
                listView.setSelectionFromTop(tmp1, tmp2);
            }

            if (tmp3 != null) {
                selectedPaths.add(tmp3);
                songAdapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPaths.size()));
            }
        } catch (Exception ignored) {}
    }
}
