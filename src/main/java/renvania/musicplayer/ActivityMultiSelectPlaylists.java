/*
 * Lets the user pick several playlists from a list and then play, shuffle, enqueue, share or
 * delete their songs through a bound MainService. onResume starts and binds the service. When the
 * connection arrives, the playlists are loaded from the service, and any selection and scroll
 * position carried by the launching intent are applied. Two lists hold the selection:
 * selectedPlaylists and the song paths of those playlists in selectedSongPaths. selectPlaylist,
 * deselectPlaylist and rebuildSelection keep the two in step. A timer refreshes the mini player on
 * the UI thread, and finishing actions go through returnToMain, which hands the list's scroll
 * position back to ActivityMain.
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
import renvania.musicplayer.model.ChangeListener;
import renvania.musicplayer.model.Playlist;
import renvania.musicplayer.model.ToggleListener;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.ui.ViewPagerAdapter;

/**
 * Registered with the service as a queue listener, so a reported change calls onChanged and closes
 * the screen; onToggled only reloads the list.
 */
public class ActivityMultiSelectPlaylists extends LocalizedActivity implements ToggleListener, ChangeListener {
    MainService musicService;
    /**
     * allPlaylists is replaced on every reload and sorted by upper-cased name. Selected entries
     * are found by case-insensitive name match, not by object identity.
     */
    ArrayList<Playlist> allPlaylists, selectedPlaylists;
    /**
     * Song paths of every selected playlist, appended playlist by playlist. A song found in two
     * selected playlists appears twice.
     */
    ArrayList<String> selectedSongPaths;
    PlaylistAdapter2 playlistAdapter;
    ListView playlistListView;
    Parcelable listState;
    LayoutInflater layoutInflater;
    TextView headerText;
    /**
     * isPlaying caches the service state so the timer redraws the play/pause icon only when that
     * state changes.
     */
    boolean serviceBound = false, allSelected = false, isPlaying = false;
    Intent serviceIntent;
    /**
     * Last URI read from the service. The timer refreshes the song details and list rows only when
     * the service reports a different one.
     */
    String currentSongId = "";
    SharedPreferences settings;
    /**
     * Values inside backgroundResources pick an entry, -1 selects the custom wallpaper file, and
     * any other value falls back to the first entry.
     */
    int themeIndex = 0;

    int backgroundResources[] = {
            R.drawable.z_bk_1, 2131165412
    };

    Timer refreshTimer;
    Handler uiHandler;
    TimerTask refreshTask;

    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;

    /**
     * Both follow-up calls run outside the try, so they are attempted even if the cast or listener
     * registration throws.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                musicService = binder.getService();
                serviceBound = true;
                musicService.addQueueListener((ChangeListener) ActivityMultiSelectPlaylists.this);
            } catch (Exception ignore1) {
            }
            // Must run before restorePendingSelection, which looks names up in allPlaylists and
            // notifies the adapter created here.
            reloadPlaylists();
            restorePendingSelection();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the next onResume starts and binds the service again.
            serviceBound = false;
        }
    };
    ImageView playPauseButton;
    ImageView albumArtView;
    TextView songNameView, artistNameView;

    public void applyWindowTheme(Activity activity) {
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            int backgroundResource = 0;

            // For example, themeIndex 1 uses the second entry, -1 loads the wallpaper file, and 5
            // falls back to the first entry.
            if (themeIndex >= 0 && themeIndex < backgroundResources.length) {
                backgroundResource = backgroundResources[themeIndex];
            } else if (themeIndex == -1) {
                // If the file is missing, the window background stays as it was. The early return
                // skips setBackgroundDrawableResource either way.
                File originalWallpaperFile = new File(getFilesDir().getPath() + "/app/custom_wallpaper_org.png");
                if (originalWallpaperFile.exists()) {
                    Bitmap originalWallpaperBitmap = BitmapFactory.decodeFile(originalWallpaperFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(originalWallpaperBitmap));
                }
                return;
            } else {
                backgroundResource = backgroundResources[0];
            }

            window.setBackgroundDrawableResource(backgroundResource);
        } catch (Exception ignore1) {
        }
    }


    /**
     * Appends without checking for an existing entry, so selecting the same name twice doubles its
     * songs. An unknown name adds null plus whatever paths the service returns for it.
     */
    public void selectPlaylist(String playlistName) {
        selectedPlaylists.add(findPlaylist(playlistName));
        selectedSongPaths.addAll(musicService.getSongPaths(musicService.getPlaylistSongs(playlistName)));
    }

    @Override
    public void onChanged(boolean forced) {
        // Closes directly rather than through returnToMain, so no scroll position is sent back.
        finish();

    }

    /**
     * Distinguishes "nothing selected" from "selected playlists hold no songs". The list is copied
     * into an array for enqueueLast.
     */
    public void addSelectedItemsToQueue(View v) {
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongPaths.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] songPaths = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); ++i) {
                    songPaths[i] = selectedSongPaths.get(i);
                }
                musicService.enqueueLast(songPaths);
                returnToMain();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore1) {
        }
    }

    /**
     * Case-insensitive; the first match wins and null means no playlist has that name.
     */
    public Playlist findPlaylist(String name) {
        for (int i = 0; i < allPlaylists.size(); ++i) {
            if (allPlaylists.get(i).getName().equalsIgnoreCase(name))
                return allPlaylists.get(i);
        }
        return null;
    }

    @Override
    public void onToggled(boolean tmp1) {
        reloadPlaylists();
    }

    public void backButtonClicked(View v) {
        returnToMain();
    }


    public void bottomClicked(View view) {
        openPlayer();
    }

    public Playlist findSelectedPlaylist(String name) {
        for (int i = 0; i < selectedPlaylists.size(); ++i) {
            if (selectedPlaylists.get(i).getName().equalsIgnoreCase(name))
                return selectedPlaylists.get(i);
        }
        return null;
    }

    /**
     * The id is a playlist name, compared case-insensitively.
     */
    public boolean isSelected(String id) {
        return findSelectedPlaylist(id) != null;
    }

    /**
     * Deletion only happens from the dialog's OK button; cancel just closes the dialog.
     */
    public void deleteSelectedPlaylists(View v) {
        try {
            if (selectedPlaylists.size() == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
                return;
            }
            // show confirmation dialog
            LayoutInflater layoutInflater = LayoutInflater.from(ActivityMultiSelectPlaylists.this);

            LinearLayout confirmationDialogView = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_delete_playlists, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityMultiSelectPlaylists.this);

            // Set the confirmation view as the dialog content
            alertDialogBuilder.setView(confirmationDialogView);

            // OK deletes every selected playlist
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Each playlist is removed by name before the toast and the return to
                    // ActivityMain.
                    for (int i = 0; i < selectedPlaylists.size(); ++i)
                        musicService.removePlaylist(selectedPlaylists.get(i).getName());
                    Toast.makeText(getApplicationContext(), getString(R.string.deleted_successfully), Toast.LENGTH_SHORT).show();
                    returnToMain();
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // show alert dialog
            alertDialogBuilder.show();
        } catch (Exception ignore1) {
        }
    }

    /**
     * Removing by path drops every occurrence of each path belonging to this playlist from
     * selectedSongPaths.
     */
    public void deselectPlaylist(String playlistName) {
        selectedPlaylists.remove(findPlaylist(playlistName));
        selectedSongPaths.removeAll(musicService.getSongPaths(musicService.getPlaylistSongs(playlistName)));
    }


    public void menuButtonClicked(View v) {
        try {
            PopupMenu popup = new PopupMenu(ActivityMultiSelectPlaylists.this, v);

            MenuInflater mi = this.getMenuInflater();

            mi.inflate(R.menu.menu_multi_select_playlists, popup.getMenu());
            // The select-all entry is taken out of the popup before it is shown.
            popup.getMenu().removeItem(R.id.select_all);

            popup.show();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        if (item.getItemId() == R.id.select_all)
                            ActivityMultiSelectPlaylists.this.toggleSelectAll();
                        else if (item.getItemId() == R.id.play_selected)
                            ActivityMultiSelectPlaylists.this.playSelectedItems(null);
                        else if (item.getItemId() == R.id.play_selected_next)
                            ActivityMultiSelectPlaylists.this.playSelectedItemsNext(null);
                        else if (item.getItemId() == R.id.add_selected_to_queue)
                            ActivityMultiSelectPlaylists.this.addSelectedItemsToQueue(null);
                        else if (item.getItemId() == R.id.share_selected)
                            ActivityMultiSelectPlaylists.this.shareSelectedItems(null);
                        else if (item.getItemId() == R.id.delete_selected)
                            ActivityMultiSelectPlaylists.this.deleteSelectedPlaylists(null);
                    } catch (Exception ignore1) {
                    }
                    return false;
                }
            });
        } catch (Exception ignore1) {
        }
    }

    public void nextButtonClicked(View v) {
        try {
            musicService.skipToNext();
        } catch (Exception ignore1) {
        }
    }


    @Override
    public void onActivityResult(int req, int res, Intent i) {
        super.onActivityResult(req, res, i);
    }

    @Override
    public void onBackPressed() {
        // Back goes through returnToMain so ActivityMain receives the list position.
        returnToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_playlists);

        LinearLayout root = findViewById(R.id.root);

        LinearLayout header = findViewById(R.id.header), bottomLayout = findViewById(R.id.bottom);

        headerText = findViewById(R.id.header_txt);

        layoutInflater = LayoutInflater.from(this);

        // Inflated without a parent and placed as the pager's only page, titled with the playlists
        // string.
        playlistListView = (ListView) layoutInflater.inflate(R.layout.listview_2, null);


        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ViewPagerAdapter(1, new String[]{getString(R.string.playlists)},
                new View[]{playlistListView});
        viewPager.setAdapter(pagerAdapter);

        try {
            // loadThemeAndApply reads "theme" from these settings again on every resume.
            settings = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);

            themeIndex = settings.getInt("theme", 0);
        } catch (Exception ignore1) {
        }

        try {
            selectedSongPaths = new ArrayList<>();
            selectedPlaylists = new ArrayList<>();
        } catch (Exception ignore1) {
        }


        albumArtView = findViewById(R.id.album_art);
        songNameView = findViewById(R.id.song_name);
        artistNameView = findViewById(R.id.artist_name);
        playPauseButton = findViewById(R.id.play_pause);

        // The TimerTask runs on the timer's own thread, so all view work is posted to a Handler
        // created here on the main thread. The first run comes after 100 ms, then every 200 ms.
        refreshTimer = new Timer();
        uiHandler = new Handler();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Until the service is bound, musicService is null and the exception
                            // is swallowed, so nothing updates before binding.
                            if (isPlaying != musicService.isPlaying()) {
                                isPlaying = musicService.isPlaying();

                                playPauseButton.setImageResource(isPlaying ? 2131165373 : R.drawable.play_1);
                            }

                        } catch (Exception ignore1) {
                        }

                        try {

                            if (!currentSongId.equals(musicService.getCurrentUri())) {
                                currentSongId = musicService.getCurrentUri();

                                songNameView.setText(musicService.getCurrentTitle());
                                artistNameView.setText(musicService.getCurrentArtist());
                                albumArtView.setImageBitmap(musicService.getAlbumArt());

                                // Redraws the rows when the current song changes. Before
                                // reloadPlaylists has created the adapter, this throws and is
                                // ignored.
                                playlistAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignore1) {
                        }

                    }
                });
            }
        };
        refreshTimer.schedule(refreshTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            if (serviceBound) {
                musicService.removeQueueListener((ChangeListener) this);
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignore1) {
        }

        try {
            refreshTimer.cancel();
        } catch (Exception ignore1) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {

            // Replacing the intent lets restorePendingSelection in onResume read the extras of the
            // latest launch when the activity is brought back to front.
            setIntent(intent);
        } catch (Exception ignore1) {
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
            if (!serviceBound) {
                serviceIntent = new Intent(this, MainService.class);
                startForegroundService(serviceIntent);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception ignore2) {
        }

        loadThemeAndApply();

        if (serviceBound)
            restorePendingSelection();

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
     * Climbs three parents from the button to reach the row view whose tag is a ViewHolder. This
     * depends on how deeply the button sits in the row layout.
     */
    public void openPlaylistMenu(View button) {
        this.playlistClicked((View) (button.getParent().getParent().getParent()));
    }


    /**
     * Decides from the cached isPlaying that the timer maintains, not by asking the service.
     */
    public void playPauseButtonClicked(View v) {
        try {
            if (isPlaying)
                musicService.pausePlayback();
            else
                musicService.resumePlayback();
        } catch (Exception ignore1) {
        }
    }

    /**
     * The first path starts playing and the queue is reset to all paths. For example, A with [a1,
     * a2] and B with [b1] selected gives the queue [a1, a2, b1], starting at a1.
     */
    public void playSelectedItems(View v) {
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongPaths.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] songPaths = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); ++i) {
                    songPaths[i] = selectedSongPaths.get(i);
                }
                musicService.playSong(songPaths[0]);
                musicService.resetQueues(songPaths);
                musicService.setQueueTitle("");
                musicService.setQueueType(getString(R.string.playlists));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(true);
                returnToMain();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.playing_selected_playlists), Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore1) {
        }
    }

    public void playSelectedItemsNext(View v) {
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongPaths.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] songPaths = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); ++i) {
                    songPaths[i] = selectedSongPaths.get(i);
                }
                musicService.enqueueNext(songPaths);
                returnToMain();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore1) {
        }
    }

    /**
     * Toggles one row. The row's selector colour changes at once, then the selection is rebuilt
     * and the header count updated. Deselecting the last playlist leaves the screen.
     */
    public void playlistClicked(View v) {
        try {
            ViewHolder holder = (ViewHolder) v.getTag();
            // The holder's durationText field carries the playlist name used as the selection key.
            String id = holder.durationText;
            if (isSelected(id)) {
                deselectPlaylist(id);
                LinearLayout selector = v.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiUnselectedColor);
            } else {
                selectPlaylist(id);
                LinearLayout selector = v.findViewById(R.id.selector);
                selector.setBackgroundResource(R.color.multiSelectedColor2);
            }

            // Reorders the selection and its song paths to match the sorted list order.
            rebuildSelection();

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected), selectedPlaylists.size()));

            if (selectedPlaylists.size() == 0) {
                returnToMain();
            }

        } catch (Exception ignore1) {
        }
    }

    public void prevButtonClicked(View v) {
        try {
            musicService.restartOrPrevious();
        } catch (Exception ignore1) {
        }

    }

    /**
     * Reorder-to-front reuses an existing queue screen instead of stacking a new one.
     */
    public void queueClicked(View v) {
        try {
            Intent intent = new Intent(getApplicationContext(), ActivityPlayingQueue.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignore) {
            }

            startActivity(intent);
        } catch (Exception ignore1) {
        }
    }

    /**
     * returnToMain runs first. finish only requests closing, so the chooser is still started
     * afterwards.
     */
    public void shareSelectedItems(View v) {
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongPaths.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                returnToMain();
                ArrayList<Uri> files = new ArrayList<>();

                for (int i = 0; i < selectedSongPaths.size(); ++i) {
                    files.add(Uri.parse(selectedSongPaths.get(i)));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_songs)));
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore1) {
        }
    }

    /**
     * The queue keeps selection order, but playback starts at a random entry. For example, with
     * three paths, nextInt(3) picks index 0, 1 or 2.
     */
    public void shuffleButtonClicked(View v) {
        try {
            if (selectedPlaylists.size() > 0) {
                if (selectedSongPaths.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] songPaths = new String[selectedSongPaths.size()];
                for (int i = 0; i < selectedSongPaths.size(); ++i) {
                    songPaths[i] = selectedSongPaths.get(i);
                }
                Random random = new Random();
                String selectedSong = selectedSongPaths.get(random.nextInt(selectedSongPaths.size()));
                musicService.playSong(selectedSong);
                musicService.resetQueues(songPaths);
                musicService.setQueueTitle("");
                musicService.setQueueType(getString(R.string.playlists));
                musicService.setQueueModified(false);
                musicService.setQueueSelected(true);
                musicService.setRepeatMode(3);
                returnToMain();
            } else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_playlist_selected), Toast.LENGTH_SHORT).show();
        } catch (Exception ignore1) {
        }
    }

    /**
     * Runs on each resume so a theme changed elsewhere is applied when the screen returns.
     */
    public void loadThemeAndApply() {
        try {
            themeIndex = settings.getInt("theme", 0);
            ActivityMultiSelectPlaylists.this.applyWindowTheme(ActivityMultiSelectPlaylists.this);
        } catch (Exception ignore1) {
        }
    }

    /**
     * Sends the first visible row index and that row's top offset, e.g. 4 and -30, so ActivityMain
     * can scroll to the same place. If the list has no children, getChildAt(0) is null,
     * ActivityMain is not started, yet finish still runs.
     */
    public void returnToMain() {
        try {
            int i1 = playlistListView.getFirstVisiblePosition();
            int i2 = playlistListView.getChildAt(0).getTop();

            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);

            try {
                intent.putExtra("tmp1", i1);
                intent.putExtra("tmp2", i2);
                intent.putExtra("intent_extra", "multiselect_playlists");

                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignore) {
            }

            startActivity(intent);
        } catch (Exception ignore1) {
        }
        this.finish();
    }

    /**
     * Keeps only selected names still present in allPlaylists, in list order, and recomputes their
     * song paths. For example, a selection of [C, A] over the list [A, B, C] becomes [A, C], with
     * A's songs then C's.
     */
    public void rebuildSelection() {
        try {
            ArrayList<Playlist> tmpSelected = new ArrayList<>();

            for (int i = 0; i < allPlaylists.size(); ++i) {
                if (findSelectedPlaylist(allPlaylists.get(i).getName()) != null)
                    tmpSelected.add(allPlaylists.get(i));
            }

            // Clearing first is required because selectPlaylist appends without checking for
            // duplicates.
            selectedPlaylists.clear();
            selectedSongPaths.clear();
            for (int i = 0; i < tmpSelected.size(); ++i) {
                selectPlaylist(tmpSelected.get(i).getName());
            }
        } catch (Exception ignore1) {
        }
    }

    /**
     * Saves the scroll state, rebuilds the sorted list with a new adapter, then restores the state
     * so a reload doesn't jump back to the top.
     */
    public void reloadPlaylists() {
        try {
            try {
                listState = playlistListView.onSaveInstanceState();
            } catch (Exception ignore2) {
            }

            // reload playlists
            try {
                allPlaylists = new ArrayList<>();
                allPlaylists.addAll(musicService.getPlaylists());
                allPlaylists.sort(new Comparator<Playlist>() {
                    @Override
                    public int compare(Playlist s1, Playlist s2) {
                        // Upper-casing makes the order case-insensitive, so "abc" sorts before
                        // "Bcd".
                        return s1.getName().toUpperCase().compareTo(s2.getName().toUpperCase());
                    }
                });
            } catch (Exception ignore1) {
            }
            try {
                playlistAdapter = new PlaylistAdapter2(this, allPlaylists);
                playlistListView.setAdapter(playlistAdapter);
            } catch (Exception ignore1) {
            }
            try {
                playlistListView.onRestoreInstanceState(listState);
            } catch (Exception ignore2) {
            }
        } catch (Exception ignore1) {
        }
    }

    public void restorePendingSelection() {
        try {
            // tmp1 and tmp2 are the scroll position, and tmp3 names one playlist to start
            // selected.
            int pos1 = getIntent().getIntExtra("tmp1", -1);
            int pos2 = getIntent().getIntExtra("tmp2", -1);
            String pendingSelected = getIntent().getStringExtra("tmp3");

            // Extras are removed so a later onResume doesn't apply the same position or selection
            // again.
            this.getIntent().removeExtra("tmp1");
            this.getIntent().removeExtra("tmp2");
            this.getIntent().removeExtra("tmp3");

            // restore position on list
            try {
                // -1 is the default for an absent extra, so the position is restored only when
                // both values arrived.
                if (pos1 != -1 && pos2 != -1)
                    playlistListView.setSelectionFromTop(pos1, pos2);

                if (pendingSelected != null) {
                    selectPlaylist(pendingSelected);

                    playlistAdapter.notifyDataSetChanged();

                    headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected),
                            selectedPlaylists.size()));
                }
            } catch (Exception ignore1) {
            }
        } catch (Exception ignore1) {
        }
    }

    /**
     * When everything is already selected, the selection is cleared and the screen closes.
     * Otherwise every playlist is selected and the rows are redrawn.
     */
    public void toggleSelectAll() {
        try {
            if (allSelected) {
                selectedPlaylists.clear();
                selectedSongPaths.clear();
                allSelected = false;
                returnToMain();
            } else {
                selectedPlaylists.clear();
                selectedSongPaths.clear();
                for (int i = 0; i < allPlaylists.size(); ++i) {
                    selectPlaylist(allPlaylists.get(i).getName());
                }
                // Reapplies list order to the selection just built; the result is the same
                // playlists in the same sorted order.
                rebuildSelection();
                allSelected = true;
                playlistAdapter.notifyDataSetChanged();
            }

            headerText.setText(String.format(Locale.getDefault(), getString(R.string.this_many_selected),
                    selectedPlaylists.size()));
        } catch (Exception ignore1) {
        }
    }

    public void openPlayer() {
        try {
            // Reorder-to-front brings an existing player screen forward instead of creating
            // another.
            Intent intent = new Intent(getApplicationContext(), ActivityPlayer.class);

            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (Exception ignore) {
            }

            startActivity(intent);
        } catch (Exception ignore1) {
        }
    }


}
