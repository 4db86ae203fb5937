/*
 * Lets the user pick several favorite songs and act on them together: play, play next, enqueue,
 * add to a playlist, remove from favorites, share or delete. onResume starts and binds
 * MainService. Once connected, the activity registers as a queue listener, rebuilds the list from
 * the service's favorites, and applies any scroll position or preselected path carried by the
 * launching intent. The selection is a list of song paths that rows query through isSelected. A
 * timer refreshes the play/pause icon and now-playing bar from the service. Most actions end in
 * returnToFavorites, which hands back the scroll position and finishes this activity.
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

/**
 * As a ToggleListener it rebuilds the list in onToggled. As a ChangeListener it closes itself in
 * onChanged.
 */
public class ActivityMultiSelectFavoriteSongs extends LocalizedActivity implements renvania.musicplayer.model.ToggleListener, renvania.musicplayer.model.ChangeListener {

    /**
     * Null until onServiceConnected runs, so calls made before binding throw and are swallowed by
     * the surrounding try blocks.
     */
    MainService service;
    boolean bound = false;
    Intent serviceIntent;
    /**
     * The callback order matters: reloadSongs must fill songs and create the adapter before
     * restoreScrollFromIntent scrolls the list or refreshes the adapter.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                service = ((MainService.LocalBinder) binder).getService();
                bound = true;
                // The cast registers this activity under its ChangeListener type. onDestroy
                // removes the same registration before unbinding.
                service.addQueueListener((renvania.musicplayer.model.ChangeListener) ActivityMultiSelectFavoriteSongs.this);
            } catch (Exception e) {
            }
            // This still runs if obtaining the service or registering failed, because the catch
            // above is empty. In that case reloadSongs leaves an empty list.
            reloadSongs();
            restoreScrollFromIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and the service reference is kept. onResume binds again
            // whenever the flag is false.
            bound = false;
        }
    };

    ListView listView;
    ArrayList<renvania.musicplayer.model.Song> songs;
    MultiSelectSongAdapter adapter;

    /**
     * Holds song paths as returned by Song.getPath. pruneSelection reorders it into list order and
     * drops paths no longer in songs.
     */
    ArrayList<String> selectedSongs;
    /**
     * Only toggleSelectAll changes this flag; tapping single rows leaves it as it was.
     */
    boolean allSelected = false;

    Timer timer;
    Handler handler;
    TimerTask timerTask;

    /**
     * These two fields cache what the poll timer last saw, so views are only updated when the
     * service reports something different. currentSongPath starts empty, so the first non-empty
     * current URI fills the bar.
     */
    boolean playing = false;
    String currentSongPath = "";

    ImageView albumArtView, playPauseButton;
    TextView songNameView, headerText, artistNameView;
    LayoutInflater inflater;

    ViewPager viewPager;
    renvania.musicplayer.ui.ViewPagerAdapter pagerAdapter;

    SharedPreferences prefs7;

    //theme
    int theme14 = 0;
    /**
     * Indexed by theme14 in applyWindowTheme. A theme of -1 selects the custom wallpaper file
     * instead of an entry here.
     */
    int[] wallpapers = {R.drawable.z_bk_1, 2131165412};
    /**
     * Saved and restored by reloadSongs so rebuilding the adapter does not reset the scroll
     * position.
     */
    Parcelable listState;


    /**
     * When everything is selected, this clears the selection and leaves the screen. Otherwise it
     * selects every loaded song's path and refreshes the rows. In both branches it then prunes and
     * updates the header count, e.g. 12 loaded songs give a count of 12.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedSongs.clear();
                allSelected = false;
                returnToFavorites();
            } else {
                selectedSongs.clear();
                for (int i = 0; i < songs.size(); i++)
                    selectedSongs.add(songs.get(i).getPath());
                allSelected = true;
                adapter.notifyDataSetChanged();
            }
            pruneSelection();
            headerText.setText(String.format(Locale.getDefault(), (this).getString(R.string.this_many_selected), selectedSongs.size()));
        } catch (Exception e) {
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing ActivityPlayer in the task forward instead of stacking a
     * new one.
     */
    public void openPlayerActivity() {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * A theme within the array bounds uses that wallpaper resource. A theme of -1 decodes
     * custom_wallpaper_org.png from the app's files directory and keeps the current background if
     * the file is missing. Any other value falls back to the first wallpaper; with two entries, a
     * theme of 5 gives wallpapers[0].
     */
    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));
            if (theme14 >= 0 && theme14 < wallpapers.length) {
                window.setBackgroundDrawableResource(wallpapers[theme14]);
            } else if (theme14 == -1) {
                File fs = new File(getFilesDir().getPath() + "/app/" + "custom_wallpaper_org.png");
                if (fs.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(fs.getAbsolutePath());
                    Drawable d = new BitmapDrawable(myBitmap);
                    window.setBackgroundDrawable(d);
                }
            } else {
                window.setBackgroundDrawableResource(wallpapers[0]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a blocking wait dialog, turns each path into a Uri and starts DeleteSongsTask. The
     * Handler is created here on the UI thread, so the posted DeleteResultTask can close the
     * dialog and show toasts.
     */
    public void deleteSongFiles(final ArrayList<String> paths) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_delete_waiting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();

        final ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            uris.add(Uri.parse(paths.get(i)));
        }

        final Handler handler = new Handler();
        // The second Uri list is null and the action string is empty; only the first list, the
        // handler, the dialog and the paths are used by the task.
        DeleteSongsTask runner = new DeleteSongsTask(ActivityMultiSelectFavoriteSongs.this, ActivityMultiSelectFavoriteSongs.this, uris, null, "", handler, dialog, paths);
        runner.start();
    }

    /**
     * Closes the screen without returning to the favorites list, so no scroll position is handed
     * back.
     */
    @Override
    public void onChanged(boolean b) {
        finish();
    }

    /**
     * A linear search of the selection list. pruneSelection calls it once per loaded song.
     */
    public boolean isSelected(String s) {
        return selectedSongs.contains(s);
    }

    /**
     * Copies the selection into an array and appends it to the end of the service queue. An empty
     * selection only shows a toast.
     */
    public void addSelectedSongsToQueue(View view) {
        try {
            if (selectedSongs.size() > 0) {
                final String[] paths = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++)
                    paths[i] = selectedSongs.get(i);

                service.enqueueLast(paths);

                returnToFavorites();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * id is a playlist index, because openPlaylistChooserSelectedSongs uses each playlist's index
     * as its menu item id. An index outside the list throws and nothing is added.
     */
    public void addSongToPlaylist(int id) {
        try {
            service.addSongsToPlaylist(service.getPlaylists().get(id).getName(), selectedSongs);
            returnToFavorites();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the list on every toggle, whatever isModified says.
     */
    @Override
    public void onToggled(boolean isModified) {
        reloadSongs();
    }

    /**
     * Compares against the path the poll timer last read from the service. A null argument throws.
     */
    public boolean isCurrentSong(String uri) {
        return uri.equals(currentSongPath);
    }


    public void backButtonClicked(View view) {
        returnToFavorites();
    }

    public void bottomClicked(View view) {
        openPlayerActivity();
    }

    public void checkAndDeleteSelectedSongs(View view) {
        try {
            if (selectedSongs.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            } else {
                showDeleteConfirmDialog();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Inflates the shared multi-select menu and drops three entries before showing it. The
     * listener then dispatches the remaining item ids to the matching actions.
     */
    public void menuButtonClicked(final View view) {
        try {
            PopupMenu popup = new PopupMenu(this, view);
            (getMenuInflater()).inflate(R.menu.menu_multi_select, popup.getMenu());

            popup.getMenu().removeItem(R.id.select_all);
            popup.getMenu().removeItem(R.id.add_selected_to_favorites);
            popup.getMenu().removeItem(R.id.remove_selected_from_playlist);

            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Actions that ignore their View get null. The playlist chooser gets the
                        // menu's anchor view so its own popup can attach to it.
                        if (item.getItemId() == R.id.select_all) toggleSelectAll();
                        else if (item.getItemId() == R.id.play_selected) playSelectedSongs(null);
                        else if (item.getItemId() == R.id.play_selected_next)
                            playSelectedSongsNext(null);
                        else if (item.getItemId() == R.id.add_selected_to_queue)
                            addSelectedSongsToQueue(null);
                        else if (item.getItemId() == R.id.add_selected_to_playlist)
                            openPlaylistChooserSelectedSongs(view);
                        else if (item.getItemId() == R.id.remove_selected_from_favorites)
                            removeSelectedSongsFromFavorites(null);
                        else if (item.getItemId() == R.id.share_selected) shareSelectedSongs(null);
                        else if (item.getItemId() == R.id.delete_selected)
                            checkAndDeleteSelectedSongs(null);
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Back returns through returnToFavorites so the favorites list gets this list's scroll
     * position.
     */
    @Override
    public void onBackPressed() {
        returnToFavorites();
    }

    /**
     * Builds a one-page ViewPager whose only page is a standalone ListView, reads the theme,
     * creates the selection and starts the poll timer. Songs are not loaded here; that waits for
     * the service connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_favorite_songs);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.root);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header);
        LinearLayout bottomLayout = (LinearLayout) findViewById(org.videolan.R.id.bottom);

        inflater = LayoutInflater.from(this);
        listView = (ListView) inflater.inflate(R.layout.listview, null);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new renvania.musicplayer.ui.ViewPagerAdapter(1, new String[]{this.getString(R.string.songs)}, new View[]{listView});
        viewPager.setAdapter(pagerAdapter);

        try {
            prefs7 = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            theme14 = prefs7.getInt("theme", 0);
        } catch (Exception e) {
        }

        try {
            // Created before any binding so restoreScrollFromIntent can add a preselected path
            // once the service connects.
            selectedSongs = new ArrayList<>();
        } catch (Exception e) {
        }

        albumArtView = (ImageView) findViewById(R.id.album_art);
        headerText = (TextView) findViewById(R.id.header_txt);
        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.artist_name);
        playPauseButton = (ImageView) findViewById(R.id.play_pause);

        // Fires on the Timer's background thread after 100 ms and then every 200 ms. Each tick
        // posts its work to the main-thread Handler, because views may only be touched there.
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The icon changes only when the playing state flips. Without the
                            // service, isPlaying throws and the tick skips this part.
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                                if (playing) playPauseButton.setImageResource(2131165373);
                                else
                                    playPauseButton.setImageResource(R.drawable.play_1);
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // A track change updates title, artist and album art, and redraws the
                            // rows.
                            if (!currentSongPath.equals(service.getCurrentUri())) {
                                currentSongPath = service.getCurrentUri();
                                songNameView.setText(service.getCurrentTitle());
                                artistNameView.setText(service.getCurrentArtist());
                                albumArtView.setImageBitmap(service.getAlbumArt());
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                        }

                    }

                });
            }
        };
        timer.schedule(timerTask, 100, 200);

    }

    /**
     * Removes the listener before unbinding, while the service reference is still usable, and then
     * cancels the timer so no more ticks reach destroyed views.
     */
    @Override
    public void onDestroy() {
        try {
            if (bound) {
                service.removeQueueListener((renvania.musicplayer.model.ChangeListener) this);
                unbindService(serviceConnection);
                bound = false;
            }
        } catch (Exception e) {
        }
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * The activity is brought back with REORDER_TO_FRONT, so new extras arrive here. Storing the
     * intent lets restoreScrollFromIntent read them.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            this.setIntent(intent);
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Binding starts only while unbound. When the service is already bound, onServiceConnected
     * will not fire again, so the scroll and preselection are restored here directly.
     */
    @Override
    public void onResume() {
        try {
            if (!bound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
        applyThemeSetting();
        if (bound) restoreScrollFromIntent();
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
     * Adds one menu entry per playlist in group 1, with the playlist index as item id and order
     * index+1. The make_playlist entry from the menu resource opens the create dialog.
     */
    public void openPlaylistChooserSelectedSongs(View view) {
        try {
            if (selectedSongs.size() > 0) {
                PopupMenu popup = new PopupMenu(this, view);
                (getMenuInflater()).inflate(R.menu.menu_add_to_playlist, popup.getMenu());
                try {
                    for (int i = 0; i < service.getPlaylists().size(); i++)
                        popup.getMenu().add(1, i, i + 1, service.getPlaylists().get(i).getName());
                } catch (Exception e) {
                }
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            if (item.getItemId() == renvania.music.audio.musicplayer.R.id.make_playlist) {
                                showCreatePlaylistDialog();
                            } else {
                                addSongToPlaylist(item.getItemId());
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


    /**
     * The tapped control sits inside a row. The row, which holds the ViewHolder tag, is what
     * songClicked needs.
     */
    public void openSongMenu(View view) {
        songClicked((View) view.getParent());
    }

    /**
     * Chooses pause or resume from the cached playing flag, which can lag the service by up to one
     * poll interval.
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

    /**
     * Starts the first selected song and replaces the queue with the whole selection in selection
     * order. The queue is then labeled as favorites, marked unmodified and selected.
     */
    public void playSelectedSongs(View view) {
        try {
            if (selectedSongs.size() > 0) {
                final String[] paths = new String[selectedSongs.size()];

                for (int i = 0; i < selectedSongs.size(); i++) {
                    paths[i] = selectedSongs.get(i);
                }

                service.playSong(paths[0]);
                service.resetQueues(paths);
                service.setQueueTitle("");
                service.setQueueType(this.getString(R.string.favorites));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                returnToFavorites();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_songs), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inserts the selection after the current song through enqueueNext and leaves the screen.
     */
    public void playSelectedSongsNext(View view) {
        try {
            if (selectedSongs.size() > 0) {
                final String[] paths = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++)
                    paths[i] = selectedSongs.get(i);

                service.enqueueNext(paths);

                returnToFavorites();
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
     * Removes the selected paths from the service's favorites and returns. The favorites list is
     * rebuilt there from the service.
     */
    public void removeSelectedSongsFromFavorites(View view) {
        try {
            if (selectedSongs.size() > 0) {
                service.removeFavorites(selectedSongs);
                returnToFavorites();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * returnToFavorites calls finish, but finish only takes effect later. The rest of this method
     * still runs and launches the share chooser with every selected path as an EXTRA_STREAM Uri.
     */
    public void shareSelectedSongs(View view) {
        try {
            if (selectedSongs.size() > 0) {
                returnToFavorites();
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (int i = 0; i < selectedSongs.size(); i++)
                    uris.add(Uri.parse(selectedSongs.get(i)));

                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                share.setType("audio/*");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_songs)));
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Starts one randomly chosen selected song and makes the selection the queue. With 4 selected,
     * nextInt(4) picks an index from 0 to 3. The queue itself keeps selection order; the repeat
     * mode is then set before leaving.
     */
    public void shuffleButtonClicked(View view) {
        try {
            if (selectedSongs.size() > 0) {
                final String[] paths = new String[selectedSongs.size()];
                for (int i = 0; i < selectedSongs.size(); i++)
                    paths[i] = selectedSongs.get(i);

                Random r = new Random();
                String u = selectedSongs.get(r.nextInt(selectedSongs.size()));
                service.playSong(u);
                service.resetQueues(paths);
                service.setQueueTitle("");
                service.setQueueType(this.getString(R.string.favorites));
                service.setQueueModified(false);
                service.setQueueSelected(true);
                service.setRepeatMode(3);
                returnToFavorites();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_song_selected), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }


    /**
     * The row's ViewHolder.dateText serves as the song's path key. The row's selector color is
     * changed directly instead of refreshing the adapter. Emptying the selection leaves the
     * screen: with one song selected, tapping it again drops the count to 0.
     */
    public void songClicked(View view) {
        try {
            if (isSelected(((renvania.musicplayer.model.ViewHolder) view.getTag()).dateText)) {
                selectedSongs.remove(((renvania.musicplayer.model.ViewHolder) view.getTag()).dateText);
                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectedSongs.add(((renvania.musicplayer.model.ViewHolder) view.getTag()).dateText);
                LinearLayout selector = (LinearLayout) view.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor);
            }
            // Pruning reorders the selection into list order before the count is shown.
            pruneSelection();
            headerText.setText(String.format(Locale.getDefault(), (this).getString(R.string.this_many_selected), selectedSongs.size()));
            if (selectedSongs.size() == 0) returnToFavorites();
        } catch (Exception e) {
        }
    }


    /**
     * Reads the theme again on each resume, so a theme changed elsewhere takes effect when
     * returning here.
     */
    public void applyThemeSetting() {
        try {
            theme14 = prefs7.getInt("theme", 0);
            applyWindowTheme(this);
        } catch (Exception e) {
        }
    }


    /**
     * The name is trimmed before use. An empty or blank name only shows a toast. The dialog closes
     * in both cases.
     */
    public void showCreatePlaylistDialog() {
        try {
            AlertDialog.Builder builder;


            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_playlist, null);
            final EditText nameInput = (EditText) layout.findViewById(R.id.edit_text);

            builder = new AlertDialog.Builder(this);
            builder.setView(layout);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String name = nameInput.getText().toString().trim();

                    if (!name.isEmpty()) {
                        service.createPlaylistWithSongs(selectedSongs, name);
                        returnToFavorites();
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        } catch (Exception e) {

        }
    }


    /**
     * The selection list itself is handed to deleteSongFiles as the list of paths to remove from
     * the service afterwards.
     */
    public void showDeleteConfirmDialog() {
        try {
            if (selectedSongs.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.delete_songs));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        deleteSongFiles(selectedSongs);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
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
     * Passes the first visible position (tmp1) and the pixel top of the first visible child (tmp2)
     * to ActivityFavoriteSongs, so it can restore the same scroll. With no visible rows,
     * getChildAt(0) is null, the exception skips the launch, and the activity only finishes.
     */
    public void returnToFavorites() {
        try {
            int a = listView.getFirstVisiblePosition();
            int b = listView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityFavoriteSongs.class);
            try {
                intent.putExtra("tmp1", a);
                intent.putExtra("tmp2", b);
                intent.putExtra("intent_extra", "multiselect_favorite_songs");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception e) {
            }
            startActivity(intent);
        } catch (Exception e) {
        }
        // Outside the try, so every call closes this screen even if the launch failed.
        finish();
    }


    /**
     * Keeps only selected paths that are still in songs, in songs order. For example, songs [A, B,
     * C] with selection [C, X, A] gives [A, C].
     */
    public void pruneSelection() {
        try {
            ArrayList<String> u = new ArrayList<String>();
            for (int i = 0; i < songs.size(); i++) {
                if (isSelected(songs.get(i).getPath())) u.add(songs.get(i).getPath());
            }
            selectedSongs.clear();
            selectedSongs.addAll(u);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds songs from the service's favorites in their stored order, skipping paths the
     * service cannot resolve to a Song. It then attaches a fresh adapter and restores the saved
     * list state. Without a service, songs stays an empty list.
     */
    public void reloadSongs() {
        try {
            listState = listView.onSaveInstanceState();
        } catch (Exception e) {
        }
        try {
            songs = new ArrayList<>();
            ArrayList<String> u = service.getFavorites();
            for (int i = 0; i < u.size(); i++) {
                if (service.getSongByPath(u.get(i)) != null)
                    songs.add(service.getSongByPath(u.get(i)));
            }
        } catch (Exception e) {
        }
        try {
            adapter = new MultiSelectSongAdapter(this, songs);
            listView.setAdapter(adapter);
        } catch (Exception e) {
        }
        try {
            listView.onRestoreInstanceState(listState);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the scroll position (tmp1, tmp2) and an optional preselected path (tmp3), then removes
     * them from the intent so a later onResume does not apply them again. -1 marks a missing
     * value, and scrolling happens only when both numbers are present.
     */
    public void restoreScrollFromIntent() {
        try {
            int a = getIntent().getIntExtra("tmp1", -1);
            int b = getIntent().getIntExtra("tmp2", -1);
            String s = getIntent().getStringExtra("tmp3");

            getIntent().removeExtra("tmp1");
            getIntent().removeExtra("tmp2");
            getIntent().removeExtra("tmp3");

            if (a != -1 && b != -1) listView.setSelectionFromTop(a, b);
            if (s != null) {
                // Added without a duplicate check or pruning.
                selectedSongs.add(s);
                adapter.notifyDataSetChanged();
                headerText.setText(String.format(Locale.getDefault(), (this).getString(R.string.this_many_selected), selectedSongs.size()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the deletion off the UI thread, with both counts starting at 0.
     */
    class DeleteSongsTask extends renvania.musicplayer.async.UriListLoader {
        final AlertDialog dialog;
        final Handler handler;
        final ActivityMultiSelectFavoriteSongs activity;
        final ArrayList paths;

        DeleteSongsTask(ActivityMultiSelectFavoriteSongs activity, Context context, ArrayList uris, ArrayList uris2, String action, Handler handler, AlertDialog dialog, ArrayList paths) {
            super(context, uris, uris2, action);
            this.activity = activity;
            this.handler = handler;
            this.dialog = dialog;
            this.paths = paths;
        }

        @Override
        public void run() {
            int trueResult = 0, falseResult = 0;

            for (int i = 0; i < uris.size(); i++) {
                try {
                    // Each Uri is wrapped with DocumentFile and deleted. A false result or any
                    // exception counts as a failure.
                    if (androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uris.get(i)).delete()) trueResult++;
                    else falseResult++;
                } catch (Exception e) {
                    falseResult++;
                }
            }
            // Hands both counts to the UI-thread Handler captured in deleteSongFiles.
            handler.post(new DeleteResultTask(this, trueResult, falseResult));
        }
    }

    /**
     * Runs on the UI thread, closing the wait dialog first. A non-zero value from SetValueTask
     * shows a message formatted with that number; zero shows the success message.
     */
    class DeleteResultTask extends renvania.musicplayer.async.SetValueTask {
        final DeleteSongsTask task;

        DeleteResultTask(DeleteSongsTask task, int value1, int value2) {
            super(value1, value2);
            this.task = task;
        }

        @Override
        public void run() {
            task.dialog.cancel();

            if (value != 0) {
                Toast.makeText(task.activity.getApplicationContext(), String.format(Locale.getDefault(), task.activity.getString(R.string.delete_failed_for_this_many_files_permission_denied), value), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(task.activity.getApplicationContext(), task.activity.getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
            }

            // Every requested path is removed from the service's song data, however many deletions
            // failed, before returning to favorites.
            task.activity.service.removeSongs(task.paths);
            task.activity.returnToFavorites();
        }
    }
}
